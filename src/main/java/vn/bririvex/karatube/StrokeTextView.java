/*
 * Draws one line of outlined text. The stroke paint draws the outline and the fill paint draws
 * over it at the same baseline. Attributes and defaults match StrokeMessageView, but the text is
 * not split on newlines. onDraw uses the lineSpacing and textX set in onMeasure, so it relies on a
 * measure pass having run first.
 */
package vn.bririvex.karatube;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StrokeTextView extends View {

	private String text;
	private int textColor;
	private int strokeColor;
	private int strokeWidth;
	private int textSize;
	private boolean centered;
	private int measuredWidth;
	private int measuredHeight;
	private int textX;
	private Paint fillPaint;
	private Paint strokePaint;
    private int lineSpacing;


	public StrokeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			this.setLayerType(LAYER_TYPE_HARDWARE, null);
		}
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.StrokeTextView);
		textColor = a.getColor(R.styleable.StrokeTextView_text_color,
				Color.RED);
		strokeColor = a.getColor(R.styleable.StrokeTextView_stroke_color,
				Color.WHITE);
		strokeWidth = a.getDimensionPixelSize(
				R.styleable.StrokeTextView_stroke_width, 2);
		textSize = a.getDimensionPixelSize(R.styleable.StrokeTextView_text_size,
				30);
		text = a.getString(R.styleable.StrokeTextView_text);
		centered = a.getBoolean(R.styleable.StrokeTextView_centered, false);
		a.recycle();
		Typeface defaultFont = Typeface.createFromAsset(context.getAssets(),
				"font.ttf");
		// fill paint
		fillPaint = new Paint();
		fillPaint.setTypeface(Typeface.create(defaultFont, Typeface.BOLD));
		fillPaint.setColor(textColor);
		fillPaint.setTextSize(textSize);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		if (centered) {
			fillPaint.setTextAlign(Paint.Align.CENTER);
		} else {
			fillPaint.setTextAlign(Paint.Align.LEFT);
		}
		// stroke paint
		strokePaint = new Paint();
		strokePaint.setTypeface(Typeface.create(defaultFont, Typeface.BOLD));
		strokePaint.setColor(strokeColor);
		strokePaint.setTextSize(textSize);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		if (centered) {
			strokePaint.setTextAlign(Paint.Align.CENTER);
		} else {
			strokePaint.setTextAlign(Paint.Align.LEFT);
		}
	}

	private void normalizeText() {
		if (text == null)
			text = "";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // The baseline is textSize - strokeWidth + lineSpacing; with size 30, stroke 2 and spacing
        // 6 it is 34.
        canvas.drawText(text, textX , textSize - strokeWidth + lineSpacing, strokePaint);
        canvas.drawText(text, textX , textSize - strokeWidth + lineSpacing, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        lineSpacing = (int) (0.2 * textSize);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        measuredWidth = width + strokeWidth * 2;
        // Leaves room for the text, the outline above and below, and spacing on both sides: 30 + 4
        // + 12 = 46 px for the same values.
        measuredHeight = textSize + strokeWidth * 2 + lineSpacing * 2;
        setMeasuredDimension(measuredWidth, measuredHeight);

		// calc default pos
		textX = centered ? (measuredWidth / 2) : strokeWidth;
		// Turns a missing text attribute into an empty string before the first draw, because
		// drawText needs a non-null string.
		normalizeText();
	}

	public void setText(String txt) {
		text = txt;
		normalizeText();
		invalidate();
	}

	public void setText(StringBuffer buf) {
		text = buf.toString();
		normalizeText();
		invalidate();
	}

	public void setTextColor(int c) {
		// Only the fill colour changes; the outline keeps its colour.
		fillPaint.setColor(c);
		invalidate();
	}

}
