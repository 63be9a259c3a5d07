/*
 * Tracks the gesture in mPull and a running refresh in mRefreshing. onInterceptTouchEvent records
 * the down point and, once startPull accepts a move, takes the gesture from the list. onTouchEvent
 * then scrolls with pullTo, and on ACTION_UP release starts a refresh or cancels. No pull starts
 * until a complete call clears mRefreshing. onFinishInflate must run before any touch, since it
 * creates the header and footer views.
 */
package net.zalnoro.contacts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalnoro.contacts.R;

/**
 * A vertical LinearLayout around an AdapterView. The header sits just above the top edge and the
 * footer just below the bottom one (the AdapterView is expected to fill the rest). Pulling down
 * at the top of the list, or up at its bottom, scrolls this view to uncover them; releasing once
 * one is fully shown calls the listener, and the matching complete call puts it back.
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	/**
	 * The last AdapterView child found in onFinishInflate; when there is none, isAtTop and
	 * isAtBottom always answer true.
	 */
	private AdapterView<?> mAdapterView;
	private int mHeaderHeight;
	private int mFooterHeight;
	private TextView mHeaderText;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private TextView mFooterText;
	private ImageView mFooterImage;
	private ProgressBar mFooterProgress;
	/**
	 * Vertical movement no larger than this many pixels never starts a pull.
	 */
	private int mTouchSlop;
	/**
	 * Y of the last ACTION_DOWN; every pull distance is measured from it.
	 */
	private float mDownY;
	private int mPull = PULL_NONE;
	private boolean mRefreshing = false;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated against this only for layout params, then measured before it is added, so both
		// heights are known before the first layout.
		View header = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		mHeaderHeight = measureHeight(header);
		// Exact heights with equal negative margins: the two take no room in the layout.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		addView(header, 0, lp);

		View footer = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterText = (TextView) footer.findViewById(R.id.pull_to_load_text);
		mFooterImage = (ImageView) footer.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_progress);
		mFooterHeight = measureHeight(footer);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight);
		lp.bottomMargin = -mFooterHeight;
		addView(footer, lp);

		setState(mHeaderText, mHeaderImage, mHeaderProgress, R.string.pull_to_refresh_pull_label, false);
		setState(mFooterText, mFooterImage, mFooterProgress, R.string.pull_to_refresh_footer_pull_label, false);
	}

	private int measureHeight(View view) {
		// A fixed height is measured exactly; wrap_content or match_parent, which are negative
		// constants, is measured unbounded to the content's own height.
		int height = view.getLayoutParams().height;
		int heightSpec = height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		return view.getMeasuredHeight();
	}

	private void setState(TextView text, ImageView image, ProgressBar progress, int label, boolean refreshing) {
		text.setText(label);
		image.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty (or not yet laid out) list counts as being at its top and at its bottom.
	 */
	private boolean isAtTop() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// At top only while the first item is shown and its top has not scrolled above the list's
		// top padding; isAtBottom checks the last item against the bottom padding the same way.
		return mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	/**
	 * Starts a pull once the finger has moved vertically past the touch slop, down at the top of
	 * the list or up at its bottom, when that side has a listener and nothing is refreshing.
	 */
	private boolean startPull(float y) {
		if (mPull == PULL_NONE && !mRefreshing) {
			float dy = y - mDownY;
			if (dy > mTouchSlop && mOnHeaderRefreshListener != null && isAtTop()) {
				mPull = PULL_DOWN;
			} else if (dy < -mTouchSlop && mOnFooterRefreshListener != null && isAtBottom()) {
				mPull = PULL_UP;
			}
		}
		// Once a pull has started this stays true for the rest of the gesture, even if the finger
		// turns back.
		return mPull != PULL_NONE;
	}

	private void pullTo(float y) {
		int distance = (int) Math.abs(y - mDownY);
		if (mPull == PULL_DOWN) {
			// Moving back past the down point gives 0 rather than uncovering the other edge.
			// Example: with a 60-pixel header and the finger 75 below mDownY, scrollTo(0, -75)
			// shows the whole header and the label switches to release.
			distance = y > mDownY ? distance : 0;
			scrollTo(0, -distance);
			mHeaderText.setText(distance >= mHeaderHeight ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
		} else {
			distance = y < mDownY ? distance : 0;
			scrollTo(0, distance);
			mFooterText.setText(distance >= mFooterHeight ? R.string.pull_to_refresh_footer_release_label
					: R.string.pull_to_refresh_footer_pull_label);
		}
	}

	private void release() {
		// Copying and clearing mPull first ends the gesture whichever branch runs.
		int pull = mPull;
		mPull = PULL_NONE;
		// A refresh starts only when the header was pulled at least its full height; the view then
		// rests at exactly that height while the listener works.
		if (pull == PULL_DOWN && -getScrollY() >= mHeaderHeight) {
			mRefreshing = true;
			scrollTo(0, -mHeaderHeight);
			setState(mHeaderText, mHeaderImage, mHeaderProgress, R.string.pull_to_refresh_refreshing_label, true);
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		} else if (pull == PULL_UP && getScrollY() >= mFooterHeight) {
			mRefreshing = true;
			scrollTo(0, mFooterHeight);
			setState(mFooterText, mFooterImage, mFooterProgress, R.string.pull_to_refresh_footer_refreshing_label,
					true);
			mOnFooterRefreshListener.onFooterRefresh(this);
		} else if (pull != PULL_NONE) {
			// Released short of full height: scroll back and reset both labels.
			cancelPull();
		}
	}

	private void cancelPull() {
		mPull = PULL_NONE;
		scrollTo(0, 0);
		setState(mHeaderText, mHeaderImage, mHeaderProgress, R.string.pull_to_refresh_pull_label, false);
		setState(mFooterText, mFooterImage, mFooterProgress, R.string.pull_to_refresh_footer_pull_label, false);
	}

	/**
	 * The owner must call this, or onFooterRefreshComplete, when its refresh ends; until then
	 * mRefreshing blocks every new pull, and either call clears it.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		setState(mHeaderText, mHeaderImage, mHeaderProgress, R.string.pull_to_refresh_pull_label, false);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		setState(mFooterText, mFooterImage, mFooterProgress, R.string.pull_to_refresh_footer_pull_label, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// A new gesture starts with no pull, so a pull is always measured from a fresh down
			// point.
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture from the list, which gets
			// ACTION_CANCEL; later events go to onTouchEvent.
			return startPull(ev.getY());
		}
		return false;
	}

	/**
	 * Gets the events of a pull taken from the list, and those of touches no child took.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startPull(ev.getY())) {
				pullTo(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			// On ACTION_UP a last pullTo updates the scroll to the lift point before release
			// decides.
			if (startPull(ev.getY())) {
				pullTo(ev.getY());
				release();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A gesture taken away, for example by a parent, ends the pull without a refresh.
			if (mPull != PULL_NONE) {
				cancelPull();
			}
			break;
		}
		return true;
	}
}
