/*
 * Draws three fading white circles growing from the view's centre, advancing one step per frame
 * while animation is on. Each onDraw schedules the next one 30 ms later, so switching animation
 * off ends the loop after one blank redraw; step is kept, so a restart continues from the same
 * phase.
 */
package com.tordano.metrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 卡片背后的水波纹：动画开启时从中心不断扩散出渐隐的圆环
 */
public class WhewView extends View {
	private static final int WAVES = 3;
	private static final int STEPS = 90;
	private static final long FRAME_MILLIS = 30;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean isStarting;
	private int step;

	public WhewView(Context context) {
		this(context, null);
	}

	public WhewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setAnim(boolean anim) {
		isStarting = anim;
		postInvalidate();
	}

	public boolean isAnim() {
		return isStarting;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isStarting) {
			return;
		}
		float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
		for (int i = 0; i < WAVES; i++) {
			// Waves are 30 steps apart: at step 0 the fractions are 0, 1/3 and 2/3, giving alphas
			// of about 120, 80 and 40 and radii of 0, a third and two thirds of maxRadius; a full
			// cycle is 90 frames, about 2.7 s.
			float fraction = ((step + i * STEPS / WAVES) % STEPS) / (float) STEPS;
			paint.setAlpha((int) (120 * (1 - fraction)));
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
		}
		step = (step + 1) % STEPS;
		postInvalidateDelayed(FRAME_MILLIS);
	}
}
