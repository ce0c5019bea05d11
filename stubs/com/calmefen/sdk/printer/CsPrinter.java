// Stand-in for the payment terminal's built-in printer (com.calmefen.sdk.printer.CsPrinter): always ready, keeps what it is given in CsPrinter.printed.
package com.calmefen.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CsPrinter {

    /** The status that getPrinterStatus reports for a printer ready to print. */
    public static final int STATUS_READY = 1;

    /** One thing given to the printer: a text line with its alignment, a bitmap, or a feed ("\n"). */
    public static final class Printed {
        public final String text;
        public final int align;
        public final Bitmap bitmap;

        Printed(String text, int align, Bitmap bitmap) {
            this.text = text;
            this.align = align;
            this.bitmap = bitmap;
        }
    }

    /** Everything printed so far, in order; a test reads and clears it. */
    public static final List<Printed> printed = Collections.synchronizedList(new ArrayList<>());

    private CsPrinter() {}

    public static int getPrinterStatus() {
        return STATUS_READY;
    }

    public static void printText_FullParam(String text, int align, int size, int lineSpacing, int letterSpacing,
                                           boolean bold, boolean underline) {
        printed.add(new Printed(text, align, null));
    }

    public static void printBitmap(Bitmap bitmap) {
        printed.add(new Printed(null, 0, bitmap));
    }

    public static void printEndLine() {
        printed.add(new Printed("\n", 0, null));
    }

    /** Draws the code that zxing encodes, black on white, width by height pixels. */
    public static Bitmap createBarQrCode(String data, BarcodeFormat format, int width, int height)
            throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }
}
