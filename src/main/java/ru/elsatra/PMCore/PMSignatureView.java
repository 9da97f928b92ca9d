/*
 * A text view that records touch strokes as one Path and draws them in gray. Touches append line
 * segments, clear resets the path, and getPngImage exports the signature. The export shrinks the
 * path to fit a 250 by 500 box when needed, centres it, draws the whole view into a bitmap of that
 * size and returns PNG bytes. Export changes the stored path and can thin the stroke, so the
 * on-screen drawing changes after an export.
 */
package ru.elsatra.PMCore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PMSignatureView extends TextView implements View.OnTouchListener {
    private Path path = null;
    private Paint paint = null;
    private static final int DFAULT_SIGN_WIDTH = 250;
    private static final int DFAULT_SIGN_HEIGHT = 500;
    long lastTimeTapped = 0;

    public PMSignatureView(Context context) {
        this(context, null);
    }

    public PMSignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PMSignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnTouchListener(this);

        setBackgroundColor(Color.TRANSPARENT);
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.GRAY);
    }

    public static Bitmap getBitmap(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is drawn before super.onDraw, so the view's own text appears on top of the
        // stroke.
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    private void fit() {
        RectF rf = new RectF();
        path.computeBounds(rf, true);


        // The margin s is a fortieth of the smaller view side: for a 400 by 800 view s is 10, so a
        // stroke 300 wide gives w 310 and kW 250/310, about 0.81.
        int s = Math.min(this.getWidth(), this.getHeight()) / 40;
        float w = rf.width() + s;
        float h = rf.height() + s;
        float kW = 1, kH = 1;
        if (w > DFAULT_SIGN_WIDTH) {
            kW = DFAULT_SIGN_WIDTH / w;
        }
        if (h > DFAULT_SIGN_HEIGHT) {
            kH = DFAULT_SIGN_HEIGHT / h;
        }
        // Both axes are scaled by the smaller factor to keep the aspect ratio; a path already
        // inside the box is never enlarged. A thinner stroke is used after shrinking.
        if (kW < 1d || kH < 1d) {
            float k = Math.min(kW, kH);
            Matrix m = new Matrix();
            m.setScale(k, k);
            path.transform(m);
            paint.setStrokeWidth(2);
        }
        //recalculation of bounds after scaling
        path.computeBounds(rf, true);
        float dx = 0, dy = 0;
        w = rf.width();
        h = rf.height();
        // Moves the bounds so their centre lands on the box centre (125, 250): bounds with left 40
        // and width 200 give dx = 25 - 40 = -15.
        dx = (DFAULT_SIGN_WIDTH - w) / 2 - rf.left;
        dy = (DFAULT_SIGN_HEIGHT - h) / 2 - rf.top;
        Matrix m = new Matrix();
        m.setTranslate(dx, dy);
        path.transform(m);
    }

    public void set_path_test(Path _path) {
        path = _path;
    }

    @SuppressLint("WrongThread")
    public byte[] getPngImage() {
        // An empty path returns null rather than a blank image.
        if (isEmpty()) return null;
        fit();
        Bitmap bmp = Bitmap.createBitmap(DFAULT_SIGN_WIDTH, DFAULT_SIGN_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(bmp);
        // Renders the whole view, including text and background, into the bitmap; anything beyond
        // 250 by 500 is cut off.
        draw(cnv);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public boolean isEmpty() {
        return path.isEmpty();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        // Any touch removes the hint so it no longer shows under the signature.
        setHint(null);
        // Only a touch down starts a new subpath. Every event, including the down itself, then
        // extends it with a line to the current point.
        if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            path.moveTo(eventX, eventY);
        }
        path.lineTo(eventX, eventY);
        invalidate();
        // Returning true consumes the event, so the following move and up events keep arriving.
        return true;
    }

}
