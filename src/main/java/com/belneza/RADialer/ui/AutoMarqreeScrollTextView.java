/*
 * Shows a single line of text that scrolls right to left when it is wider than the view, and
 * centers it otherwise. The scroll is a Handler message that reposts itself and moves the left
 * padding a little on each tick. setText, size changes and detaching stop the scroll. The next
 * draw or size change then measures the text and view again and restarts it through startMarquee.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belneza.RADialer.RADialer;

public class AutoMarqreeScrollTextView extends TextView {
	private static final int MARQUEE_WHAT = 0;
	/**
	 * Ticks are 30 ms apart and each moves the text 2 pixels left, about 67 pixels per second.
	 */
	private static final long MARQUEE_INTERVAL = 30;
	private static final int LEFT_PADDING_VALUE = -2;

	Handler marqueeHandler;
	private int leftPadding = LEFT_PADDING_VALUE;
	private int textWidth = 0;
	private int viewWidth = 0;
	/**
	 * The negated text width: once the padding reaches it, the text has fully left the view on the
	 * left.
	 */
	private int revertTextWidth = 0;

	public AutoMarqreeScrollTextView(Context context) {
		super(context);
		initFont(context);
		init();
	}

	public AutoMarqreeScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFont(context);
		init();
	}

	public AutoMarqreeScrollTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initFont(context);
		init();
	}

	private void initFont(Context context) {
		RADialer.initFont(context, this);
	}

	public void init() {
		setSingleLine(true);
		marqueeHandler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				// Each tick applies the current padding, then moves it 2 further left. With
				// textWidth 300 and viewWidth 200 the padding runs -2, -4, ... -298, then wraps to
				// 200 so the text comes back in from the right edge.
				setPadding(leftPadding, 0, 0, 0);
				leftPadding += LEFT_PADDING_VALUE;

				if (leftPadding <= revertTextWidth) {
					leftPadding = viewWidth;
				}

				// The message reposts itself, so the loop lasts until stopMarquee removes it.
				marqueeHandler.sendEmptyMessageDelayed(MARQUEE_WHAT,
						MARQUEE_INTERVAL);

			}

		};

	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		stopMarquee();
		viewWidth = 0;
		super.setText(text, type);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A viewWidth of zero means nothing has been measured since the last setText or detach, so
		// the first draw after that measures and starts the marquee.
		if (viewWidth == 0) {
			caculateTextWidthAndViewWidth();
			startMarquee();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stopMarquee();
		caculateTextWidthAndViewWidth();
		startMarquee();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopMarquee();
		// Zero makes onDraw() re-measure and restart the marquee if the view is attached again.
		viewWidth = 0;
	}

	private void caculateTextWidthAndViewWidth() {
		textWidth = (int) getPaint().measureText(getText().toString());
		revertTextWidth = textWidth * -1;
		viewWidth = getWidth();
	}

	private void setCenterText() {
		// For a 200 pixel view and 120 pixel text this gives 40; text wider than the view is left
		// aligned at zero.
		int padding = (viewWidth - textWidth) / 2;
		if (padding < 0) {
			padding = 0;
		}
		setPadding(padding, 0, 0, 0);
	}

	public void stopMarquee() {
		// The null check lets stopMarquee run before init has created the handler.
		if (marqueeHandler != null) {
			marqueeHandler.removeMessages(MARQUEE_WHAT);
		}
	}

	public void startMarquee() {
		// Pending ticks are removed first so only one loop runs, and the padding restarts just
		// left of zero.
		leftPadding = LEFT_PADDING_VALUE;
		stopMarquee();

		// Scroll only when the text is wider than the view; otherwise center it.
		if ((viewWidth > 0) && (viewWidth < textWidth)) {
			marqueeHandler.sendEmptyMessageDelayed(MARQUEE_WHAT,
					MARQUEE_INTERVAL);
		} else {
			setCenterText();
		}
	}
}
