/*
 * Encodes text into a QR code with ZXing's Encoder and renders its modules into a BitMatrix scaled
 * by a whole number and centred in the requested size. encode validates the arguments and reads
 * the error-correction and margin hints, defaulting to level L and 4 modules, before rendering.
 */
package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {

    private static BitMatrix renderMatrix(QRCode qrCode, int outputWidth, int outputHeight, int quietZone) {
        ByteMatrix matrix = qrCode.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int moduleWidth = matrix.getWidth();
        int moduleHeight = matrix.getHeight();
        // The quiet zone counts on both sides. A 21-module code with margin 4 needs 29 units.
        int totalWidth = moduleWidth + (quietZone << 1);
        int totalHeight = moduleHeight + (quietZone << 1);
        // Requests smaller than the code, including zero, are raised to it, so scale is at least
        // 1.
        int targetWidth = Math.max(outputWidth, totalWidth);
        int targetHeight = Math.max(outputHeight, totalHeight);
        // Example: 21 modules, margin 4, 100x100 requested gives scale 100/29 = 3. The code covers
        // 63 pixels starting at (100 - 63) / 2 = 18. The margin affects only the scale and the
        // minimum size; the offset centres the bare modules.
        int scale = Math.min(targetWidth / totalWidth, targetHeight / totalHeight);
        int originLeft = (targetWidth - (moduleWidth * scale)) / 2;
        int originTop = (targetHeight - (moduleHeight * scale)) / 2;
        BitMatrix output = new BitMatrix(targetWidth, targetHeight);

        int originY = originTop;
        int row = 0;
        while (row < moduleHeight) {
            int originX = originLeft;
            int column = 0;
            while (column < moduleWidth) {
                // Only modules equal to 1 are painted, as scale-by-scale squares; everything else
                // stays unset.
                if (matrix.get(column, row) == 1) {
                    output.setRegion(originX, originY, scale, scale);
                }
                column++;
                originX += scale;
            }
            row++;
            originY += scale;
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int outputWidth, int outputHeight) throws WriterException {
        return encode(contents, format, outputWidth, outputHeight, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int outputWidth, int outputHeight, Map<EncodeHintType, ?> hints) throws WriterException {
        // A null contents string fails here with a NullPointerException before any other check.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        if (outputWidth < 0 || outputHeight < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + outputWidth + "x" + outputHeight);
        }
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int margin = 4;
        if (hints != null) {
            EncodeHintType errorKey = EncodeHintType.ERROR_CORRECTION;
            if (hints.containsKey(errorKey)) {
                // Hint values are read through toString, so either the enum or its name works; an
                // unknown name throws IllegalArgumentException.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(errorKey).toString());
            }
            EncodeHintType marginKey = EncodeHintType.MARGIN;
            if (hints.containsKey(marginKey)) {
                // A non-numeric margin throws NumberFormatException. The full hints map is also
                // passed on to Encoder.encode.
                margin = Integer.parseInt(hints.get(marginKey).toString());
            }
        }
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderMatrix(code, outputWidth, outputHeight, margin);
    }
}
