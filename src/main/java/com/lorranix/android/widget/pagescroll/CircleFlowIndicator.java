/*
 * ViewFlow calls onSwitched with the current page and the page count. The view stores them, asks
 * for a new measure and redraws. Dots sit in cells three radii wide, centred in whatever width the
 * parent gives.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewFlow; the current page's dot is filled.
 */
public class CircleFlowIndicator extends View {
	private final float radius;
	private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int current;
	private int count;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A radius of 4 dp in pixels; for example, density 2 gives 8 px.
		radius = 4 * context.getResources().getDisplayMetrics().density;
		active.setColor(Color.DKGRAY);
		inactive.setColor(Color.LTGRAY);
	}

	public void onSwitched(int position, int pages) {
		current = position;
		count = pages;
		// A new count changes the wanted width, so a layout pass is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes a cell three radii wide, so 5 pages at radius 8 want 120 px plus padding;
		// the height is one diameter plus padding.
		setMeasuredDimension(resolveSize((int) (count * radius * 3 + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
				resolveSize((int) (radius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centres the row, then adds half a cell to reach the first dot's centre. Width 200 with 5
		// dots at radius 8 gives (200-120)/2+12 = 52.
		float left = (getWidth() - count * radius * 3) / 2 + radius * 1.5f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * radius * 3, getHeight() / 2f, radius, i == current ? active : inactive);
		}
	}
}
