/*
 * Drives LetterView directly with touch events on a 20×270 layout, so each of the 27 rows "#",
 * A..Z is 10 px tall. One DOWN…UP gesture is followed by a fresh DOWN, and every letter reported
 * to the listener is collected in order.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalnoro.contacts.view.LetterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rule of the letter index (the jump itself is in ContactFragmentTest): the touched row gives its letter once per
 * change, a finger past either end keeps the end letter, and lifting lets the same row report again.
 */
@RunWith(RobolectricTestRunner.class)
public class LetterViewTest {
	@Test
	public void touchedRowMapsToItsLetter() {
		final List<String> letters = new ArrayList<String>();
		LetterView view = new LetterView(RuntimeEnvironment.getApplication(), null);
		view.setOnTouchingLetterChangedListener(letter -> letters.add(letter));
		view.layout(0, 0, 20, 270); // 27 rows of 10 px: "#", A..Z
		long t = SystemClock.uptimeMillis();
		// y 5 → "#"; 15 → "A"; 19 is still A, so nothing; 265 → "Z"; 400 stays on Z, so nothing;
		// −30 → "#"; UP reports nothing; the new DOWN at 134 falls in row 13, "M".
		float[][] touches = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 15 },
				{ MotionEvent.ACTION_MOVE, 19 }, { MotionEvent.ACTION_MOVE, 265 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_MOVE, -30 }, { MotionEvent.ACTION_UP, -30 }, { MotionEvent.ACTION_DOWN, 134 } };
		for (float[] touch : touches)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) touch[0], 10, touch[1], 0));
		assertEquals(Arrays.asList("#", "A", "Z", "#", "M"), letters);
	}
}
