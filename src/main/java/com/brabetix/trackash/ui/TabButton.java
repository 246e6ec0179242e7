package com.brabetix.trackash.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Custom tab widget used to display each tab separately.
 * 
 * onDraw(Canvas) draws a gradient line of the according height as the bottom.
 * 
 */

public class TabButton extends Button {
    /**
     * Integer holding the unselected height of the line. Default is 2.
     */
    private int mLineHeight = 2;

    /**
     * Integer holding the selected height of the line. Default is 2.
     */
    private int mLineHeightSelected = 2;

    /**
     * Paint used to draw the line.
     */
    private Paint mLinePaint;

    /**
     * Constructor saves the style and initializes the mLinePaint.
     * 
     * @param context 
     * @param attrs
     * @param defStyle
     */
    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        // The other two constructors chain here, so mLinePaint always exists before onDraw uses
        // it.
        super(context, attrs, defStyle);
        mLinePaint = new Paint();
    }

    /**
     * Constructor only called with context.
     * 
     * @param context
     */
    public TabButton(Context context) {
        // With null attrs this chains through the two-argument constructor to style 0.
        this(context, null);
    }

    /**
     * Constructor only called with context and attributes.
     * 
     * @param context
     * @param attrs
     */
    public TabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Override of onDraw(Canvas). Draws a horizontal gradient line of mLineHeight or
     * mLineHeightSelected in the according color.
     * 
     * @param canvas
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The text and background are drawn first, so the bottom line is painted over them.
        super.onDraw(canvas);

        // Set the text color accordingly
    	setTextColor(Color.parseColor("#5b5b5b"));
        // The text color is reset to grey on every draw and overridden only while selected, so a
        // change in selection shows on the next draw.
        if (isSelected()) {
        	setTextColor(Color.parseColor("#dddddd"));
        	setSelected(true);
        }

        // Set the line paint as gradient
        mLinePaint.setShader(new LinearGradient(0, 0, 0, 0,
                0x90000000, 0x90000000, Shader.TileMode.MIRROR));

        // Pick the line height depending on the selection state
        int lineHeight = isSelected() ? mLineHeightSelected : mLineHeight;

        // Draw bottom line
        canvas.drawRect(0, getMeasuredHeight() - lineHeight, getMeasuredWidth(),
                getMeasuredHeight(), mLinePaint);
    }

}
