/*
 * Holds, in two volatile statics, the application context and the terminal service that bind
 * stores, and hands them to the managers. getService returns the bound service, and
 * getBatteryService asks the stored context for the platform BatteryManager. Both throw
 * CalmeFenException with SYSTEM_SERVICE_ACCESS_ERROR while nothing is bound, so bind must run
 * before either is called.
 */
package com.calmefen.api.common;

import android.content.Context;
import android.os.BatteryManager;

import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.api.exception.ErrorCode;
import com.calmefen.common.service.CalmeFenManager;

/**
 * Hands out the terminal's system service, which com.calmefen.sdk.CalmefenAPI.init binds, and
 * the platform's battery service. Both fail with SYSTEM_SERVICE_ACCESS_ERROR until init has run.
 */
public final class CalmeFenManagerApi {
    private static volatile Context context;
    private static volatile CalmeFenManager service;

    private CalmeFenManagerApi() {}

    /**
     * Called by CalmefenAPI.init with the application context and the service it bound.
     */
    public static void bind(Context appContext, CalmeFenManager boundService) {
        context = appContext;
        service = boundService;
    }

    public static CalmeFenManager getService() throws CalmeFenException {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if bind runs at the same moment.
        CalmeFenManager bound = service;
        if (bound == null) {
            throw new CalmeFenException(ErrorCode.SYSTEM_SERVICE_ACCESS_ERROR);
        }
        return bound;
    }

    public static BatteryManager getBatteryService() throws CalmeFenException {
        Context bound = context;
        BatteryManager battery = bound == null ? null : bound.getSystemService(BatteryManager.class);
        if (battery == null) {
            throw new CalmeFenException(ErrorCode.SYSTEM_SERVICE_ACCESS_ERROR);
        }
        return battery;
    }
}
