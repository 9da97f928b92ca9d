/*
 * Stand-in for Google Play services' vision BarcodeDetector: hands the decoding of the frame's
 * bitmap on to ZXing (com.google.zxing:core), which reads QR, DataMatrix and the linear formats.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class BarcodeDetector {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    public boolean isOperational() {
        return true;
    }

    /**
     * Returns at most one barcode, under key 0, unlike Play services, which can return several per
     * frame.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> res = new SparseArray<>();
        Bitmap bm = frame.getBitmap();
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels))));
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++)
                barcode.cornerPoints[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            res.put(0, barcode);
        } catch (NotFoundException ex) {
            // no code in this frame
        }
        return res;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Formats are ignored here, so all ZXing formats are tried; Play services detects only
         * those given.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
