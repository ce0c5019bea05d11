// Stand-in for the payment terminal SDK's entry point (com.calmefen.sdk.CalmefenAPI): init binds the terminal's system service.
package com.calmefen.sdk;

import android.content.Context;

import com.calmefen.api.common.CalmeFenManagerApi;
import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.common.service.CalmeFenManager;

public final class CalmefenAPI {

    private CalmefenAPI() {}

    /**
     * Binds the terminal's system service (here the stand-in device) for CalmeFenManagerApi to
     * hand out. Each call binds it anew.
     */
    public static void init(Context context) throws CalmeFenException {
        Context app = context.getApplicationContext();
        CalmeFenManagerApi.bind(app, new CalmeFenManager(app));
    }
}
