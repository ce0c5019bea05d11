// Stand-in for com.sunmi.impl.V1Printer (Sunmi V1 printer SDK): a printer that is there; what it prints is kept in PRINTED.
package com.sunmi.impl;

import android.content.Context;

import com.sunmi.controller.ICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class V1Printer {

    /** The serial number this printer reports, as the built-in printer of a Sunmi device does. */
    public static final String SERIAL_NO = "V1-STANDIN-0001";

    /** Each printed job in order: the text of a committed transaction, or of one call outside a transaction. */
    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<>());

    private ICallback callback;
    private StringBuilder transaction;

    public V1Printer(Context context) {
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void printerInit() {
        transaction = null;
        runResult(true);
    }

    public String getPrinterSerialNo() {
        return SERIAL_NO;
    }

    public void beginTransaction() {
        transaction = new StringBuilder();
    }

    public void commitTransaction() {
        if (transaction == null) {
            runResult(false);
            return;
        }
        PRINTED.add(transaction.toString());
        transaction = null;
        runResult(true);
    }

    /** The kept text carries no sizes. */
    public void setFontSize(int size) {
    }

    public void printText(String text) {
        print(text);
    }

    public void lineWrap(int lines) {
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < lines; i++) feed.append('\n');
        print(feed.toString());
    }

    private void print(String text) {
        if (transaction != null) {
            transaction.append(text);
        } else {
            PRINTED.add(text);
            runResult(true);
        }
    }

    private void runResult(boolean isSuccess) {
        if (callback != null) callback.onRunResult(isSuccess);
    }
}
