// Stand-in for com.sunmi.controller.ICallback (Sunmi V1 printer SDK): the results a printer reports back.
package com.sunmi.controller;

public interface ICallback {

    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);
}
