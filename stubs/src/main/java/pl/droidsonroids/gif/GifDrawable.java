// Stand-in for android-gif-drawable's GifDrawable (served, but its decoder is native code built
// for Android devices only). Frame count, frame delays and the file's loop count come from
// walking the GIF's blocks; the pictures come from Android's own decoders: android.graphics.Movie
// draws the current frame, or, where Movie can't decode (as on the JVM), BitmapFactory's first
// frame stands for all frames. Like the original, it starts playing as soon as it is made.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::advance;
    private final List<AnimationListener> listeners = new ArrayList<>();
    private final int width;
    private final int height;
    /** Start time of each frame within one loop, in ms; the last entry is the loop's length. */
    private final int[] frameStarts;
    private final Movie movie;
    private final Bitmap firstFrame;
    private int loopCount;
    private int loopsDone;
    private int currentFrame;
    private boolean playing;

    /** Reads the GIF stored as a raw resource (e.g. R.drawable.x for res/drawable/x.gif). */
    public GifDrawable(Resources res, int id) throws IOException {
        byte[] data;
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        }
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF: resource " + id);
        }
        width = u16(data, 6);
        height = u16(data, 8);
        List<Integer> delays = new ArrayList<>();
        loopCount = readBlocks(data, delays);
        if (delays.isEmpty()) {
            throw new IOException("GIF without frames: resource " + id);
        }
        frameStarts = new int[delays.size() + 1];
        for (int i = 0; i < delays.size(); i++) {
            frameStarts[i + 1] = frameStarts[i] + delays.get(i);
        }
        Movie decoded = Movie.decodeByteArray(data, 0, data.length);
        movie = decoded != null && decoded.width() > 0 ? decoded : null;
        firstFrame = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (movie == null && firstFrame == null) {
            throw new IOException("GIF could not be decoded: resource " + id);
        }
        start();
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    /**
     * Collects each frame's delay in ms (a delay under 20 ms plays as 100 ms, as browsers do) and
     * returns the loop count of the NETSCAPE2.0 block (0 = forever), or 1 without that block.
     */
    private static int readBlocks(byte[] data, List<Integer> delays) throws IOException {
        int loops = 1;
        int delay = 0;
        int at = 13;
        if ((data[10] & 0x80) != 0) {
            at += 3 << ((data[10] & 7) + 1);
        }
        try {
            while (at < data.length) {
                int block = data[at++] & 0xff;
                if (block == 0x3B) {
                    break;
                } else if (block == 0x21) {
                    int label = data[at++] & 0xff;
                    if (label == 0xF9) {
                        delay = u16(data, at + 2) * 10;
                    } else if (label == 0xFF && data[at] == 11
                            && new String(data, at + 1, 11, "US-ASCII").equals("NETSCAPE2.0")
                            && data[at + 12] == 3 && data[at + 13] == 1) {
                        loops = u16(data, at + 14);
                    }
                    at = skipSubBlocks(data, at);
                } else if (block == 0x2C) {
                    int packed = data[at + 8] & 0xff;
                    at += 9;
                    if ((packed & 0x80) != 0) {
                        at += 3 << ((packed & 7) + 1);
                    }
                    at = skipSubBlocks(data, at + 1);
                    delays.add(delay < 20 ? 100 : delay);
                    delay = 0;
                } else {
                    throw new IOException("Broken GIF: block 0x" + Integer.toHexString(block));
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A truncated file keeps the frames read so far.
        }
        return loops;
    }

    private static int skipSubBlocks(byte[] data, int at) {
        for (int size; (size = data[at++] & 0xff) != 0; ) {
            at += size;
        }
        return at;
    }

    private void advance() {
        if (!playing) {
            return;
        }
        if (currentFrame + 1 < getNumberOfFrames()) {
            currentFrame++;
        } else {
            loopsDone++;
            for (AnimationListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationCompleted(loopsDone - 1);
            }
            if (loopCount != 0 && loopsDone >= loopCount) {
                playing = false;
                return;
            }
            currentFrame = 0;
        }
        invalidateSelf();
        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        handler.removeCallbacks(nextFrame);
        handler.postDelayed(nextFrame, frameStarts[currentFrame + 1] - frameStarts[currentFrame]);
    }

    @Override
    public void start() {
        if (playing) {
            return;
        }
        if (loopCount != 0 && loopsDone >= loopCount) {
            loopsDone = 0;
        }
        playing = true;
        scheduleNextFrame();
    }

    @Override
    public void stop() {
        playing = false;
        handler.removeCallbacks(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays again from the first frame, with the loops counted afresh. */
    public void reset() {
        loopsDone = 0;
        currentFrame = 0;
        invalidateSelf();
        playing = true;
        scheduleNextFrame();
    }

    /** How many times the GIF plays before it stops; 0 means forever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void seekToFrame(int frameIndex) {
        currentFrame = Math.max(0, Math.min(frameIndex, getNumberOfFrames() - 1));
        invalidateSelf();
        if (playing) {
            scheduleNextFrame();
        }
    }

    public int getCurrentFrameIndex() {
        return currentFrame;
    }

    public int getNumberOfFrames() {
        return frameStarts.length - 1;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) width, bounds.height() / (float) height);
        if (movie != null) {
            movie.setTime(frameStarts[currentFrame]);
            movie.draw(canvas, 0, 0, paint);
        } else {
            canvas.drawBitmap(firstFrame, 0, 0, paint);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
