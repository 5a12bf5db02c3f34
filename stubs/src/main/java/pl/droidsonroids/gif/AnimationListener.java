// Stand-in for android-gif-drawable's AnimationListener: told each time a loop of the GIF ends.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
