package dst.net.droid;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.calmefen.sdk.printer.CsPrinter;
import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

/*******************************************************************************************************************************
 * The PrinterOperations class is an utility class used to hide the problems of having 3 different printer API's for different SDK's.
 * Provide here all functionalities to take advantage of when a receipt or operation ticket will be printed across this app
 ******************************************************************************************************************************/
public class PrinterOperations
{
    private static final String TAG = "SunmiPrinterTest";
    /**
     * Created only on Sunmi devices with the internal printer enabled. Otherwise it stays null,
     * and the Sunmi branch of Print prints nothing.
     */
    private V1Printer printer;

    public PrinterOperations(Activity activity)   {
        if (Parameters.InternalPrinter && Parameters.SunmiDevice) {
            printer = new V1Printer(MainActivity.getInstance());
            // The callback only logs results. Print never waits for them or reacts to them.
            printer.setCallback(new ICallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    AndroidOperations.AppendLog( TAG + ":onRunResult:" + isSuccess);
                }

                @Override
                public void onReturnString(String result) {
                    AndroidOperations.AppendLog( TAG + ":onReturnString:" + result);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    AndroidOperations.AppendLog( TAG + ":onRaiseException:" + code + ":" + msg);
                }
            });
        }
    }

	/**
	 * Only one backend is used, checked in this order: Paytef, then Dojo (only with the internal
	 * printer), then Sunmi. Markers have the form "~N" followed by U+00A8. String.split drops
	 * trailing empty strings, so blank lines at the end of text are never printed.
	 */
	public void Print(String text) {
        if (Parameters.PaytefDevice)
        {
            // Attempt to print to a Paytef's integrated printer
            PaytefStuff paytefStuff = new PaytefStuff();

            // Any status other than "success" returns without printing and without retrying.
            if (paytefStuff.PrinterStatus().info.state.equals("success") )
            {
                // Put into lines
                String[] Lines = text.split("\n");

                // Filter the encoding characters we used on the SDK
                StringBuilder builder = new StringBuilder();

                // Filter all the used encodings
                for (String line : Lines) {
                    // Markers 12, 13, 14, 28 and 29 survive this pass so the big-text and QR
                    // checks below can still find them. Only the exact pair 14 then 13 is removed
                    // here. "~1" does not strip "~10" because the separator must follow the digit
                    // directly.
                    String s = line.replace("~1\u00A8", "")
                            .replace("~2\u00A8", "")
                            .replace("~3\u00A8", "")
                            .replace("~4\u00A8", "")
                            .replace("~5\u00A8", "")
                            .replace("~6\u00A8", "")
                            .replace("~7\u00A8", "")
                            .replace("~8\u00A8", "")
                            .replace("~9\u00A8", "")
                            .replace("~10\u00A8", "")
                            .replace("~11\u00A8", "")
                            .replace("~15\u00A8", "")
                            .replace("~16\u00A8", "")
                            .replace("~17\u00A8", "")
                            .replace("~18\u00A8", "")
                            .replace("~19\u00A8", "")
                            .replace("~20\u00A8", "")
                            .replace("~21\u00A8", "")
                            .replace("~22\u00A8", "")
                            .replace("~23\u00A8", "")
                            .replace("~24\u00A8", "")
                            .replace("~25\u00A8", "")
                            .replace("~26\u00A8", "")
                            .replace("~27\u00A8", "")
                            .replace("~14\u00A8~13\u00A8", "")
                            .replace("~30\u00A8", "");

                    // Check if we draw it big
                    if (s.contains("~12\u00A8")) {
                        s =	s.replace("~12\u00A8", "");
                        // The marker is removed before wrapping so it never reaches the printed
                        // HTML.
                        s = "<div font-size=\"40\">" + s + "</div>";
                    }

                    // Check if we draw it big the price
                    if (s.contains("Importe: ")) {
                        s =	s.replace("Importe: ", "");
                        // For any line containing "Importe: ", only the text after the label is
                        // enlarged. The label stays at normal size and loses its trailing space.
                        s = "Importe:" + "<div font-size=\"40\">" + s + "</div>";
                    }

                    // QR Code (use instead of Barcode)
                    if (s.contains("~14\u00A8~28\u00A8"))
                    {
                        // Filter the encoding characters we used on the SDK
                        String data = s.replace("~14\u00A8~28\u00A8", "")
                                .replace("~29\u00A8~13\u00A8", "");

                        // Generate the QR Code
                        QRCodeStuff qrCode = new QRCodeStuff();

                        // Generate size according to the length
                        int qrSize = (data.length() <= 50) ? 150 : 250;

                        // Generate an HTML string to draw on the printer
                        s = qrCode.generateQRHTML(data, qrSize, qrSize);
                    }

                    // Build results
                    builder.append(s);
                    // A QR line has already been replaced by HTML sized 150x150 for data up to 50
                    // characters and 250x250 beyond that; for example, 51 characters gives 250.
                    // Every line, including that HTML, ends with a newline.
                    builder.append("\n");
                } // for
                // One extra newline follows the last line. The whole text is then wrapped at font
                // size 20, with the size-40 divs nested inside it.
                builder.append("\n");

                // Print result string
                paytefStuff.Print("<div font-size=\"20\">" + builder + "</div>");
            }
            else
                return; // error
        }
        else
        if (Parameters.DojoDevice && Parameters.InternalPrinter)
        {
            // Attempt to print to a Dojo's integrated printer
            if (CsPrinter.getPrinterStatus() == 1)
            {
                // Put into lines
                String[] Lines = text.split("\n");

                for (String line : Lines)
                {
                    // Alignment 0 is the default; only big lines switch to 2.
                    int align = 0;

                    // Filter the encoding characters we used on the SDK
                    // But keep the justification
                    String s = line.replace("~1\u00A8", "")
                            .replace("~2\u00A8", "")
                            .replace("~3\u00A8", "")
                            .replace("~4\u00A8", "")
                            .replace("~5\u00A8", "")
                            .replace("~6\u00A8", "")
                            .replace("~7\u00A8", "")
                            .replace("~8\u00A8", "")
                            .replace("~9\u00A8", "")
                            .replace("~10\u00A8", "")
                            .replace("~11\u00A8", "")
                            .replace("~15\u00A8", "")
                            .replace("~16\u00A8", "")
                            .replace("~17\u00A8", "")
                            .replace("~18\u00A8", "")
                            .replace("~19\u00A8", "")
                            .replace("~20\u00A8", "")
                            .replace("~21\u00A8", "")
                            .replace("~22\u00A8", "")
                            .replace("~23\u00A8", "")
                            .replace("~24\u00A8", "")
                            .replace("~25\u00A8", "")
                            .replace("~26\u00A8", "")
                            .replace("~27\u00A8", "")
                            .replace("~30\u00A8", "");

                    // Remove only if found
                    s = s.replace("~14\u00A8~13\u00A8", "");

                    // Make the ticket bigger
                    if (s.contains("~12\u00A8")) {

                        // Remove the bit to handle it ourselves
                        s = s.replace("~12\u00A8", "");

                        // Since Dojo API lacks TabulateWrite, we will left margin the titles
                        s = "    " + s;

                        // Instead of setting the font size,
                        // use a different alignment for these lines
                        align = 2;
                    }

                    // QR Code (use instead of Barcode)
                    // Will only handle one at a time !!
                    if (s.contains("~14\u00A8~28\u00A8"))
                    {
                        // Filter the encoding characters we used on the SDK
                        String data = s.replace("~14\u00A8~28\u00A8", "")
                                .replace("~29\u00A8~13\u00A8", "");

                        // Draw barcode
                        try {
                            // The whole line, minus its markers, becomes the data for a 225x225 QR
                            // bitmap, and no text is printed for that line.
                            CsPrinter.printBitmap(CsPrinter.createBarQrCode
                                    (data, BarcodeFormat.QR_CODE, 225, 225));

                        } catch (WriterException e) {
                            // A WriterException stops the loop, so later lines and the end feeds
                            // are not printed.
                            throw new RuntimeException(e);
                        }
                    }
                    else
                    {
                        // Correct empty string
                        if (s.isEmpty())
                            s = " ";

                        // Big lines are distinguished by alignment 2 and a four-space indent
                        // instead of a larger font.
                        CsPrinter.printText_FullParam(
                                s,
                                align,
                                0,
                                0,
                                0,
                                false,
                                false);
                    }
                }

                // Eject a few lines
                CsPrinter.printEndLine();
                // Two feed lines end the ticket. If the status was not 1, nothing is printed for
                // this text.
                CsPrinter.printEndLine();

                // Exit function
                return;
            }
        }
        else
        if (Parameters.SunmiDevice)
        {
            // Attempt to print to a Sunmi's integrated printer
            if (printer != null)
            {
                // All lines go into one transaction, committed only after the final line feed.
                printer.beginTransaction();

                // Put into lines
                String[] Lines = text.split("\n");

                // Print each line
                for (String line : Lines)
                {
                    // Filter the encoding characters we used on the SDK
                    String s = line.replace("~1\u00A8", "")
                            .replace("~2\u00A8", "")
                            .replace("~3\u00A8", "")
                            .replace("~4\u00A8", "")
                            .replace("~5\u00A8", "")
                            .replace("~6\u00A8", "")
                            .replace("~7\u00A8", "")
                            .replace("~8\u00A8", "")
                            .replace("~9\u00A8", "")
                            .replace("~10\u00A8", "")
                            .replace("~11\u00A8", "")
                            .replace("~13\u00A8", "")
                            .replace("~14\u00A8", "")
                            .replace("~15\u00A8", "")
                            .replace("~16\u00A8", "")
                            .replace("~17\u00A8", "")
                            .replace("~18\u00A8", "")
                            .replace("~19\u00A8", "")
                            .replace("~20\u00A8", "")
                            .replace("~21\u00A8", "")
                            .replace("~22\u00A8", "")
                            .replace("~23\u00A8", "")
                            .replace("~24\u00A8", "")
                            .replace("~25\u00A8", "")
                            .replace("~26\u00A8", "")
                            .replace("~27\u00A8", "")
                            .replace("~28\u00A8", "")
                            .replace("~29\u00A8", "")
                            .replace("~30\u00A8", "");

                    // check if we draw it big
                    boolean isBig = false;
                    // By this point every marker except 12 has been removed, including the QR
                    // markers, so QR data prints as plain text.
                    if (s.contains("~12\u00A8"))
                    {
                        // we found it, delete it!
                        s = s.replace("~12\u00A8", "");
                        isBig = true;
                    }

                    // print big string?
                    if (isBig)
                    {
                        // Big lines print at size 46 with their own newline.
                        printer.setFontSize(46);
                        printer.printText(s);
                        printer.printText("\n");
                    }

                    // set font size normal
                    printer.setFontSize(24);
                    // The font is reset to 24 after every line, so a big size never carries over
                    // to the next line.
                    if (!isBig)
                    {
                        printer.printText(s);
                        printer.printText("\n");
                    }
                }
                // Three blank lines are fed before the commit sends everything.
                printer.lineWrap(3);
                printer.commitTransaction();
            }
        }
    }
}
