/*
 * Stand-in for me.zhanghai.android.materialplaypausedrawable (MaterialPlayPauseButton; not served
 * here): an image button showing a MaterialPlayPauseDrawable. Its colour follows the button's
 * image tint (android:tint / app:tint), white when none is set.
 */
package me.zhanghai.android.materialplaypausedrawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class MaterialPlayPauseButton extends AppCompatImageButton {

    private final MaterialPlayPauseDrawable drawable = new MaterialPlayPauseDrawable();

    public MaterialPlayPauseButton(Context context) {
        this(context, null);
    }

    public MaterialPlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public MaterialPlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ColorStateList tint = getImageTintList();
        setImageDrawable(drawable);
        if (tint != null) drawable.setTintList(tint);
    }

    public MaterialPlayPauseDrawable.State getState() {
        return drawable.getPlayPauseState();
    }

    /** Morphs the icon to the state. */
    public void setState(MaterialPlayPauseDrawable.State state) {
        drawable.setPlayPauseState(state);
    }

    /** Shows the state at once, without the morph. */
    public void jumpToState(MaterialPlayPauseDrawable.State state) {
        drawable.jumpToPlayPauseState(state);
    }

    public void setAnimationDuration(long duration) {
        drawable.setAnimationDuration(duration);
    }
}
