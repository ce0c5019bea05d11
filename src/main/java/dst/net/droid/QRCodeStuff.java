/*
 * Turns text into a QR code with ZXing, then writes the module matrix by hand as a minimal PNG:
 * signature, IHDR, one deflated IDAT and IEND. It returns that PNG base64-encoded inside an img
 * tag. generateQRHTML drives the process, toPng builds the pixel rows and chunks, and writeChunk
 * frames each chunk with its length and CRC.
 */
package dst.net.droid;

import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Draws a QR code as an HTML image for the pin-pad's printer, which takes tickets as HTML.
 */
public class QRCodeStuff {

    /**
     * Returns an img tag whose source is the QR code of data as a width x height PNG, inlined as
     * base64.
     */
    public String generateQRHTML(String data, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // The hint makes ZXing encode the text as UTF-8 bytes, so non-ASCII characters
            // survive.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // ZXing scales the code to the requested width and height, quiet zone included, so the
            // PNG is width by height pixels at one byte each.
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hints);
            String png = Base64.encodeToString(toPng(matrix), Base64.NO_WRAP);
            return "<img src=\"data:image/png;base64," + png + "\" width=\"" + width + "\" height=\"" + height + "\"/>";
        } catch (WriterException | IOException e) {
            // Encoding and IO failures are rethrown unchecked, so callers have no checked
            // exception to handle.
            throw new RuntimeException(e);
        }
    }

    // An 8-bit greyscale PNG: black for set modules, white for the rest.
    private static byte[] toPng(BitMatrix matrix) throws IOException {
        int w = matrix.getWidth(), h = matrix.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            // The first byte of each row is never overwritten, so it stays 0, meaning no filter,
            // on every row.
            byte[] row = new byte[w + 1]; // filter byte 0, then the pixels
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) row[x + 1] = matrix.get(x, y) ? 0 : (byte) 0xFF;
                deflate.write(row);
            }
        }

        // The try-with-resources above has already closed the deflater, which finishes the zlib
        // stream, so raw is complete before it becomes the IDAT body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(out);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        // DataOutputStream writes ints big-endian, which is the byte order PNG requires.
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[]{8, 0, 0, 0, 0}); // bit depth 8, greyscale, deflate, no filter, no interlace
        writeChunk(png, "IHDR", header.toByteArray());
        writeChunk(png, "IDAT", raw.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(DataOutputStream png, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        png.writeInt(body.length);
        png.write(typeBytes);
        png.write(body);
        // The CRC covers the type and the body but not the length. Its unsigned 32-bit value is
        // written as an int, which keeps exactly its four low bytes.
        png.writeInt((int) crc.getValue());
    }
}
