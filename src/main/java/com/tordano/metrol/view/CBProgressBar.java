/*
 * Custom View that draws a rounded bar: a background shape, a filled part proportional to progress
 * over max, and the whole percent centred as text. XML attributes set sizes and colours, with
 * density-scaled defaults; each setter posts a redraw, so it can be called off the UI thread.
 */
package com.tordano.metrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.synenor.metrolpay.R;

/**
 * 进度条：画横条，中间显示百分比
 */
public class CBProgressBar extends View {
	private int max = 100;
	private int progress;

	private float percentTextSize;
	private float strokeWidth;
	private float rectRound;
	private boolean isHorizonStroke;
	private boolean showPercentSign;
	private int percentTextColor;
	private int progressBarBgColor;
	private int progressColor;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public CBProgressBar(Context context) {
		this(context, null);
	}

	public CBProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.cbprogressbar);
		float density = getResources().getDisplayMetrics().density;
		// Fallback sizes scale by density: on a density-3 screen the text is 36 px, the stroke 3
		// px and the corner radius 12 px.
		percentTextSize = a.getDimension(R.styleable.cbprogressbar_percent_text_size, 12 * density);
		strokeWidth = a.getDimension(R.styleable.cbprogressbar_stroke_width, 1 * density);
		rectRound = a.getDimension(R.styleable.cbprogressbar_rect_round, 4 * density);
		isHorizonStroke = a.getBoolean(R.styleable.cbprogressbar_isHorizonStroke, false);
		showPercentSign = a.getBoolean(R.styleable.cbprogressbar_showPercentSign, true);
		percentTextColor = a.getColor(R.styleable.cbprogressbar_percent_text_color, 0xFF212121);
		progressBarBgColor = a.getColor(R.styleable.cbprogressbar_progressBarBgColor, 0xFFE0E0E0);
		progressColor = a.getColor(R.styleable.cbprogressbar_progressColor, 0xFF1976D2);
		a.recycle();
	}

	public void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public void setProgress(int progress) {
		// Progress is clamped into 0..max when set: with max 100, 150 becomes 100 and -5 becomes
		// 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A max of 0 or less gives ratio 0 instead of dividing by zero.
		float ratio = max > 0 ? (float) progress / max : 0;
		float half = strokeWidth / 2;
		// Insetting by half the stroke keeps a stroked outline inside the view bounds.
		rect.set(half, half, getWidth() - half, getHeight() - half);
		paint.setStrokeWidth(strokeWidth);
		// 底色（isHorizonStroke时只画边框），再按进度画前景
		paint.setStyle(isHorizonStroke ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setColor(progressBarBgColor);
		canvas.drawRoundRect(rect, rectRound, rectRound, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(progressColor);
		// Only the right edge moves: width 200 and stroke 2 give a rect from 1 to 199, and ratio
		// 0.37 puts the right edge at 1 + 198 * 0.37 = 74.26.
		rect.right = rect.left + (rect.right - rect.left) * ratio;
		canvas.drawRoundRect(rect, rectRound, rectRound, paint);
		// The cast truncates, so a ratio of 0.999 shows as 99, not 100.
		String text = (int) (ratio * 100) + (showPercentSign ? "%" : "");
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(percentTextColor);
		paint.setTextSize(percentTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the glyphs sit centred vertically.
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, paint);
	}
}
