/*
 * Stand-in for me.zhanghai.android.materialplaypausedrawable (MaterialPlayPauseDrawable; not
 * served here). Draws a play triangle, two pause bars or a stop square (the Stop state is this
 * app's addition) in a 24 dp box scaled into the bounds, and morphs between them: each shape is two
 * quadrilaterals whose corners move from one shape to the next.
 */
package me.zhanghai.android.materialplaypausedrawable;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialPlayPauseDrawable extends Drawable {

    public enum State {
        // corners in a 24 x 24 box: left quad then right quad, each top-left, top-right,
        // bottom-right, bottom-left
        Play(8, 5, 13.5f, 8.14f, 13.5f, 15.86f, 8, 19,
                13.5f, 8.14f, 19, 12, 19, 12, 13.5f, 15.86f),
        Pause(6, 5, 10, 5, 10, 19, 6, 19,
                14, 5, 18, 5, 18, 19, 14, 19),
        Stop(6, 6, 12, 6, 12, 18, 6, 18,
                12, 6, 18, 6, 18, 18, 12, 18);

        final float[] corners;

        State(float... corners) {
            this.corners = corners;
        }
    }

    private static final float BOX = 24f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int intrinsicSize;
    private ColorStateList tint;
    private State previousState = State.Play;
    private State currentState = State.Play;
    private float fraction = 1f;
    private long animationDuration = 200;
    private ValueAnimator animator;

    public MaterialPlayPauseDrawable() {
        intrinsicSize = Math.round(BOX * Resources.getSystem().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public State getPlayPauseState() {
        return currentState;
    }

    /** Shows the state at once. */
    public void jumpToPlayPauseState(State state) {
        if (animator != null) animator.cancel();
        previousState = state;
        currentState = state;
        fraction = 1f;
        invalidateSelf();
    }

    /** Morphs from what is shown now to the state. */
    public void setPlayPauseState(State state) {
        if (state == currentState) return;
        if (animator != null) animator.cancel();
        previousState = currentState;
        currentState = state;
        fraction = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
        invalidateSelf();
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float scale = Math.min(b.width(), b.height()) / BOX;
        float left = b.left + (b.width() - BOX * scale) / 2;
        float top = b.top + (b.height() - BOX * scale) / 2;
        float[] from = previousState.corners, to = currentState.corners;
        path.rewind();
        for (int quad = 0; quad < 2; quad++) {
            for (int corner = 0; corner < 4; corner++) {
                int i = quad * 8 + corner * 2;
                float x = left + (from[i] + (to[i] - from[i]) * fraction) * scale;
                float y = top + (from[i + 1] + (to[i + 1] - from[i + 1]) * fraction) * scale;
                if (corner == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
        }
        if (tint != null) paint.setColor(tint.getColorForState(getState(), tint.getDefaultColor()));
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tint == null) return false;
        invalidateSelf();
        return true;
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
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
