/*
 * Shows the image named by the launching intent's URI: the stream comes from the content resolver
 * and is decoded to a bitmap for the image view.
 */
package net.dravonia.app;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewerActivity extends AppCompatActivity {

	private static final String TAG = "Image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		// Shows the image of the starting intent's URI in full size; without one it closes.
		Uri data = getIntent().getData();
		if (data == null) {
			finish();
			return;
		}
		Log.v(TAG, "Show " + data);
		try {
			InputStream in = getContentResolver().openInputStream(data);
			((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			// A failed open is only logged, and the activity stays open.
			Log.e(TAG, "Failed to open " + data + ", " + e);
		}
	}
}
