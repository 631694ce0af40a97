package com.belneza.RADialer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.VideoManager;
import com.belneza.RADialer.ui.mainscreen.VideoScreen;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;

import java.util.Calendar;

/**
 * Thumbnail for displaying the local view
 */
public class ThumbnailView extends FrameLayout implements LmiDeviceManagerView.Callback {

	// Interval to differentiate the short click and long click event
	private static final int CLICK_INTERVAL = 400;
	/**
	 * Hold time in milliseconds before a press shows the hide button.
	 */
	private static final int LONG_CLICK_INTERVAL = 2000;
	// Interval for displaying the hiding thumbnail button
	private static final int HIDE_THUMBNAIL_DISPLAY_INTERVAL = 5000;

	/**
	 * Four position mode for view position setting
	 */
	public static final int POSITION_MODE_BOTTOM_RIGHT = 0;
	public static final int POSITION_MODE_BOTTOM_LEFT = 1;
	public static final int POSITION_MODE_TOP_LEFT = 2;
	public static final int POSITION_MODE_TOP_RIGHT = 3;
	/**
	 * Marks that no corner is chosen or pending.
	 */
	public static final int POSITION_MODE_UNKNOWN = -1;

	/**
	 * The variable for setting the display mode 
	 */
	public static final int DISPLAY_THUMBNAIL = 0;
	public static final int DISPLAY_HALFSCREEN = 1;
	private int mDisplayMode = DISPLAY_THUMBNAIL;

	// Message for handling the moving the view to the destination
	private final int MOVE_TO_CORNER_MSG = 1;
	// Message for handling the display of hiding thumbnail button when user long
	// click on the view
	private final int SHOW_HIDE_THUMBNAIL_BTN_MSG = 2;
	// Message for handling the hide of the hiding thumbnail button
	private final int HIDE_HIDE_THUMBNAIL_BTN_MSG = 3;

	// The distance moved in each animation step towards the target position
	private final float EACH_MOVING_DISTANCE = 80;
	
	// This value defined the minimum distance that the moving function will do nothing.
	private final float DO_NOTHING_DISTANCE = 30;

	// The time interval of moving to the destination
	private final int EACH_MOVING_DISTANCE_TIME = 20;

	// The destination for the thumbnail to move
	private int mRunToPosX = 0;
	/**
	 * The animation target is the top-left corner of the view in usable-screen coordinates.
	 */
	private int mRunToPosY = 0;
	private boolean isMovingCompleted = true;
	private boolean mIsHideThumbnail = false;
	private int mPositionMode = POSITION_MODE_UNKNOWN;
	private int mMovingNewPosMode = POSITION_MODE_UNKNOWN;

	// The pixel for the view width and height
	public int mPreviewWidth = 0;
	public int mPreviewHeight = 0;

	// The horizontal/vertical moving pixels for each animation step
	private int mX_deviation;
	/**
	 * Signed pixels moved per animation step, in screen axes.
	 */
	private int mY_deviation;

	// The pixel for the mobile screen's width and height
	private int mScreenWidth;
	private int mScreenHeight;

	// The status bar height
	private int mNotificationBarHeight;

	private VideoManager mVideoManager;
	private LmiDeviceManagerView mLmiView;

	// The containing view for holding the local video feed
	private FrameLayout mPreviewLayout;

	// The containing parent view
	private VideoScreen mVideoScreen;

	// The camera off icon
	private ImageView mCameraOffImgView;
	
	// The Hide Thumbnail icon
	private ImageView mHideThumbnailImgView; 

	private boolean mIsInit = false;

	private Context mContext;
	
	private long mTouchDownTime = -1;
	private int mPreTouchX;
	private int mPreTouchY;
	private int mTouchX;
	private int mTouchY;
	private boolean mDragMode = false;
	// The main UI handler for handling the animation
	@SuppressLint("HandlerLeak")
	private Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_HIDE_THUMBNAIL_BTN_MSG:
			{
				mHideThumbnailImgView.setVisibility(View.GONE);
				break;
			}
			case SHOW_HIDE_THUMBNAIL_BTN_MSG:
			{
		
				mHideThumbnailImgView.setVisibility(View.VISIBLE);
				// The hide button shown by a long press disappears again after 5000 ms unless it
				// is clicked.
				sendEmptyMessageDelayed(HIDE_HIDE_THUMBNAIL_BTN_MSG, HIDE_THUMBNAIL_DISPLAY_INTERVAL);
				break;
			}
			// The main handling of the animation of moving the view to the
			// position
			// If the target region is not approching, then it will run the
			// calculating function, otherwise, it will update to the final position
			case MOVE_TO_CORNER_MSG: {
				// Each step adds the signed deviation to the margins of the current anchor mode
				// and clamps them to the range 0 to screen minus preview. It then converts the
				// margins to top-left coordinates (X1, Y1) so they can be compared with
				// mRunToPosX/Y.
				LayoutParams lp = (LayoutParams) getLayoutParams();
				// This is checked before anything is applied. A touch-down or
				// setViewPositionByMode sets isMovingCompleted, which cancels a step that is
				// already queued.
				if (mDragMode || isMovingCompleted) return;
				switch (mPositionMode) {
				case POSITION_MODE_BOTTOM_RIGHT: {
					int X2 = mScreenWidth - mPreviewWidth;
					int Y2 = mScreenHeight - mPreviewHeight;

					// The view is anchored right, so moving right (positive x) shrinks the right
					// margin, hence the negation.
					int rightMaring = lp.rightMargin + mX_deviation * -1;
					if (rightMaring < 0) {
						rightMaring = 0;
					} else if (rightMaring > X2) {
						rightMaring = X2;
					}
					int bottomMargin = lp.bottomMargin + mY_deviation * -1;
					if (bottomMargin < 0) {
						bottomMargin = 0;
					} else if (bottomMargin > Y2) {
						bottomMargin = Y2;
					}
					int X1 = X2 - rightMaring;
					int Y1 = Y2 - bottomMargin;

					// The animation stops once the candidate position is within one step (80
					// pixels) of the target. That last position is not applied; the snap below
					// places the view exactly.
					if (getDistance(X1, mRunToPosX, Y1, mRunToPosY) > EACH_MOVING_DISTANCE) {
						lp.rightMargin = rightMaring;
						lp.bottomMargin = bottomMargin;
					} else {
						isMovingCompleted = true;
					}
					break;
				}
				case POSITION_MODE_BOTTOM_LEFT: {
					int Y2 = mScreenHeight - mPreviewHeight;
					int leftMargin = lp.leftMargin + mX_deviation;

					if (leftMargin < 0) {
						leftMargin = 0;
					} else if (leftMargin > mScreenWidth - mPreviewWidth) {
						leftMargin = mScreenWidth - mPreviewWidth;
					}
					int bottomMargin = lp.bottomMargin + mY_deviation * -1;
					if (bottomMargin < 0) {
						bottomMargin = 0;
					} else if (bottomMargin > Y2) {
						bottomMargin = Y2;
					}
					int X1 = leftMargin;
					int Y1 = Y2 - bottomMargin;
					if (getDistance(X1, mRunToPosX, Y1, mRunToPosY) > EACH_MOVING_DISTANCE) {
						lp.leftMargin = leftMargin;
						lp.bottomMargin = bottomMargin;
					} else {
						isMovingCompleted = true;
					}
					break;
				}
				case POSITION_MODE_TOP_LEFT: {
					int leftMargin = lp.leftMargin + mX_deviation;

					if (leftMargin < 0) {
						leftMargin = 0;
					} else if (leftMargin > mScreenWidth - mPreviewWidth) {
						leftMargin = mScreenWidth - mPreviewWidth;
					}
					int topMargin = lp.topMargin + mY_deviation;
					if (topMargin < 0) {
						topMargin = 0;
					} else if (topMargin > mScreenHeight - mPreviewHeight) {
						topMargin = mScreenHeight - mPreviewHeight;
					}
					int X1 = leftMargin;
					int Y1 = topMargin;
					if (getDistance(X1, mRunToPosX, Y1, mRunToPosY) > EACH_MOVING_DISTANCE) {
						lp.leftMargin = leftMargin;
						lp.topMargin = topMargin;
					} else {
						isMovingCompleted = true;
					}
					break;
				}
				case POSITION_MODE_TOP_RIGHT: {
					int X2 = mScreenWidth - mPreviewWidth;
					int rightMaring = lp.rightMargin + mX_deviation * -1;
					if (rightMaring < 0) {
						rightMaring = 0;
					} else if (rightMaring > X2) {
						rightMaring = X2;
					}
					int topMargin = lp.topMargin + mY_deviation;
					if (topMargin < 0) {
						topMargin = 0;
					} else if (topMargin > mScreenHeight - mPreviewHeight) {
						topMargin = mScreenHeight - mPreviewHeight;
					}
					int X1 = X2 - rightMaring;
					int Y1 = topMargin;
					if (getDistance(X1, mRunToPosX, Y1, mRunToPosY) > EACH_MOVING_DISTANCE) {
						lp.rightMargin = rightMaring;
						lp.topMargin = topMargin;
					} else {
						isMovingCompleted = true;
					}
					break;
				}
				default:
					break;
				}

				// Update the layout
				setLayoutParams(lp);

				// If completed the moving, then assign the destination position
				// to the mode, otherwise, recalling the calculation function
				if (isMovingCompleted) {
					// Snapping replaces the layout params with zero margins and the corner
					// gravity, so the remaining distance of under 80 pixels is covered in one
					// jump. The new mode is also saved as the preference.
					setViewPositionByMode(mMovingNewPosMode);
					mMovingNewPosMode = POSITION_MODE_UNKNOWN;
				} else {
					// A drag that started between two steps must not restart the animation.
					if (!mDragMode)
						mMainHandler.sendEmptyMessageDelayed(MOVE_TO_CORNER_MSG, EACH_MOVING_DISTANCE_TIME);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 */
	public ThumbnailView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param attrs
	 *            The attrs
	 */
	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param attrs
	 *            The attrs
	 * @param defStyle
	 *            The defined style
	 */
	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The initialization function
	 * 
	 * @param ctx
	 *            It is the context
	 */
	@SuppressLint("ResourceAsColor")
	private void init(Context ctx) {
		mContext = ctx;

		setBackgroundResource(R.color.bg_gray);
		mVideoManager = RegisterService.getService().getVideoManager();

		mLmiView = new LmiDeviceManagerView(ctx, this, false);

		// Add the LmiDeviceManagerView into the FrameLayout
		mPreviewLayout = new FrameLayout(ctx);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mPreviewLayout.setLayoutParams(lp);
		mPreviewLayout.setVisibility(View.INVISIBLE);

		// Add the camera off icon into the FrameLayout
		mCameraOffImgView = new ImageView(ctx);
		mCameraOffImgView.setLayoutParams(lp);
		mCameraOffImgView.setBackgroundResource(R.drawable.stopcamera_gray);
		mCameraOffImgView.setVisibility(View.INVISIBLE);
		
		//Add the Hide Thumbnail Button into the FrameLayout
		mHideThumbnailImgView = new ImageView(ctx);
		int btnWidth = (int) this.getResources().getDimension(
				R.dimen.in_coming_video_call_btn_width);
		int btnHeight = (int) this.getResources().getDimension(
				R.dimen.in_coming_video_call_btn_height);
		lp = new LayoutParams(btnWidth, btnHeight);
		mHideThumbnailImgView.setLayoutParams(lp);
		mHideThumbnailImgView.setBackgroundResource(R.drawable.navigation_cancel);
		mHideThumbnailImgView.setVisibility(View.GONE);		
		mHideThumbnailImgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set after the view is hidden and stays set until
				// displayThumbnail(true). The pending auto-hide message is removed because the
				// button is hidden here directly.
				ThumbnailView.this.setVisibility(View.INVISIBLE);
				mIsHideThumbnail = true; 
				mMainHandler.removeMessages(HIDE_HIDE_THUMBNAIL_BTN_MSG);
				mHideThumbnailImgView.setVisibility(View.GONE);	
				mVideoScreen.displayDisplayThumbnailLayout(true);
			}
			
		});
		
		// The views are added in this order so that the hide button is drawn above the preview,
		// and the preview above the camera-off icon.
		addView(mCameraOffImgView);
		addView(mPreviewLayout);
		addView(mHideThumbnailImgView);
	}

	/**
	 * Shows or hides the local video view
	 * 
	 * @param isGoingBack
	 *            If true the local video view becomes visible
	 */
	public void onVisible(boolean isGoingBack) {
		mLmiView.setVisibility(isGoingBack == true ? View.VISIBLE : View.INVISIBLE);
	}

	public void onPause() {

	}

	public void onResume() {
		// The render view is re-added on every resume. Adding it puts it on top, so both icons
		// have to be raised again.
		mPreviewLayout.removeAllViews();
		mPreviewLayout.addView(mLmiView);
		mCameraOffImgView.bringToFront();
		mHideThumbnailImgView.bringToFront();
	}

	/**
	 * The function for registering the parent view in case the thumbnail can
	 * bring the parent view
	 * 
	 * @param videoScreen
	 *            The parent view
	 */
	public void setVideoScreen(VideoScreen videoScreen) {
		mVideoScreen = videoScreen;
	}

	/**
	 * Keeps the thumbnail view invisible while it has been hidden by the
	 * hiding button
	 * 
	 * @param changedView
	 *            The view whose visibility changed
	 * @param visibility
	 *            The new visibility
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// While the view is hidden by its own button, any visibility change is forced back to
		// INVISIBLE. displayThumbnail(true) clears the flag first so that it can show the view
		// again.
		super.onVisibilityChanged(changedView, visibility);
		if (mIsHideThumbnail)
			this.setVisibility(View.INVISIBLE);
	}

	/**
	 * The function checks the initialization of thumbnail size
	 * 
	 * @return it returns true if it has been initialized, otherwise it return
	 *         false
	 */
	public boolean isThumbnailSizeInit() {
		return mIsInit;
	}

	/**
	 * The function for setting the initialization that the thumbnail size has
	 * been changed.
	 * 
	 * @param value
	 *            It is the boolean value set to the flag
	 */
	public void setInitThumnbnailSize(boolean value) {
		mIsInit = value;
	}

	/**
	 * The function initialize the thumbnail size
	 */
	public void initThumnbnailSize() {
		caculateScreenMetrics();
		// The size is a fraction of the usable screen. For example, a 1080x1920 display with a
		// 75-pixel status bar gives 1845 usable rows, so the thumbnail is 360x461.
		mPreviewWidth = mScreenWidth / 3;
		mPreviewHeight = mScreenHeight / 4;
		LayoutParams lp = (LayoutParams) this.getLayoutParams();
		lp.width = mPreviewWidth;
		lp.height = mPreviewHeight;
		setLayoutParams(lp);
		mIsInit = true;

	}

	/**
	 * The function displays a pause camera icon in the used camera
	 */
	public void displayPauseCameraIcon(int cameraID) {
		// Camera ID 0 shows the camera-off icon in place of the live preview.
		if (cameraID==0) {
			mPreviewLayout.setVisibility(View.INVISIBLE);
			mCameraOffImgView.setVisibility(View.VISIBLE);
		} else {
			mPreviewLayout.setVisibility(View.VISIBLE);
			mCameraOffImgView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The function set the notification bar height
	 */
	private void caculateNotificationBarHeight() {
		mNotificationBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist, and then the bar height stays
		// 0.
		if (resourceId > 0) {
			mNotificationBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
	}

	/**
	 * The function caculates the mobile screen metrics of the current mobile
	 * device
	 */
	private void caculateScreenMetrics() {
		caculateNotificationBarHeight();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The final minus status bar height will be equal to the usable screen
		// size; The coordinate will not start from negative value.
		mScreenWidth = displaymetrics.widthPixels;
		// The height excludes the status bar, so margins and corner targets are measured in the
		// area below it.
		mScreenHeight = displaymetrics.heightPixels - mNotificationBarHeight;

	}

	private long getCurrentTimeInMillis()
	{
		Calendar rightNow = Calendar.getInstance();
		return rightNow.getTimeInMillis();
	}
	
	/**
	 * The override function for collecting the touching event and dispatch the
	 * appropriate job for each action point.
	 * 
	 * @param ev
	 *            Motion event
	 * @return If the function is handled, return true; If it is not handled,
	 *         return false
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		mTouchX = (int) ev.getRawX();
		mTouchY = (int) ev.getRawY();
		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			
			// This reads the drag flag left by the previous gesture, because it is reassigned
			// below. After a normal release it is false, so the long-press timer (2000 ms) is
			// armed.
			if (!mDragMode) {
				mMainHandler.removeMessages(SHOW_HIDE_THUMBNAIL_BTN_MSG);             
				mMainHandler.sendEmptyMessageDelayed(SHOW_HIDE_THUMBNAIL_BTN_MSG,
						LONG_CLICK_INTERVAL);
			}

			mPreTouchX = mTouchX;
			mPreTouchY = mTouchY;
			mTouchDownTime = getCurrentTimeInMillis();
	
			// Only the thumbnail can be dragged; in half-screen mode touches only produce taps.
			if (mDisplayMode==DISPLAY_HALFSCREEN) {
				mDragMode = false;
			} else {
				mDragMode = true;
			}
			
			// Touching the view stops any corner animation that is in progress.
			isMovingCompleted = true;
			mMovingNewPosMode = POSITION_MODE_UNKNOWN;
			mMainHandler.removeMessages(MOVE_TO_CORNER_MSG);
	

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			
			// Moves within 30 pixels of the last applied point are ignored. mPreTouchX/Y are not
			// updated here, so small moves add up until they pass the threshold.
			if (mDisplayMode==DISPLAY_HALFSCREEN || getDistance(mTouchX, mPreTouchX, mTouchY, mPreTouchY) <= DO_NOTHING_DISTANCE) {
				isMovingCompleted = true;
			} else {
				mTouchDownTime = -1;// If it detects moving, it mean the click event should be disabled.
				// A real drag cancels the pending long press, so the hide button is not shown.
				mMainHandler.removeMessages(SHOW_HIDE_THUMBNAIL_BTN_MSG);     
				drag();
			}
			break;
		}
		// This covers ACTION_UP, ACTION_CANCEL and every other action. Drag mode has to be cleared
		// before drop(), because drop() only runs when mDragMode is false.
		default: {
			mMainHandler.removeMessages(SHOW_HIDE_THUMBNAIL_BTN_MSG);
			mDragMode = false;
			// mTouchDownTime is still set only if no move beyond DO_NOTHING_DISTANCE happened. A
			// release within CLICK_INTERVAL (400 ms) counts as a tap.
			if (mTouchDownTime>-1) {
				long currentTime = getCurrentTimeInMillis();
				long time = currentTime-mTouchDownTime;
				mTouchDownTime = -1;
				if (time < CLICK_INTERVAL) {
					if (mDisplayMode==DISPLAY_THUMBNAIL) {
						
						displayScreen(DISPLAY_HALFSCREEN);
						
					} else if (mDisplayMode==DISPLAY_HALFSCREEN) {
						displayScreen(DISPLAY_THUMBNAIL);
					}
					// A tap toggles the display mode and skips the drop, so the view is not
					// animated to a corner as well.
					break;
				}
			}
			if (mDisplayMode==DISPLAY_THUMBNAIL)
				drop();
			break;
		}
		}

		return true;
	}

	/**
	 * The function checks the mode from saved preference and set it into the
	 * current view
	 */
	public void validatePositionMode() {
		mPositionMode = RegisterService.getService().getUIEngine().getThumbnailPosition();
		setViewPositionByMode(mPositionMode);
	}

	/**
	 * The setting function for view position according to the position mode
	 * 
	 * @param mode
	 *            The position mode includes the bottom right(0), bottom left(1),
	 *            top left(2) and top right(3)
	 */
	public void setViewPositionByMode(int mode) {

		// POSITION_MODE_UNKNOWN is the "no pending target" value, so it must never be applied or
		// saved.
		if (mode == POSITION_MODE_UNKNOWN)
			return;

		mPositionMode = mode;

		// New params start with zero margins, so the view sits flush in the corner given by the
		// gravity. A mode outside the four corners leaves gravity unset.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mPreviewWidth, mPreviewHeight);
		switch (mPositionMode) {
		case POSITION_MODE_BOTTOM_LEFT:
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case POSITION_MODE_BOTTOM_RIGHT:
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case POSITION_MODE_TOP_LEFT:
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case POSITION_MODE_TOP_RIGHT:
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		}
		// Marking the move complete stops any queued animation step from moving the view off the
		// corner.
		isMovingCompleted = true;
		RegisterService.getService().getUIEngine().setThumbnailPosition(mPositionMode);
		setLayoutParams(lp);
	}

	/**
	 * The function for letting the thumbnail view can be dragged to the
	 * different existed positions
	 */
	private void drag() {
		if (mDragMode) {
			// Clearing the flag lets the next drop() animation run. While mDragMode is set, queued
			// steps return early.
			isMovingCompleted = false;
			int leftMargin = 0;
			int topMargin = 0;
			int rightMaring = 0;
			int bottomMargin = 0;
			LayoutParams lp = (LayoutParams) this.getLayoutParams();
			// The finger movement since the last applied point is mapped onto the margins of the
			// current anchor. Right and bottom margins move opposite to the finger, and each
			// margin is clamped so the view stays on screen.
			int X_deviation = mTouchX - mPreTouchX;
			int Y_deviation = mTouchY - mPreTouchY;

			switch (mPositionMode) {
			case POSITION_MODE_BOTTOM_LEFT:

				leftMargin = lp.leftMargin + X_deviation;
				if (leftMargin < 0) {
					leftMargin = 0;
				} else if (leftMargin > mScreenWidth - mPreviewWidth) {
					leftMargin = mScreenWidth - mPreviewWidth;
				}

				bottomMargin = lp.bottomMargin + Y_deviation * -1;

				if (bottomMargin < 0) {
					bottomMargin = 0;
				} else if (bottomMargin > mScreenHeight - mPreviewHeight) {
					bottomMargin = mScreenHeight - mPreviewHeight;
				}

				lp.leftMargin = leftMargin;
				lp.bottomMargin = bottomMargin;

				break;
			case POSITION_MODE_BOTTOM_RIGHT:
				rightMaring = lp.rightMargin + X_deviation * -1;

				if (rightMaring < 0) {
					rightMaring = 0;
				} else if (rightMaring > (mScreenWidth - mPreviewWidth)) {
					rightMaring = mScreenWidth - mPreviewWidth;
				}

				bottomMargin = lp.bottomMargin + Y_deviation * -1;

				if (bottomMargin < 0) {
					bottomMargin = 0;
				} else if (bottomMargin > mScreenHeight - mPreviewHeight) {
					bottomMargin = mScreenHeight - mPreviewHeight;
				}

				lp.rightMargin = rightMaring;
				lp.bottomMargin = bottomMargin;

				break;
			case POSITION_MODE_TOP_LEFT:
				leftMargin = lp.leftMargin + X_deviation;

				if (leftMargin < 0) {
					leftMargin = 0;
				} else if (leftMargin > mScreenWidth - mPreviewWidth) {
					leftMargin = mScreenWidth - mPreviewWidth;
				}
				topMargin = lp.topMargin + Y_deviation;

				if (topMargin < 0) {
					topMargin = 0;
				} else if (topMargin > mScreenHeight - mPreviewHeight) {
					topMargin = mScreenHeight - mPreviewHeight;
				}

				lp.leftMargin = leftMargin;
				lp.topMargin = topMargin;

				break;
			case POSITION_MODE_TOP_RIGHT:

				rightMaring = lp.rightMargin + X_deviation * -1;

				if (rightMaring < 0) {
					rightMaring = 0;
				} else if (rightMaring > (mScreenWidth - mPreviewWidth)) {
					rightMaring = mScreenWidth - mPreviewWidth;
				}
				topMargin = lp.topMargin + Y_deviation;

				if (topMargin < 0) {
					topMargin = 0;
				} else if (topMargin > mScreenHeight - mPreviewHeight) {
					topMargin = mScreenHeight - mPreviewHeight;
				}

				lp.rightMargin = rightMaring;
				lp.topMargin = topMargin;

				break;
			}
			// The reference point only advances after a move is applied, which keeps the drag from
			// drifting.
			mPreTouchX = mTouchX;
			mPreTouchY = mTouchY;
			setLayoutParams(lp);
		}
	}

	/**
	 * The drop function for locate the thumbnail view to the closest corner in
	 * the screen
	 */
	private void drop() {
		if (!mDragMode)
		{
			isMovingCompleted = false;
			int posX = 0, posY = 0;
			LayoutParams lp = (LayoutParams) this.getLayoutParams();
			switch (mPositionMode) {
			case POSITION_MODE_BOTTOM_LEFT:
				// The view's center is computed in usable-screen coordinates from the margins of
				// the current anchor. Which quadrant that center falls in decides the target
				// corner.
				posX = lp.leftMargin + mPreviewWidth / 2;
				posY = mScreenHeight - lp.bottomMargin - mPreviewHeight / 2;
				break;
			case POSITION_MODE_BOTTOM_RIGHT:
				posX = mScreenWidth - lp.rightMargin - mPreviewWidth / 2;
				posY = mScreenHeight - lp.bottomMargin - mPreviewHeight / 2;
				break;
			case POSITION_MODE_TOP_LEFT:
				posX = lp.leftMargin + mPreviewWidth / 2;
				posY = lp.topMargin + mPreviewHeight / 2;
				break;
			case POSITION_MODE_TOP_RIGHT:
				posX = mScreenWidth - lp.rightMargin - mPreviewWidth / 2;
				posY = lp.topMargin + mPreviewHeight / 2;
				break;
			}
			int newPositionMode = getPosisionMode(posX, posY);
			int fromX = 0;
			int fromY = 0;
			int toX = 0;
			int toY = 0;
			switch (newPositionMode) {
			case POSITION_MODE_BOTTOM_LEFT:
				mRunToPosX = 0;
				mRunToPosY = mScreenHeight - mPreviewHeight;
				break;
			case POSITION_MODE_BOTTOM_RIGHT:
				mRunToPosX = mScreenWidth - mPreviewWidth;
				mRunToPosY = mScreenHeight - mPreviewHeight;
				break;
			case POSITION_MODE_TOP_LEFT:
				mRunToPosX = 0;
				mRunToPosY = 0;
				break;
			case POSITION_MODE_TOP_RIGHT:
				mRunToPosX = mScreenWidth - mPreviewWidth;
				mRunToPosY = 0;
				break;
			}

			// fromX/fromY is the current top-left corner, and mRunToPosX/Y is the target top-left
			// corner for the chosen quadrant.
			fromX = posX - mPreviewWidth / 2;
			fromY = posY - mPreviewHeight / 2;
			toX = mRunToPosX - fromX;
			toY = mRunToPosY - fromY;

			// toX and toY are offsets relative to the current position
			runToCornerAnimation(0, toX, 0, toY, newPositionMode);
		}
	}
	
	/**
	 * The core animation calculation part for doing the calculation to smoothly
	 * move the thumbnail view from the original position to the target position
	 * 
	 * @param fromX
	 *            It is the original position X point
	 * @param toX
	 *            It is the destination position X point
	 * @param fromY
	 *            It is the original position Y point
	 * @param toY
	 *            It is the destination position Y point
	 * @param newPositionMode
	 *            It is the destination mode
	 */
	private void runToCornerAnimation(int fromX, int toX, int fromY, int toY, int newPositionMode) {
		// drop() always passes 0 for fromX and fromY, so toX and toY are offsets from the current
		// top-left corner. With no horizontal offset, the whole step goes to the vertical axis.
		if (fromX==toX) {
			mX_deviation = 0;
			mY_deviation = (int) (toY < fromY ? -EACH_MOVING_DISTANCE : EACH_MOVING_DISTANCE);
		} else if (fromY==toY) {
			mX_deviation = (int) (toX < fromX ? -EACH_MOVING_DISTANCE : EACH_MOVING_DISTANCE);
			mY_deviation = 0;
		} else {
			float deltaX = toX - fromX;
			float deltaY = toY - fromY;
			float squared_distance = (float) EACH_MOVING_DISTANCE * (float) EACH_MOVING_DISTANCE;
			// The step is an 80-pixel vector along (deltaX, deltaY). For example deltaX 300 and
			// deltaY 400 give a ratio of 0.75, so mY_deviation = sqrt(6400 / 1.5625) = 64 and
			// mX_deviation = sqrt(6400 - 4096) = 48. deltaY cannot be zero here because the
			// equal-Y case is handled above.
			float temp = (float) deltaX / (float) deltaY;
			float squared_delta = temp * temp;
			mY_deviation = (int) Math.sqrt(squared_distance / (1f + squared_delta));
			mX_deviation = (int) Math.sqrt(squared_distance - mY_deviation * mY_deviation);
			// The square roots only give magnitudes, so the signs of the deltas are copied back
			// here. Both deviations are in screen axes: positive x is rightwards and positive y is
			// downwards.
			if (mX_deviation > 0 && deltaX < 0f)
				mX_deviation *= -1;
			if (mY_deviation > 0 && deltaY < 0f)
				mY_deviation *= -1;
		}
		mMovingNewPosMode = newPositionMode;
		mMainHandler.sendEmptyMessageDelayed(MOVE_TO_CORNER_MSG, EACH_MOVING_DISTANCE_TIME);
	}

	public int getDisplayMode() {
		return mDisplayMode;
	}
	/**
	 * Switches between the thumbnail and the half screen display of the local
	 * view
	 * 
	 * @param mode
	 *            DISPLAY_THUMBNAIL or DISPLAY_HALFSCREEN
	 */
	public void displayScreen(int mode) {
		mDisplayMode = mode;
		switch (mDisplayMode) {
		case DISPLAY_THUMBNAIL:
		{
			mVideoScreen.displayRemoteView(true);
			initThumnbnailSize();
			setViewPositionByMode(mPositionMode);
			break;
		}
		case DISPLAY_HALFSCREEN:
		{
			mVideoScreen.displayRemoteView(false);
			LayoutParams lp = (LayoutParams) this.getLayoutParams();
			// This uses the screen size from the last initThumnbnailSize call, so that call must
			// have happened before half-screen mode is entered.
			mPreviewWidth = mScreenWidth;
			mPreviewHeight = mScreenHeight / 2;
			lp.width = mPreviewWidth;
			lp.height = mPreviewHeight;
			// Only the gravity is replaced; any margins left over from dragging stay in the
			// params.
			lp.gravity = Gravity.BOTTOM;
			
			// Update the layout
			setLayoutParams(lp);
			break;
		}	
		}
	}

	/**
	 * The function will switch on and switch off the thumbnail view
	 * 
	 * @param displayThumbnail
	 *            If true the thumbnail view is shown, otherwise it is made
	 *            invisible
	 */
	public void displayThumbnail(boolean displayThumbnail) {
		// The flag must be cleared before setVisibility, or onVisibilityChanged would hide the
		// view again.
		if (displayThumbnail)
			mIsHideThumbnail = false;
		this.setVisibility((displayThumbnail == true) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * You can use the function to get two points' distance
	 * 
	 * @param posX1
	 *            The first x1 point
	 * @param posX2
	 *            The first x2 point
	 * @param posY1
	 *            The second y1 point
	 * @param posY2
	 *            The second y2 point
	 * @return It is the points' distance
	 */
	private float getDistance(int posX1, int posX2, int posY1, int posY2) {
		int deltaX = posX2 - posX1;
		int deltaY = posY2 - posY1;
		// The operands are cast to float before multiplying, so large deltas cannot overflow int.
		return (float) Math.sqrt((float) deltaX * deltaX + (float) deltaY * deltaY);
	}

	/**
	 * You can use the function to get the position mode through current
	 * position X and Y points
	 * 
	 * @param posX
	 *            The current position X point
	 * @param posY
	 *            The current position Y point
	 * @return The position mode value
	 */
	private int getPosisionMode(int posX, int posY) {
		// A center lying exactly on a midline counts as right or bottom. For example, on a
		// 1080-pixel-wide screen the center 540 maps to a right-hand mode.
		int centerX = mScreenWidth / 2;
		int centerY = mScreenHeight / 2;
		return (posX < centerX) ? ((posY < centerY) ? POSITION_MODE_TOP_LEFT : POSITION_MODE_BOTTOM_LEFT)
				: ((posY < centerY) ? POSITION_MODE_TOP_RIGHT : POSITION_MODE_BOTTOM_RIGHT);
	}

	@Override
	public void LmiDeviceManagerViewRender() {
		// Default use camera 1
		mVideoManager.render(1);
	}

	@Override
	public void LmiDeviceManagerViewResize(int width, int height) {
		// Default use camera 1
		mVideoManager.resize(width, height, 1);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease() {
		// Default use camera 1
		mVideoManager.renderRelease(1);
	}

	@Override
	public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {

	}

	@Override
	public void LmiDeviceManagerViewOnCLick() {

	}
}
