/*
 * Full-screen barcode scanner. It opens the back camera on resume, runs preview frames through a
 * Play Services barcode detector, hands the decoded text to the Preview view, and releases the
 * camera on pause. apply returns a scanned value to the caller with a JPEG of the last frame. When
 * the takeCause extra is set, it first asks SelectCauseActivity for a cause.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;

public class CameraPreview extends Activity implements Camera.PreviewCallback{

    Camera mCamera;
    private Preview mPreview;
    Context _here=this;
    int _cameraIndex=0;
    BarcodeDetector detector;
    byte[] _resBmp = null;
    boolean _orientSet=false;
    boolean _inProcess=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mPreview = new Preview(this);
        setContentView(mPreview);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Takes the first back-facing camera; if there is none, index 0 stays selected.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                _cameraIndex=i;
                break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Detector and camera are created on every resume because onPause releases the camera.
            detector = new BarcodeDetector.Builder(getApplicationContext())
                    .setBarcodeFormats(Barcode.ALL_FORMATS).build();

            mCamera = Camera.open(_cameraIndex);
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
            OsLocalService.ShowError(_here, "Не могу подключиться к камере. Проверьте, разрешен ли доступ приложения к камере. " + e.toString());
        }
        // This is reached even when opening failed, in which case the preview gets a null camera.
        mPreview.setCamera(mCamera);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while one is still being decoded are dropped, not queued.
        if (_inProcess) return;
        _inProcess=true;
        Bitmap bm;
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The YUV preview buffer is compressed to a quality-100 JPEG and decoded back to a Bitmap
        // for the detector. The JPEG bytes stay in _resBmp so apply can return the last frame.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        _resBmp = out.toByteArray();
        bm = BitmapFactory.decodeByteArray(_resBmp, 0, _resBmp.length);

        String res=null;
        if (!detector.isOperational()){
            // This message is passed to setBarcode the same way as a scanned value.
            res="Could not set up the detector!";
        }
        else{
            Frame frame = new Frame.Builder().setBitmap(bm).build();
            SparseArray<Barcode> barcodes = detector.detect(frame);
            if (barcodes.size()>0) {
                // With several codes in one frame the middle one is taken: 3 codes give index 1,
                // and 2 codes also give index 1.
                int i = barcodes.size()/2;
                Barcode thisCode = barcodes.valueAt(i);
                res= thisCode.rawValue;
                // Отрисовка рамки вокруг найденного кода
                mPreview.DrawFocusRect(bm, thisCode.cornerPoints, 0xFF0000FF, res);
            } else mPreview.DrawFocusRect(null, null, 0xFF0000FF, mPreview._barcode);
        }
        if (res!=null) mPreview.setBarcode(res);
        _inProcess=false;
    }

    public void apply(String res)
    {
        if (res == null)
            return;
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.clicksound);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The result reuses the launching intent, so its original extras go back too. It is
        // returned as RESULT_CANCELED, so callers must look for the res extra rather than
        // RESULT_OK.
        Intent intent = getIntent();
        intent.putExtra("res", res);
        intent.putExtra("resBmp", _resBmp);
        if (intent.getBooleanExtra("takeCause", false)) {
            // Sends PhotoVid 2, and this screen stays open until SelectCauseActivity answers.
            Intent i = new Intent(_here, SelectCauseActivity.class); // делаем запрос
            i.putExtra("PhotoVid", "2");
            startActivityForResult(i, 0);
        }
        else {
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer closes the scanner, adding PhotoVidRes (0 if absent). Any other result
        // leaves it open for another scan.
        if (resultCode==RESULT_OK) {
            Intent intent = getIntent();
            intent.putExtra("PhotoVidRes", data.getIntExtra("PhotoVidRes", 0));
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is detached and the callback removed before release, so no frame is
        // delivered for a released camera.
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }


    private void setCorrectOrientation() {
        if (_orientSet) return;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(_cameraIndex, camInfo);
        int degrees = 0;
        switch(getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: throw new RuntimeException("Unsupported display orientation");
        }
        // Combines the sensor mounting angle with display rotation. For example, orientation 90
        // with rotation 90 gives 0, and with rotation 0 gives 90. _orientSet limits this to once
        // per instance.
        mCamera.setDisplayOrientation((camInfo.orientation - degrees + 360) % 360);
        _orientSet=true;
    }

}
