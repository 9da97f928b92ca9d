package ru.dorridex.osdelivery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** Robolectric has no JPEG encoder for YuvImage: this one encodes the luminance plane, as a camera frame would give it. */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = real.getWidth(), h = real.getHeight();
        byte[] yuv = real.getYuvData();
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int l = yuv[y * w + x] & 0xFF;
                bm.setPixel(x, y, Color.rgb(l, l, l));
            }
        return bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
