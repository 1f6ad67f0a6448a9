/*
 * Shows an animated GIF whose file path arrives in the "gif" intent extra, and lets the user share
 * that file. onCreate builds a GifView from the file in code and pins it to the top of
 * gifContainer. It then wires the share button, which reads the same gifFile field. Sharing goes
 * through a FileProvider content URI, so the file has to lie in a path that provider exposes.
 */
package in.ixradex.discover_branding;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class GifPlayer extends AppCompatActivity {
    GifView gifView = null;
    RelativeLayout gifContainer;
    File gifFile = null;
    Button share;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_view);
        gifContainer = findViewById(R.id.gifContainer);
        final Intent intent = getIntent();
        if (intent.hasExtra("gif")) {
            try {
                // gifFile is set before the view is built, so if GifView throws IOException the
                // share button still offers this file.
                gifFile = new File(intent.getStringExtra("gif"));
                final String TAG = "DS_GIF_PLAYER";
                Log.w(TAG, "GIF-FILE=> " + gifFile);
                gifView = new GifView(this, gifFile);
                // The id is the current time in milliseconds cast to int, so it is not a resource
                // id.
                gifView.setId((int) Calendar.getInstance().getTimeInMillis());
                gifView.setGif(gifFile);
                // Full width, height wrapped to the view's own measure, pinned to the top and
                // centered horizontally.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                gifView.setLayoutParams(layoutParams);
                gifContainer.addView(gifView);
            } catch (IOException e) {
                Log.w("DS_GIF_PLAYER", "Error=> " + e);
            }
        } else {
            // Without the extra, no view is added and gifFile stays null, which the share handler
            // checks for.
            Log.w("DS_GIF_PLAYER", "GIF NOT FOUND!");
            Toast.makeText(this, "GIF NOT FOUND!", Toast.LENGTH_LONG).show();
        }

//        Share Intent
        share = findViewById(R.id.btnGifViewShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    Toast.makeText(GifPlayer.this, "GIF NOT FOUND!", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                // EXTRA_STREAM carries a content URI from the provider whose authority is the
                // package name plus ".ds_fileprovider"; that authority must match the provider
                // declared for the app.
                shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(GifPlayer.this, GifPlayer.this.getApplicationContext().getPackageName() + ".ds_fileprovider", gifFile));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The read grant lets the receiving app open the content URI without needing
                    // its own file access.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Double Tap on Image to enlarge it");
                // Wrapping in a chooser shows the app picker, with this title, every time.
                shareIntent = Intent.createChooser(shareIntent, "Share Image Using:");
                startActivity(shareIntent);
            }
        });
    }

}
