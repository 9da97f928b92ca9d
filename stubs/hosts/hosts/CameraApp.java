/*
 * Stand-in for the camera app, a host program the route screen reaches with ACTION_IMAGE_CAPTURE:
 * it builds its answer from the request intent, writing a JPEG photo to the EXTRA_OUTPUT uri.
 */
package hosts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public final class CameraApp {
    private CameraApp() {
    }

    /** Takes the "photo" into the requested uri; the returned intent is the RESULT_OK answer. */
    public static Intent answer(Context context, Intent request) throws IOException {
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        try (OutputStream os = context.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return new Intent();
    }
}
