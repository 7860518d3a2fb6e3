/*
 * Image view that first draws its image normally, then draws a rounded rectangle border over it in
 * a stroke width and color fixed at construction.
 */
package com.valretix.adx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

public class AdxImageView extends ImageView {
    private static final String TAG = "ValretixAds_AdxImageView";

    private Paint paint;
    private Rect rect;
    private RectF rectF;
    private int mPx;
    private String mColor;

    private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    public AdxImageView(Context context, int mPx, String mColor) {
        super(context);
        this.mPx = mPx;
        this.mColor = mColor;
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new Rect();
        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(rect);

        // mColor must be a string that Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // every draw throws IllegalArgumentException.
        paint.setColor(Color.parseColor(mColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mPx);
        paint.setXfermode(porterDuffXfermode);
        // The stroke is centred on the path, so the clip rect is inset by half its width to keep
        // it inside the bounds; for example, mPx 6 shrinks each side by 3.
        rect.left += mPx / 2;
        rect.right -= mPx / 2;
        rect.top += mPx / 2;
        rect.bottom -= mPx / 2;
        rectF.set(rect);
        // The corner radius is a fixed 40 px on both axes, whatever the view size or stroke width.
        canvas.drawRoundRect(rectF, 40, 40, paint);
    }
}
