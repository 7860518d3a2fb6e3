/*
 * Text view that swaps between a normal and a pressed background, and optionally between two text
 * colors, while it is touched. setViewStates and setTextColor(int,int) store the pairs.
 * onTouchEvent switches to the pressed pair on down and back to normal on up, on cancel, or on a
 * move past the right or bottom edge. It then always lets TextView handle the event.
 */
package com.valretix.adx.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class StateView extends TextView {
    protected static final String TAG = "TabView";
    private boolean mColorSet;
    private int mColorNormal;
    private int mColorPressed;

    private Drawable mNormalDrawable;
    private Drawable mSelectedDrawable;

    public void setViewStates(Drawable normal, Drawable pressed) {
        mNormalDrawable = normal;
        mSelectedDrawable = pressed;
        // Applies the normal drawable at once; until this is called both drawables are null, so a
        // touch sets a null background.
        setBackgroundDrawable(mNormalDrawable);
    }

    public void setTextColor(int normal, int pressed) {
        mColorNormal = normal;
        mColorPressed = pressed;
        setTextColor(mColorNormal);
        // Text color changes on touch only after this sets the flag; removeTextColor stops the
        // switching but leaves whatever color is showing.
        mColorSet = true;
    }

    public void removeTextColor() {
        mColorSet = false;
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                setBackgroundDrawable(mSelectedDrawable);
                if (mColorSet) {
                    setTextColor(mColorPressed);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE : {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int right = getWidth();
                int bottom = getHeight();
                // Only moving past the right or bottom edge restores the normal look; negative x
                // or y keeps the pressed look until up or cancel.
                if (x > right || y > bottom) {
                    setBackgroundDrawable(mNormalDrawable);
                    if (mColorSet) {
                        setTextColor(mColorNormal);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP :
            case MotionEvent.ACTION_CANCEL : {
                setBackgroundDrawable(mNormalDrawable);
                if (mColorSet) {
                    setTextColor(mColorNormal);
                }
                break;
            }
        }
        // Returns TextView's own result; move, up and cancel events arrive only if that result
        // consumed the down event, for example when the view is clickable.
        return super.onTouchEvent(event);
    }
}
