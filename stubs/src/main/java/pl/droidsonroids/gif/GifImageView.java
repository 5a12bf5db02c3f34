// Stand-in for android-gif-drawable's GifImageView: an ImageView that shows the GifDrawable the
// code sets on it (the drawable animates itself).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
