/*
 * Shows a small, draggable, half-transparent round "C" button in its own overlay window and uses
 * it to toggle another IFloatView, the info window passed in. A tap flips that window between
 * onShow and onHide, and a drag moves the button by rewriting the window's x and y. The isRemove
 * flag tracks whether the button is attached to the WindowManager, so adding, moving and removing
 * happen only in the matching state. Hiding or dismissing the button also hides or dismisses the
 * info window.
 */
package com.valretix.ads.checker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatButtonView extends IFloatView implements View.OnClickListener, View.OnTouchListener {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private ImageView mImgButton;
    private IFloatView mInfoWindow;

    /**
     * True while the button is not attached to the WindowManager; it starts true because the
     * constructor only builds the view.
     */
    private boolean isRemove = true;
    /**
     * Raw screen coordinates of the previous touch event, used to turn each move into a delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Current window offsets: with END gravity, x counts leftward from the right edge, and with
     * vertical CENTER gravity, y counts downward from the middle.
     */
    private int mx;
    private int my;

    @SuppressLint("ClickableViewAccessibility")
    public FloatButtonView(Context context, IFloatView floatView) {
        this.mInfoWindow = floatView;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // Gravity.CENTER also supplies vertical centring here, so the button starts at the middle
        // of the right edge.
        mLayoutParams.gravity = Gravity.END | Gravity.CENTER;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        WindowManager.LayoutParams imgLayoutParams = new WindowManager.LayoutParams();
        imgLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        imgLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mImgButton = new ImageView(context);
        mImgButton.setLayoutParams(imgLayoutParams);
        mImgButton.setAlpha(0.5f);
        mImgButton.setImageBitmap(getIcon());
        mImgButton.setOnClickListener(this);
        mImgButton.setClickable(true);
        // The touch listener consumes every event, so clicks reach onClick only through the
        // performClick call on ACTION_UP.
        mImgButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View view) {
        if (mInfoWindow.isShowing()) {
            mInfoWindow.onHide();
        } else {
            mInfoWindow.onShow();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float nowX = event.getRawX();
                float nowY = event.getRawY();
                float movedX = nowX - lastX;
                float movedY = nowY - lastY;
                // x is subtracted because END gravity makes a larger x move the window left. A
                // finger moving 10 px right from mx = 0 gives x = -10, which shifts the button 10
                // px right. y is added because a larger y moves the window down. The int cast
                // truncates fractions.
                updateXY((int) (mx - movedX), (int) (my + movedY));
                lastX = nowX;
                lastY = nowY;
                break;
            case MotionEvent.ACTION_UP:
                // onTouch returns true below and so consumes the gesture; this call is what makes
                // the button's OnClickListener fire.
                v.performClick();
                break;
            default:
                break;
        }
        return true;
    }

    private void updateXY(int x, int y) {
        // updateViewLayout needs an attached view, so moves made before onShow or after onDismiss
        // are dropped.
        if (isRemove) {
            return;
        }

        mx = x;
        mLayoutParams.x = mx;
        my = y;
        mLayoutParams.y = my;
        mWindowManager.updateViewLayout(mImgButton, mLayoutParams);
    }

    @Override
    public boolean isShowing() {
        return !isRemove && mImgButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onShow() {
        super.onShow();
        // The window is added only on the first show after construction or after a dismiss; later
        // shows just change visibility.
        if (isRemove) {
            mWindowManager.addView(mImgButton, mLayoutParams);
            isRemove = false;
        }
        mImgButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        super.onHide();
        // The view stays attached while invisible, so isShowing turns false without the button
        // having to be re-added.
        mImgButton.setVisibility(View.INVISIBLE);
        mInfoWindow.onHide();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // The info window is dismissed first, even when the button itself is already detached.
        // mLayoutParams keeps its x and y, so a later onShow re-adds the button where it was last
        // dragged.
        mInfoWindow.onDismiss();
        if (isRemove) {
            return;
        }
        isRemove = true;
        mWindowManager.removeView(mImgButton);
    }

    private Bitmap getIcon() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(24);

        Paint paintBg = new Paint();
        paintBg.setColor(Color.BLACK);
        paintBg.setAntiAlias(true);
        paintBg.setAlpha(50);

        // Draws a 72 x 72 bitmap with a circle of radius 36 at its centre, black at alpha 50.
        // White text of size 24 is drawn with its baseline and left end at the centre point,
        // because the Paint keeps its default alignment.
        int width = 72;
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int mid = width / 2;
        canvas.drawCircle(mid, mid, mid, paintBg);
        canvas.drawText("C", mid, mid, paint);

        return bitmap;
    }
}
