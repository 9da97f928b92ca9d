/*
 * Stacks the camera surface, a drawn overlay and a bottom caption in one frame. The camera preview
 * starts once a camera has been set and the surface exists, in whichever of the two calls comes
 * second. Decoded codes arrive through setBarcode and their outlines through DrawFocusRect. A new
 * code is either applied at once or signalled with a click, and a tap anywhere hands the last code
 * to the hosting CameraPreview.
 */
package ru.dorridex.osdelivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The camera preview of CameraPreview with the found code framed over it; a tap on the code (or,
 * with InstantGetBarcode, the code itself) confirms it.
 */
public class Preview extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * The last code shown; it is null until the first setBarcode, so a tap before then passes null
     * to apply.
     */
    public String _barcode = null;

    private final SurfaceView _surface;
    private final ImageView _overlay;
    private final TextView _text;
    private Camera _camera;
    private boolean _surfaceReady;

    public Preview(Context context) {
        super(context);
        _surface = new SurfaceView(context);
        _surface.getHolder().addCallback(this);
        addView(_surface);
        _overlay = new ImageView(context);
        addView(_overlay);
        _text = new TextView(context);
        _text.setTextColor(Color.WHITE);
        // 0xAA000000 is black at about two-thirds opacity (170 of 255), which keeps the white
        // caption readable over the picture.
        _text.setBackgroundColor(0xAA000000);
        _text.setTextSize(20);
        addView(_text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Casts the context, so this view only works inside a CameraPreview.
        setOnClickListener(v -> ((CameraPreview) getContext()).apply(_barcode));
    }

    public void setCamera(Camera camera) {
        _camera = camera;
        // setCamera and surfaceCreated each check the other's condition, so the preview starts in
        // whichever call happens last.
        if (_camera != null && _surfaceReady)
            StartPreview();
    }

    private void StartPreview() {
        try {
            _camera.setPreviewDisplay(_surface.getHolder());
            _camera.startPreview();
        } catch (IOException ex) {
            OsLocalService.ShowError(getContext(), ex.toString());
        }
    }

    public void setBarcode(String barcode) {
        // barcode must be non-null, since equals is called on it.
        boolean isNew = !barcode.equals(_barcode);
        _barcode = barcode;
        _text.setText(barcode);
        // A repeated code only refreshes the caption, with no apply and no click, so holding a
        // code in view doesn't fire it again.
        if (!isNew)
            return;
        if (OsLocalService.InstantGetBarcode)
            ((CameraPreview) getContext()).apply(barcode);
        else if (!OsLocalService.DataSources.getOneBeep())
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
    }

    /** Draws the frame around the found code over the preview, with its text; without a bitmap clears the frame. */
    public void DrawFocusRect(Bitmap bm, Point[] points, int color, String text) {
        if (bm == null || points == null || points.length == 0) {
            _overlay.setImageBitmap(null);
            _text.setText(text);
            return;
        }
        // A transparent bitmap the size of the scanned image, so the points must be given in that
        // image's coordinates.
        Bitmap frame = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(6);
        for (int i = 0; i < points.length; i++) {
            // The modulo joins the last point back to the first; with four corners the lines drawn
            // are 0-1, 1-2, 2-3 and 3-0.
            Point a = points[i], b = points[(i + 1) % points.length];
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
        _overlay.setImageBitmap(frame);
        _text.setText(text);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceReady = true;
        if (_camera != null)
            StartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes a later setCamera wait for a new surface instead of starting on
        // a destroyed one.
        _surfaceReady = false;
        if (_camera != null)
            _camera.stopPreview();
    }
}
