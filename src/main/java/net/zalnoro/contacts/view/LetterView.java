/*
 * Draws the index and reports the letter under the finger. Down and move events map y to one of 27
 * rows, draw that row black and call the listener only when the row changes. Up or cancel clears
 * the highlight.
 */
package net.zalnoro.contacts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.zalnoro.contacts.listeners.OnTouchingLetterChangedListener;

/**
 * The letter index beside the contact list: "#" and A to Z stacked in equal rows.
 */
public class LetterView extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The row under the finger, -1 while untouched.
	 */
	private int mChoose = -1;

	public LetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowHeight = getHeight() / (float) LETTERS.length;
		// Text is 80% of a row, capped at 14sp, so letters neither overlap on a short view nor
		// grow large on a tall one.
		mPaint.setTextSize(Math.min(rowHeight * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
		// Subtracting half of ascent plus descent puts each glyph's middle on its row's middle.
		float offset = (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.BLACK : Color.GRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * i + rowHeight / 2 - offset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Example: y 150 on a 540-pixel view gives 150/540*27 = 7.5, row 7, "G"; clamping
			// keeps a drag past either end on "#" or "Z".
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			if (index != mChoose) {
				mChoose = index;
				invalidate();
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			break;
		}
		return true;
	}
}
