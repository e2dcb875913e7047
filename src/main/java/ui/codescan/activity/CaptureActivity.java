// Camera scan for MainActivity: decodes preview frames with zxing and returns the code as "result" and its BarcodeFormat ordinal as "type".
package ui.codescan.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.epaste.printer.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder holder;
    private Camera camera;
    private int cameraOrientation;
    /**
     * A single reader, used only on the decoder's single thread, so at most one decode touches it
     * at a time; decode resets it after every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Made anew in each onResume and shut down in onPause, because a shut-down executor takes no
     * more tasks.
     */
    private ExecutorService decoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.sv_capture)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        decoder = Executors.newSingleThreadExecutor();
        // On a return to the screen the surface may still exist and surfaceCreated will not fire
        // again, so the camera is opened here; otherwise surfaceCreated opens it.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        decoder.shutdownNow();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the camera from being opened twice when onResume has already opened it.
        if (camera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void openCamera() {
        // the first back-facing camera, as Camera.open() picks
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        int id = 0;
        for (; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        // The loop ends with id equal to count only when no camera faces back; the screen then
        // closes without setting a result, so the caller gets RESULT_CANCELED.
        if (id == count) {
            finish();
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // in use by another app
            finish();
            return;
        }
        cameraOrientation = info.orientation;
        // The preview is turned by the sensor's mounting angle, which fits because the activity is
        // locked to portrait.
        camera.setDisplayOrientation(cameraOrientation);
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        // A one-shot callback delivers a single frame; the next is requested only after that frame
        // fails to decode, so no more than one frame is in flight.
        camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release so that no frame is delivered for a camera
            // that is already freed.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // One frame at a time: decode it off the UI thread, then ask for the next frame or return the hit.
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (this.camera == null) {
            return;
        }
        // The size is read on the UI thread while the camera is open, because the decoder thread
        // may run after closeCamera has released it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null camera means it was closed while decoding; no frame is requested
                        // then, and the next openCamera starts the loop again.
                        if (result != null) {
                            returnResult(result);
                        } else if (CaptureActivity.this.camera != null) {
                            CaptureActivity.this.camera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    private Result decode(byte[] data, int width, int height) {
        // frames come in the sensor's landscape; turn the luminance plane upright like the preview
        if (cameraOrientation % 180 != 0) {
            // Only the luminance plane, the first width*height bytes, is rotated clockwise; for
            // width 4, height 2 the pixel x=0, y=0 lands at 0*2+2-1-0 = 1, that is row 0, column 1
            // of the 2-wide result.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        // Uses the whole frame with no crop and no mirroring, so the code can sit anywhere in the
        // picture.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs on both a hit and a miss, so nothing from one frame carries into the next.
            reader.reset();
        }
    }

    private void returnResult(Result result) {
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        // Sends the enum ordinal, not its name, so the reader of "type" has to map it back through
        // BarcodeFormat.values().
        intent.putExtra("type", result.getBarcodeFormat().ordinal());
        setResult(RESULT_OK, intent);
        finish();
    }
}
