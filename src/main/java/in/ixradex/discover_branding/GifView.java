/*
 * Plays an animated GIF from a file using the platform Movie decoder. The file constructor decodes
 * the GIF once and keeps the Movie. onDraw then picks the frame for the time elapsed since the
 * first draw and calls invalidate, so the view redraws continuously. The constructors that take an
 * AttributeSet decode nothing, which leaves such a view with a null movie.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {
    private Movie movie;

    File gif;

    public GifView(Context context, File gif) throws IOException {
        super(context);
        // Renders this view in a software layer rather than through hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setGif(gif);
        InputStream gifStream = getGif();
        movie = Movie.decodeStream(gifStream);
        // The stream is closed right after decoding; from then on only the decoded Movie is kept.
        if (gifStream != null) gifStream.close();
    }

    public GifView(Context context, AttributeSet attrs) throws IOException{
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) throws IOException {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Uptime of the first draw; zero means playback has not started yet.
     */
    private long moviestart;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        Paint p = new Paint();
        p.setAntiAlias(true);

        if (moviestart == 0) { // first time
            moviestart = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // single-frame GIFs report a duration of 0
            int relTime = duration > 0 ? (int) ((now - moviestart) % duration) : 0;
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            // Requesting another draw on every frame keeps the animation running.
            invalidate();
        }
        else {
            // With no decoded movie, this toast appears on each draw that happens.
            Toast.makeText(getContext(), "INVALID GIF FILE", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public InputStream getGif() {
        InputStream gifInputStream = null;
        try {
            // The 16 KB buffer and mark let the decoder reset to the start while reading the
            // header; a missing file is logged and null is returned.
            gifInputStream = new BufferedInputStream(new FileInputStream(gif), 16 * 1024);
            gifInputStream.mark(16 * 1024);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return gifInputStream;
    }

    public void setGif(File gif) {
        this.gif = gif;
    }
}
