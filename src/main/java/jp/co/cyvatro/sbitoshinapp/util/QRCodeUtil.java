/*
 * Turns a string into a QR code bitmap by encoding it with ZXing and copying each matrix cell to
 * one pixel.
 */
package jp.co.cyvatro.sbitoshinapp.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QRコード画像の生成
 */
public class QRCodeUtil {

    /**
     * A black on white QR code of contents, width x height pixels; null when it cannot be encoded.
     */
    public static Bitmap createQRCodeBitmap(String contents, int width, int height) {
        BitMatrix matrix;
        try {
            // A WriterException means the contents could not be encoded, and the caller gets null
            // instead of a bitmap.
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            return null;
        }
        // The buffer is row-major, so pixel (3, 2) of a 200-wide image is at index 2 * 200 + 3 =
        // 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
