/*
 * Shows a full-screen share image decoded from a bundled resource, with a button that closes the
 * activity.
 */
package ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.epaste.printer.R;

import java.io.IOException;
import java.io.InputStream;

public class ShapeAppActivity extends Activity {
    private Button dismissButton;
    private ImageView shareImage;

    private void setListeners() {
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        dismissButton = (Button) findViewById(R.id.btn_dismiss);
        // The stream is closed right after decoding, because the bitmap no longer needs it. A
        // failure on close is only logged.
        InputStream is = getResources().openRawResource(R.mipmap.share_a);
        Bitmap bmpDefaultPic = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareImage = (ImageView) findViewById(R.id.iv_share_url);
        shareImage.setImageBitmap(bmpDefaultPic);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // initViews must run first, because setListeners uses the dismiss button that initViews
        // looks up.
        initViews();
        setListeners();
    }
}
