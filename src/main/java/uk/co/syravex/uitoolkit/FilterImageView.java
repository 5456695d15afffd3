package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * <p>This is a self-contained control that encapsulates the behaviour of an 
 * image view where a filter is applied to the image when it has been touched.
 * It can be embedded into a parent view, so that whenever the child view is
 * touched, the parent view is clicked, with a filter having been added whilst
 * the view was being touched.
 * 
 * <p>In addition to the image view behaviour, the view can optionally link
 * a view (named the parent view), identified by a resource ID, and then 
 * mimic the behaviour of this parent as if the child was one and the same.
 */
public class FilterImageView extends ImageView implements View.OnTouchListener {
	/** Tag for logging purposes. */
	private static final String TAG = "uk.co.syravex.uitoolkit.FilterImageView";
	/** Milliseconds delay from touch up to colour switch off. */
	private static final int SWITCH_OFF_DELAY_MS = 100;
	/** Stores the colour of the filter (defined as parseable String). */
	public static final String DARK_FILTER = "#6f000000";
	/** Stores the colour of the filter (defined as parseable String). */
	public static final String LIGHT_FILTER = "#9fFFFFFF";
	/** Handler to switch off the colour filter. */
	private Handler mHandler;
	/** Stores the rectangle to monitor for touches. */
	private Rect mRect;
	/** Controls if the view currently being touched. */
	private boolean mIsDown;
	/** Controls if touch is currently inside our bounds. */
	private boolean mInBound;
	/** Stores the current colour filter. */
	private int mSelectedColorFilter;
	/** Stores raw colour value of filter. */
	private int mFilterColorValue = -1;
	/**
	 * Stores the predefined colour filter enum.
	 */
	private int mFilterColor = -1;
	/** Store resource ID to the parent view. */
	private int mParentCtrlId;
	/** Store parent view. This is resolved from resource ID. */
	private View mParent;
	/** True if you want to click the parent of this. */
	private boolean mClickParent;

	/**
	 * Create a filter image view.
	 * 
	 * @param context
	 *            The Context which this view belongs to.
	 */
	public FilterImageView(Context context) {
		super(context);
		initCtrl();
	}

	/**
	 * Create a filter image view.
	 * 
	 * @param context
	 *            The Context which this view belongs to.
	 * @param attrs
	 *            A set of desired attributes.
	 */
	public FilterImageView(Context context, AttributeSet attrs) {
		// Only this constructor reads XML attributes. The others keep the -1 defaults, so they use
		// the dark filter.
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FilterImageView);
		try {
			mFilterColorValue = a.getColor(
					R.styleable.FilterImageView_filterColorValue, -1);
			// 0 selects DARK_FILTER and 1 selects LIGHT_FILTER. Any other value falls back to
			// filterColorValue.
			mFilterColor = a.getInteger(R.styleable.FilterImageView_filterColor, -1);
			mClickParent = a.getBoolean(
					R.styleable.FilterImageView_clickParentFilter, false);
			mParentCtrlId = a.getResourceId(
					R.styleable.FilterImageView_clickParentFilter, 0);
		} catch (Exception ex) {
		} finally {
			a.recycle();
		}
		initCtrl();
	}

	/**
	 * Create a filter image view.
	 * 
	 * @param context
	 *            The Context which this view belongs to.
	 * @param attrs
	 *            A set of desired attributes.
	 * @param defStyle
	 *            Defines the desired style.
	 */
	public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCtrl();
	}

	/**
	 * Re-resolves the touch target and re-attaches the listener on every layout pass.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// clickParentFilter takes precedence over a resource-ID lookup.
		if (mClickParent) {
			View v = (View) this.getParent();
			if (v != null && v instanceof View) {
				mParent = v;
				// Makes this view non-clickable so the click goes to the resolved parent.
				setClickable(false);
			}
		} else if (mParentCtrlId != 0) {
			View v = this.getRootView().findViewById(mParentCtrlId);
			if (v != null && v instanceof View) {
				mParent = v;
				setClickable(false);
			}
		}

		// With no parent resolved, the view listens to its own touches.
		if (mParent == null) {
			mParent = this;
		}

		// Hook ontouch event to the parent view.
		// We still listen for the ontouch event because we need to toggle the
		// filter off when user drags off us.
		if (mParent != null) {
			if (!mParent.isClickable()) {
				mParent.setClickable(true);
			}
			mParent.setOnTouchListener(this);
		}
	}

	/**
	 * Sets the filter colour.
	 * 
	 * @param color
	 *            Colour of filter
	 */
	public void setFilter(int color) {
		mSelectedColorFilter = color;
	}

	/**
	 * Perform any tasks to initialize the control.
	 */
	public void initCtrl() {
		// -1 is the "unset" sentinel, so a filterColorValue of opaque white (0xFFFFFFFF == -1)
		// cannot be chosen and gives the dark filter instead.
		switch (mFilterColor) {
		case 0:
			mSelectedColorFilter = Color.parseColor(DARK_FILTER);
			break;
		case 1:
			mSelectedColorFilter = Color.parseColor(LIGHT_FILTER);
			break;
		default:
			if (mFilterColorValue != -1) {
				mSelectedColorFilter = mFilterColorValue;
			} else {
				mSelectedColorFilter = Color.parseColor(DARK_FILTER);
			}
			break;
		}

		// new Handler() binds to the current thread's Looper, so the view must be created on a
		// looper thread such as the UI thread.
		mHandler = new Handler();
		// A view made in code has no drawable yet.
		if (getDrawable() != null) {
			getDrawable().clearColorFilter();
		}
	}

	/**
	 * Set a color filter on the image.
	 * 
	 * @param color
	 *            Colour of the filter.
	 */
	private void setImageColorFilter(int color) {
		// SRC_ATOP tints only the image's non-transparent pixels.
		if (getDrawable() != null) {
			getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		invalidate();
	}

	/**
	 * Clear the filter on the image.
	 */
	private void clearImageColorFilter() {
		if (getDrawable() != null) {
			getDrawable().clearColorFilter();
		}
		invalidate();
	}

	/**
	 * Take the view out of its selected state.
	 */
	private void setNormalState() {
		clearImageColorFilter();
	}

	/**
	 * Put the view in its selected state.
	 */
	private void setSelectedState() {
		setImageColorFilter(mSelectedColorFilter);
	}

	/**
	 * Triggered when the view is touched.
	 * 
	 * @param v
	 *            The view that was touched.
	 * @param event
	 *            Touch event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs for touches on mParent, which may be another view than this one.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mIsDown = true;
			mInBound = true;
			setSelectedState();

			// The bounds are captured at press time in the touched view's coordinates: the view's
			// own when it listens to itself, else its place in the parent. Later moves are tested
			// against them.
			mRect = v == this ? new Rect(0, 0, getWidth(), getHeight())
					: new Rect(getLeft(), getTop(), getRight(), getBottom());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsDown = false;
			// When releasing on the button, wait a little while before taking the
			// colour filter off.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setNormalState();
				}
			}, SWITCH_OFF_DELAY_MS);

			// If we are responsible for clicking the parent, do so now.
			if (mClickParent || mParentCtrlId != 0) {
				this.performClick();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			boolean inBound = mRect.contains((int) event.getX(),
					(int) event.getY());

			// Once dragged outside, mIsDown stays false, so moving back in does not restore the
			// filter.
			if (mIsDown && !inBound) {
				// We might just have been dragged out of our boundary,
				// so take the filter off to be consistent.
				mIsDown = false;

				setNormalState();
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// The touch was taken away (by a scrolling list, say): no click, and the filter goes off.
			mIsDown = false;
			setNormalState();
		}
		// Returning false lets the touched view run its own touch handling, including its click.
		return false;
	}
}
