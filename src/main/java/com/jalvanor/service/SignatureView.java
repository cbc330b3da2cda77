/*
 * Draws finger strokes as one Path in a 5-pixel, black, anti-aliased line and can render them onto
 * a white bitmap. Touch events extend the path and mark it drawn, and clear() resets both.
 * CloseSign checks isEmpty() before it asks for getBitmap().
 */
package com.jalvanor.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad of CloseSign: records each finger stroke as a path and draws them in black.
 */
public class SignatureView extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean empty = true;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// moveTo starts a new stroke without a connecting line, so separate strokes stay apart
			// within the single path.
			path.moveTo(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			path.lineTo(event.getX(), event.getY());
			// A down event alone does not count. The flag flips on the first move or the lift.
			empty = false;
		}
		invalidate();
		// Returning true claims the gesture, so the later move and up events reach this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	public void clear() {
		path.reset();
		empty = true;
		invalidate();
	}

	public boolean isEmpty() {
		return empty;
	}

	/** The drawing on a white background, the size of the view. */
	public Bitmap getBitmap() {
		// The size comes from the laid-out view, so this must run after layout; createBitmap
		// rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		return bitmap;
	}
}
