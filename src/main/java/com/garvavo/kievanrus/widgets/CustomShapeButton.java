/*
 * Image button whose background switches between a normal and an active bitmap. By default, a
 * touch shows the active image while pressed and restores the normal one on release. After
 * setToggle, touches leave the background alone, and callers set it through setChecked.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class CustomShapeButton extends AppCompatImageButton {

    private boolean toggle = false ;
    private BitmapDrawable active, normal ;

    public CustomShapeButton(final Context context) {
        super(context);
    }

    public CustomShapeButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomShapeButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmapNormal(BitmapDrawable bitmap){
        normal = bitmap;
        setBackground(normal);
    }

    public void setBitmapActive(BitmapDrawable bitmap){
        active = bitmap ;
    }

    public void setChecked(boolean checked){
        if(checked) {
            setBackground(active);
        } else {
            setBackground(normal);
        }
    }

    public void setToggle(){
        toggle = true ;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The click fires on press, not on release. Returning true for the down event lets the
        // view receive the rest of the gesture, including the up event.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(!toggle)
                setBackground(active);
            performClick();
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_UP) {
            if (!toggle) {
                setBackground(normal);
            }
        }

        // Every event other than the down event reports as unhandled, including the up event after
        // the background reset.
        return false;
    }
}
