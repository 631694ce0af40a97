package com.belneza.RADialer.ui.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds two views: the content above and the menu behind it, on the left. Opening the menu slides
 * the content to the right until only the behind offset of it is still visible; the menu then
 * fills the rest of the width. The content can also be dragged, as the touch mode allows, and a
 * tap on the visible part of the content closes the menu.
 */
public class SlidingMenu extends ViewGroup
{
  /** Dragging starts only near the left edge of the content. */
  public static final int TOUCHMODE_MARGIN = 0;
  /** Dragging starts anywhere on the content. */
  public static final int TOUCHMODE_FULLSCREEN = 1;
  /** The content cannot be dragged to open the menu. */
  public static final int TOUCHMODE_NONE = 2;

  private static final int ANIMATION_DURATION = 250;
  private static final int TOUCH_MARGIN_DP = 48;

  /** Called as soon as the menu is made to open. */
  public interface OnOpenListener
  {
    public abstract void onOpen();
  }

  /** Called as soon as the menu is made to close. */
  public interface OnCloseListener
  {
    public abstract void onClose();
  }

  /** Called when the menu has finished opening. */
  public interface OnOpenedListener
  {
    public abstract void onOpened();
  }

  /** Called when the menu has finished closing. */
  public interface OnClosedListener
  {
    public abstract void onClosed();
  }

  private final FrameLayout mBehindFrame;
  private final FrameLayout mAboveFrame;
  private final Scroller mScroller;
  private final Paint mFadePaint = new Paint();
  private final int mTouchSlop;
  private final int mMinFlingVelocity;
  private final int mTouchMargin;

  private Drawable mShadowDrawable;
  private int mShadowWidth;
  private int mBehindOffset;
  private float mBehindScrollScale;
  private float mFadeDegree;
  private int mTouchModeAbove = TOUCHMODE_MARGIN;

  // How far the content is moved to the right, from 0 (closed) to getBehindWidth() (open).
  private int mOpenWidth;
  private boolean mMenuShowing;
  private boolean mSettledShowing;

  private OnOpenListener mOpenListener;
  private OnCloseListener mCloseListener;
  private OnOpenedListener mOpenedListener;
  private OnClosedListener mClosedListener;

  private VelocityTracker mVelocityTracker;
  private boolean mTouchAccepted;
  private boolean mDragging;
  private boolean mDownOnContent;
  private float mDownX;
  private float mDownY;
  private float mDragStartX;
  private int mDragStartOpenWidth;

  private final Runnable mAnimationStep = new Runnable()
  {
    public void run()
    {
      if (mScroller.computeScrollOffset())
        setOpenWidth(mScroller.getCurrX());
      if (mScroller.isFinished())
        finishMove();
      else
        scheduleAnimationStep();
    }
  };

  public SlidingMenu(Context context)
  {
    this(context, null);
  }

  public SlidingMenu(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.mBehindFrame = new FrameLayout(context);
    this.mAboveFrame = new FrameLayout(context);
    // The menu is added first so the content is drawn over it and gets touches first.
    addView(this.mBehindFrame);
    addView(this.mAboveFrame);
    this.mScroller = new Scroller(context);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    this.mTouchSlop = configuration.getScaledTouchSlop();
    this.mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    this.mTouchMargin = (int)(TOUCH_MARGIN_DP * context.getResources().getDisplayMetrics().density + 0.5F);
    this.mBehindFrame.setVisibility(View.INVISIBLE);
  }

  public void setContent(View view)
  {
    this.mAboveFrame.removeAllViews();
    if (view != null)
      this.mAboveFrame.addView(view);
  }

  public View getContent()
  {
    return this.mAboveFrame.getChildCount() > 0 ? this.mAboveFrame.getChildAt(0) : null;
  }

  public void setMenu(View view)
  {
    this.mBehindFrame.removeAllViews();
    if (view != null)
      this.mBehindFrame.addView(view);
  }

  public View getMenu()
  {
    return this.mBehindFrame.getChildCount() > 0 ? this.mBehindFrame.getChildAt(0) : null;
  }

  public void setShadowDrawable(int resId)
  {
    this.mShadowDrawable = getContext().getResources().getDrawable(resId);
    invalidate();
  }

  public void setShadowWidth(int pixels)
  {
    this.mShadowWidth = pixels;
    invalidate();
  }

  /**
   * How much the menu moves while the content slides: 0 keeps it still, 1 moves it as far as the
   * content. Values outside 0..1 are clamped.
   */
  public void setBehindScrollScale(float scale)
  {
    this.mBehindScrollScale = Math.max(0.0F, Math.min(1.0F, scale));
    setOpenWidth(this.mOpenWidth);
  }

  /**
   * The width of the content still visible when the menu is open, from a dimension resource.
   */
  public void setBehindOffsetRes(int resId)
  {
    this.mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
    requestLayout();
  }

  /**
   * How dark the menu is while it is covered: 0 never darkens it, 1 makes it black when closed.
   * Values outside 0..1 are clamped.
   */
  public void setFadeDegree(float degree)
  {
    this.mFadeDegree = Math.max(0.0F, Math.min(1.0F, degree));
    invalidate();
  }

  public void setTouchModeAbove(int mode)
  {
    if ((mode != TOUCHMODE_MARGIN) && (mode != TOUCHMODE_FULLSCREEN) && (mode != TOUCHMODE_NONE))
      throw new IllegalArgumentException("Unknown touch mode: " + mode);
    this.mTouchModeAbove = mode;
  }

  public int getTouchModeAbove()
  {
    return this.mTouchModeAbove;
  }

  public void setOnOpenListener(OnOpenListener listener)
  {
    this.mOpenListener = listener;
  }

  public void setOnCloseListener(OnCloseListener listener)
  {
    this.mCloseListener = listener;
  }

  public void setOnOpenedListener(OnOpenedListener listener)
  {
    this.mOpenedListener = listener;
  }

  public void setOnClosedListener(OnClosedListener listener)
  {
    this.mClosedListener = listener;
  }

  /**
   * True from the moment the menu is made to open until it is made to close, animation included.
   */
  public boolean isMenuShowing()
  {
    return this.mMenuShowing;
  }

  public void showMenu()
  {
    moveTo(true, true);
  }

  public void showContent()
  {
    showContent(true);
  }

  public void showContent(boolean animate)
  {
    moveTo(false, animate);
  }

  public void toggle()
  {
    moveTo(!this.mMenuShowing, true);
  }

  private int getBehindWidth()
  {
    return Math.max(0, getWidth() - this.mBehindOffset);
  }

  /**
   * The open listener is called on a change to showing, the close listener on a change to not
   * showing; the opened/closed listeners follow once the content has reached its place.
   */
  private void moveTo(boolean showMenu, boolean animate)
  {
    boolean changed = showMenu != this.mMenuShowing;
    this.mMenuShowing = showMenu;
    if (changed)
    {
      if ((showMenu) && (this.mOpenListener != null))
        this.mOpenListener.onOpen();
      else if ((!showMenu) && (this.mCloseListener != null))
        this.mCloseListener.onClose();
    }
    removeCallbacks(this.mAnimationStep);
    this.mScroller.abortAnimation();
    int target = showMenu ? getBehindWidth() : 0;
    int distance = target - this.mOpenWidth;
    if ((!animate) || (distance == 0) || (getWidth() == 0))
    {
      setOpenWidth(target);
      finishMove();
      return;
    }
    int duration = Math.max(1, ANIMATION_DURATION * Math.abs(distance) / Math.max(1, getBehindWidth()));
    this.mScroller.startScroll(this.mOpenWidth, 0, distance, 0, duration);
    scheduleAnimationStep();
  }

  private void scheduleAnimationStep()
  {
    if (Build.VERSION.SDK_INT >= 16)
      postOnAnimation(this.mAnimationStep);
    else
      postDelayed(this.mAnimationStep, 16L);
  }

  private void finishMove()
  {
    if (this.mSettledShowing == this.mMenuShowing)
      return;
    this.mSettledShowing = this.mMenuShowing;
    if ((this.mMenuShowing) && (this.mOpenedListener != null))
      this.mOpenedListener.onOpened();
    else if ((!this.mMenuShowing) && (this.mClosedListener != null))
      this.mClosedListener.onClosed();
  }

  private boolean isAnimating()
  {
    return !this.mScroller.isFinished();
  }

  /**
   * Puts the content openWidth pixels to the right and the menu behind it at its scaled place.
   */
  private void setOpenWidth(int openWidth)
  {
    int behindWidth = getBehindWidth();
    this.mOpenWidth = Math.max(0, Math.min(behindWidth, openWidth));
    this.mAboveFrame.setTranslationX(this.mOpenWidth);
    this.mBehindFrame.setTranslationX(-(behindWidth - this.mOpenWidth) * this.mBehindScrollScale);
    this.mBehindFrame.setVisibility(this.mOpenWidth > 0 ? View.VISIBLE : View.INVISIBLE);
    invalidate();
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = getDefaultSize(0, widthMeasureSpec);
    int height = getDefaultSize(0, heightMeasureSpec);
    setMeasuredDimension(width, height);
    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    this.mAboveFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    this.mBehindFrame.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - this.mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
  }

  /**
   * A new size (e.g. after rotation) puts a settled content at the open or closed place again.
   */
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int width = r - l;
    int height = b - t;
    this.mAboveFrame.layout(0, 0, width, height);
    this.mBehindFrame.layout(0, 0, Math.max(0, width - this.mBehindOffset), height);
    if ((isAnimating()) || (this.mDragging))
      setOpenWidth(this.mOpenWidth);
    else
      setOpenWidth(this.mMenuShowing ? getBehindWidth() : 0);
  }

  protected void onDetachedFromWindow()
  {
    if (isAnimating())
    {
      removeCallbacks(this.mAnimationStep);
      this.mScroller.abortAnimation();
      setOpenWidth(this.mMenuShowing ? getBehindWidth() : 0);
      finishMove();
    }
    super.onDetachedFromWindow();
  }

  /**
   * Only the part of the menu left of the content is drawn.
   */
  protected boolean drawChild(Canvas canvas, View child, long drawingTime)
  {
    if (child != this.mBehindFrame)
      return super.drawChild(canvas, child, drawingTime);
    int saveCount = canvas.save();
    canvas.clipRect(0, 0, this.mOpenWidth, getHeight());
    boolean result = super.drawChild(canvas, child, drawingTime);
    canvas.restoreToCount(saveCount);
    return result;
  }

  /**
   * Darkens the visible menu, less as it opens, and draws the shadow along the content's left
   * edge.
   */
  protected void dispatchDraw(Canvas canvas)
  {
    super.dispatchDraw(canvas);
    if (this.mOpenWidth <= 0)
      return;
    if (this.mFadeDegree > 0.0F)
    {
      float closedPart = 1.0F - this.mOpenWidth / (float)Math.max(1, getBehindWidth());
      this.mFadePaint.setColor(Color.argb((int)(255.0F * this.mFadeDegree * closedPart), 0, 0, 0));
      canvas.drawRect(0, 0, this.mOpenWidth, getHeight(), this.mFadePaint);
    }
    if ((this.mShadowDrawable != null) && (this.mShadowWidth > 0))
    {
      this.mShadowDrawable.setBounds(this.mOpenWidth - this.mShadowWidth, 0, this.mOpenWidth, getHeight());
      this.mShadowDrawable.draw(canvas);
    }
  }

  /**
   * With the menu showing, a touch on the content is always taken here (the content must not
   * react); otherwise the touch mode decides whether the touch may start a drag.
   */
  private void beginGesture(MotionEvent event)
  {
    this.mDownX = event.getX();
    this.mDownY = event.getY();
    this.mDragging = false;
    if (isAnimating())
    {
      removeCallbacks(this.mAnimationStep);
      this.mScroller.abortAnimation();
    }
    if ((this.mMenuShowing) || (this.mOpenWidth > 0))
      this.mDownOnContent = this.mDownX >= this.mOpenWidth;
    else
      this.mDownOnContent = false;
    if (this.mDownOnContent)
      this.mTouchAccepted = true;
    else if ((this.mMenuShowing) || (this.mOpenWidth > 0))
      this.mTouchAccepted = false;
    else if (this.mTouchModeAbove == TOUCHMODE_FULLSCREEN)
      this.mTouchAccepted = true;
    else if (this.mTouchModeAbove == TOUCHMODE_MARGIN)
      this.mTouchAccepted = this.mDownX <= this.mTouchMargin;
    else
      this.mTouchAccepted = false;
    if (!this.mTouchAccepted)
      settleIfMoved();
  }

  /**
   * A horizontal move past the touch slop, in a direction the content can go, starts a drag. A
   * vertical move first gives the gesture up.
   */
  private void checkStartDrag(MotionEvent event)
  {
    float dx = event.getX() - this.mDownX;
    float dy = event.getY() - this.mDownY;
    if ((Math.abs(dx) > this.mTouchSlop) && (Math.abs(dx) > Math.abs(dy)))
    {
      if (((dx > 0.0F) && (this.mOpenWidth < getBehindWidth())) || ((dx < 0.0F) && (this.mOpenWidth > 0)))
      {
        this.mDragging = true;
        this.mDragStartX = event.getX();
        this.mDragStartOpenWidth = this.mOpenWidth;
        this.mBehindFrame.setVisibility(View.VISIBLE);
        ViewParent parent = getParent();
        if (parent != null)
          parent.requestDisallowInterceptTouchEvent(true);
      }
      else if (!this.mDownOnContent)
      {
        this.mTouchAccepted = false;
      }
    }
    else if ((Math.abs(dy) > this.mTouchSlop) && (!this.mDownOnContent))
    {
      this.mTouchAccepted = false;
    }
  }

  private void trackVelocity(MotionEvent event)
  {
    if (this.mVelocityTracker == null)
      this.mVelocityTracker = VelocityTracker.obtain();
    this.mVelocityTracker.addMovement(event);
  }

  private void endGesture()
  {
    this.mTouchAccepted = false;
    this.mDragging = false;
    this.mDownOnContent = false;
    if (this.mVelocityTracker != null)
    {
      this.mVelocityTracker.recycle();
      this.mVelocityTracker = null;
    }
  }

  /**
   * Sends a content left between places (by a stopped animation or a drag) to where the state
   * says it belongs.
   */
  private void settleIfMoved()
  {
    int target = this.mMenuShowing ? getBehindWidth() : 0;
    if ((this.mOpenWidth != target) && (!isAnimating()))
      moveTo(this.mMenuShowing, true);
  }

  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    switch (event.getActionMasked())
    {
    case MotionEvent.ACTION_DOWN:
      endGesture();
      beginGesture(event);
      if (this.mTouchAccepted)
        trackVelocity(event);
      return this.mDownOnContent;
    case MotionEvent.ACTION_MOVE:
      if (!this.mTouchAccepted)
        return false;
      trackVelocity(event);
      if (!this.mDragging)
        checkStartDrag(event);
      return this.mDragging;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      endGesture();
      return false;
    default:
      return this.mDragging;
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getActionMasked())
    {
    case MotionEvent.ACTION_DOWN:
      // onInterceptTouchEvent has already seen this down.
      return this.mTouchAccepted;
    case MotionEvent.ACTION_MOVE:
      if (!this.mTouchAccepted)
        return false;
      trackVelocity(event);
      if (!this.mDragging)
        checkStartDrag(event);
      if (this.mDragging)
        setOpenWidth(Math.round(this.mDragStartOpenWidth + event.getX() - this.mDragStartX));
      return true;
    case MotionEvent.ACTION_UP:
      if (this.mDragging)
      {
        trackVelocity(event);
        this.mVelocityTracker.computeCurrentVelocity(1000);
        float velocity = this.mVelocityTracker.getXVelocity();
        boolean open;
        if (Math.abs(velocity) > this.mMinFlingVelocity)
          open = velocity > 0.0F;
        else
          open = this.mOpenWidth > getBehindWidth() / 2;
        endGesture();
        moveTo(open, true);
      }
      else if ((this.mTouchAccepted) && (this.mDownOnContent) && (this.mMenuShowing))
      {
        endGesture();
        showContent();
      }
      else
      {
        endGesture();
        settleIfMoved();
      }
      return true;
    case MotionEvent.ACTION_CANCEL:
      boolean wasDragging = this.mDragging;
      endGesture();
      if (wasDragging)
        moveTo(this.mOpenWidth > getBehindWidth() / 2, true);
      else
        settleIfMoved();
      return true;
    default:
      return this.mTouchAccepted;
    }
  }
}
