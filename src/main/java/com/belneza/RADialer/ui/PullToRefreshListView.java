package com.belneza.RADialer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belneza.RADialer.R;

/**
 * ListView with a header row (pull_to_refresh_header) that the user pulls down from the top of
 * the list. Released once it is fully shown, it stays open as "refreshing" and the
 * OnRefreshListener is called; the owner closes it with onRefreshComplete when its data is in.
 *
 * The header is list position 0 and is not enabled, so item positions of the adapter start at 1.
 * While closed it has no height.
 */
public class PullToRefreshListView extends ListView {

    /**
     * Called when the user releases the fully pulled header. The header stays in the refreshing
     * state until onRefreshComplete.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /** The header follows the finger at this fraction of the distance moved. */
    private static final float PULL_RESISTANCE = 0.5f;

    private OnRefreshListener mOnRefreshListener;
    private int mState = STATE_IDLE;

    private HeaderFrame mHeader;
    private View mHeaderContent;
    private ImageView mArrow;
    private ProgressBar mProgress;
    private TextView mText;

    private float mLastY;
    private float mPullHeight;
    /** True while the current gesture moves the header instead of the list. */
    private boolean mPulling;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mHeader = new HeaderFrame(context);
        mHeaderContent = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, mHeader, false);
        mHeader.addView(mHeaderContent);
        mArrow = (ImageView) mHeaderContent.findViewById(R.id.pull_to_refresh_image);
        mProgress = (ProgressBar) mHeaderContent.findViewById(R.id.pull_to_refresh_progress);
        mText = (TextView) mHeaderContent.findViewById(R.id.pull_to_refresh_text);
        // Added before any adapter, as older platforms require.
        addHeaderView(mHeader, null, false);
        setState(STATE_IDLE);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * Opens the header in the refreshing state without calling the listener, for a refresh the
     * owner started itself. The list is scrolled to the top so the header is seen.
     */
    public void prepareForRefresh() {
        setState(STATE_REFRESHING);
        mHeader.setVisibleHeight(getHeaderContentHeight());
        setSelection(0);
    }

    /**
     * Closes the header after a refresh. Harmless when no refresh is running.
     */
    public void onRefreshComplete() {
        mPulling = false;
        setState(STATE_IDLE);
        mHeader.setVisibleHeight(0);
    }

    private void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_REFRESHING:
                mArrow.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mText.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            case STATE_RELEASE:
                mArrow.setVisibility(View.VISIBLE);
                mArrow.setRotation(180f);
                mProgress.setVisibility(View.GONE);
                mText.setText(R.string.pull_to_refresh_release_label);
                break;
            default:
                mArrow.setVisibility(View.VISIBLE);
                mArrow.setRotation(0f);
                mProgress.setVisibility(View.GONE);
                mText.setText(R.string.pull_to_refresh_pull_label);
                break;
        }
    }

    private int getHeaderContentHeight() {
        if (mHeaderContent.getMeasuredHeight() == 0) {
            int width = (getWidth() > 0) ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            mHeaderContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mHeaderContent.getMeasuredHeight();
    }

    /**
     * True when the list shows its first row from the very top, so a downward move pulls the
     * header instead of scrolling.
     */
    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Handled here rather than in onTouchEvent, so that pulling also starts on rows whose
        // children take touches.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mPulling = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                float dy = y - mLastY;
                mLastY = y;
                if (mState == STATE_REFRESHING || mOnRefreshListener == null) {
                    break;
                }
                if (!mPulling) {
                    if (dy <= 0 || !isAtTop()) {
                        break;
                    }
                    // From here the gesture belongs to the header: the list and its rows get a
                    // cancel, so no click, long press or scroll comes of it.
                    mPulling = true;
                    mPullHeight = 0;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                mPullHeight = Math.max(0, mPullHeight + dy * PULL_RESISTANCE);
                int height = (int) mPullHeight;
                mHeader.setVisibleHeight(height);
                if (mPullHeight <= 0) {
                    // Pushed back up: the rest of the gesture scrolls the list again.
                    mPulling = false;
                    setState(STATE_IDLE);
                    MotionEvent down = MotionEvent.obtain(event);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.dispatchTouchEvent(down);
                    down.recycle();
                } else {
                    setState((height >= getHeaderContentHeight()) ? STATE_RELEASE : STATE_PULL);
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    if (mState == STATE_RELEASE && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setState(STATE_REFRESHING);
                        mHeader.setVisibleHeight(getHeaderContentHeight());
                        mOnRefreshListener.onRefresh();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                break;

            default:
                if (mPulling) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Holder of the header content that is only as tall as the part pulled into view. The content
     * keeps its own height and is aligned to the bottom, so it slides in from the top edge.
     */
    private static class HeaderFrame extends FrameLayout {

        private int mVisibleHeight = 0;

        HeaderFrame(Context context) {
            super(context);
        }

        void setVisibleHeight(int height) {
            if (height != mVisibleHeight) {
                mVisibleHeight = height;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(getMeasuredWidth(), mVisibleHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int height = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, height - child.getMeasuredHeight(), right - left, height);
            }
        }
    }
}
