/*
 * Turns finger drags on this layout into a rotation of the one image it inflates, and reports each
 * step to a listener. A down event stores the start point. Each move measures the angle swept
 * around the centre of the image's bounds since that start. The change since the previous move is
 * wrapped into a signed step between -180 and 180 and added to a running total, and the image is
 * rotated to that total. onLayout must have run first, because it supplies the centre. reset
 * clears the angles and the image's rotation.
 */
package com.syrodex.sousvide.cooking;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrodex.sousvide.R;
import com.syrodex.sousvide.util.GeometryUtils;

public class CircularSelectorView extends RelativeLayout {

    /**
     * Image from the inflated layout: its rectangle gives the pivot, and it is rotated to the
     * running total.
     */
    private ImageView timeTempControl;

    private OnRotationListener onRotationListener = null;
    /**
     * Set on each ACTION_DOWN; computeRotationAngle measures every move of the drag against the
     * direction from the centre to this point.
     */
    private Point rotatePointStart = null;
    private Point rotatePointCurrent = null;
    /**
     * Rotation added up over all drags, passed through GeometryUtils.normalizeAngle after every
     * step; this is what the image shows and the listener receives.
     */
    private double totalAngle = 0;
    /**
     * Angle of the latest move relative to the drag's start, zeroed on each down so the first
     * move's step is its whole angle from the start.
     */
    private double currentMovementAngle = 0;
    /**
     * Time of the previous step in milliseconds, -1 until the first move; touchStart does not
     * reset it, so a new drag's first step reports the gap since the last move of the earlier
     * drag.
     */
    private long lastRotationStepTime = -1;
    /**
     * Refreshed in onLayout from the child's left/top/right/bottom, which are in this view's
     * coordinates, the same space as MotionEvent getX/getY.
     */
    private Rect bounds = new Rect();

    public CircularSelectorView(Context context) {
        super(context);
        init();
    }

    public CircularSelectorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircularSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.comp_circular_selector, this);
        timeTempControl = getRootView().findViewById(R.id.timeTempControlImageView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchEnd();
                invalidate();
                break;
        }
        // Returning true for every action keeps this view as the target, so it receives the MOVE
        // and UP events that follow its DOWN.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        bounds.set(timeTempControl.getLeft(), timeTempControl.getTop(), timeTempControl.getRight(), timeTempControl.getBottom());
    }

    public void setOnRotationListener(OnRotationListener onRotationListener) {
        this.onRotationListener = onRotationListener;
    }

    public void reset() {
        rotatePointStart = null;
        rotatePointCurrent = null;
        totalAngle = 0;
        currentMovementAngle = 0;
        lastRotationStepTime = -1;
        timeTempControl.setRotation(0);
    }

    private void touchStart(float x, float y) {
        rotatePointStart = new Point((int) x, (int) y);
        currentMovementAngle = 0;
    }

    private void touchMove(float x, float y) {
        rotatePointCurrent = new Point((int) x, (int) y);
        double currentAngle = GeometryUtils.normalizeAngle(computeRotationAngle());
        // Wraps the raw difference across 0/360: previous 350, current 10 gives -340, then +360
        // gives a step of 20 rather than a jump back of 340.
        double angleChange = currentAngle - currentMovementAngle;
        if (angleChange > 180) {
            angleChange -= 360;
        } else if (angleChange < -180) {
            angleChange += 360;
        }
        totalAngle += angleChange;
        totalAngle = GeometryUtils.normalizeAngle(totalAngle);
        currentMovementAngle = currentAngle;
        currentMovementAngle = GeometryUtils.normalizeAngle(currentMovementAngle);
        long currentTime = System.currentTimeMillis();
        if (onRotationListener != null) {
            // The third argument is -1 on the very first step, otherwise the milliseconds since
            // the previous move.
            onRotationListener.onRotate(totalAngle, angleChange, lastRotationStepTime < 0 ? lastRotationStepTime : currentTime - lastRotationStepTime);
        }
        lastRotationStepTime = currentTime;
        timeTempControl.setRotation((float) totalAngle);
    }

    //return angle in range 0-360
    private double computeRotationAngle() {
        // Both angles use the offsets of the touch from the centre of bounds, passed y first, then
        // x.
        double startAngle = GeometryUtils.computeAngle(rotatePointStart.y - bounds.centerY(), rotatePointStart.x - bounds.centerX());
        double currentAngle = GeometryUtils.computeAngle(rotatePointCurrent.y - bounds.centerY(), rotatePointCurrent.x - bounds.centerX());
        // Brought back into 0..360: start 30 and current 10 give -20, then 340.
        double result = currentAngle - startAngle;
        if (result < 0) {
            result += 360;
        } else if (result >= 360) {
            result -= 360;
        }
        return result;
    }

    private void touchEnd() {
    }

    public interface OnRotationListener {
        /**
         * angle is the running total, angleChange is the signed step of this move, and
         * stepTimeMillis is -1 for the first step.
         */
        void onRotate(double angle, double angleChange, long stepTimeMillis);
    }
}
