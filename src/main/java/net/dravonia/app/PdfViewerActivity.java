/*
 * Shows a PDF in a PDFView, taking the document from the intent's data URI when a type is also
 * set, or else from an asset name passed in the FILE_FROM_ASSET extra. An optional PASSWORD extra
 * is applied to the chosen source before a fixed scrolling and paging setup loads it. A non-PDF
 * mime type, or having no source at all, finishes the activity instead.
 */
package net.dravonia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

public class PdfViewerActivity extends AppCompatActivity {

    private static final String TAG = "PDF";

    public static final String FILE_FROM_ASSET = "FILE_FROM_ASSET";

    public static final String PASSWORD = "PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        PDFView pdfView = findViewById(R.id.pdfView);
        PDFView.Configurator cfg = null;

        Intent startingIntent = getIntent();
		Uri data = startingIntent.getData();
		String type = startingIntent.getType();
		// Both data and type are needed; a URI without a type falls through to the asset path.
		if (data != null && type != null) {
			// we are started from ACTION_VIEW, only application/pdf is accepted
			Log.v(TAG, "Start with URI " + data + " (" + type + ")");
			if (type.contains("application/pdf")) {
                cfg = pdfView.fromUri(data);
			} else {
                Log.e(TAG, "Invalid mime-type: " + type);
                finish();
                return;
			}
		}

        if (cfg == null) {
            // in case we have no URL, we load the PDF file from assets
            final String fileFromAsset = getIntent().getStringExtra(FILE_FROM_ASSET);
            // With neither a PDF URI nor an asset name there is nothing to show.
            if (fileFromAsset == null) {
                finish();
                return;
            }
            cfg = pdfView.fromAsset(fileFromAsset);
        }

        String password = startingIntent.getStringExtra(PASSWORD);
        if (password != null) {
            cfg.password(password);
        }

        // Loading starts on the first page (index 0), scrolling vertically.
        cfg.defaultPage(0)
                .enableDoubletap(true)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .pageSnap(true)
                .autoSpacing(true)
                .pageFling(true)
                .load();
    }

}
