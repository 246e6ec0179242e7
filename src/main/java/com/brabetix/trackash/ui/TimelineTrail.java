/*
 * Relative layout that paints a grey 5-pixel vertical trail line behind its children. Each
 * constructor builds the paint and enables drawing before storing the context, which onDraw later
 * uses to read the display width. The line sits at 6.4% of the screen width, not the view's, and
 * spans the measured height.
 */
package com.brabetix.trackash.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TimelineTrail extends RelativeLayout {

	private Paint greyline;
	private Context mContext;

	public TimelineTrail(Context context) {
		super(context);
		init();
		mContext = context;
	}

	public TimelineTrail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		mContext = context;
	}

	public TimelineTrail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		mContext = context;
	}

	private void init() {
		initTrailPaint();
		// Layouts skip onDraw by default; without this the line never appears.
		setWillNotDraw(false);
	}

	private void initTrailPaint() {
		greyline = new Paint();
		greyline.setColor(0xFFD7D7D7);
		greyline.setStyle(Paint.Style.STROKE);
		greyline.setStrokeWidth(5);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// On a 1080-pixel-wide display, the line lands at x = 69.12.
		@SuppressWarnings("deprecation")
		int width = display.getWidth();

		// Vertical trail line at a fixed fraction of the screen width
		canvas.drawLine((float) (width*0.064), 0, (float) (width*0.064), this.getMeasuredHeight(), greyline);
		super.onDraw(canvas);
	}

}
