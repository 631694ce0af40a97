package com.belneza.RADialer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belneza.RADialer.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This View is meant to be used as an overlay to provide 'help' to the UI that it overlays.
 * It may include a semi-transparent background as well as holes or "knockouts" that allow you
 * to see portions of the view that are underneath this view.  A border is drawn around the knockouts,
 * and you may have very small amounts of text with an arrow directed towards the knockout.
 * 
 * By default, TouchEvents on this view that occur inside a knockout will be consumed.  Changing the 
 * value of clickThroughInsideKnockoutsAllowed to true will allow TouchEvents inside any knockout to 
 * pass through to the underlying view. 
 */
public class HelpOverlayView extends View
{
	
	/** Color of knockout borders, arrows and text. */
	private static final int COLOR_OVERLAY_CONTENT = -16732955;

	/** The list of 'target' regions to show through the overlay. */
	private List<Knockout> knockouts = new ArrayList<Knockout>();

    /** Drawing objects. */
    private Paint knockoutBorderPaint;
	private Paint arrowPaint;
	private TextPaint textPaint;
	
	/** Standard overlay pieces */
	private DisplayMetrics displayMetrics;
	
	/** True if events on this view within a knockout area should be passed through to the underlying view. */
	private boolean clickThroughInsideKnockoutsAllowed = false;

    // *************** Properties 
    
    /**
     * @return clickThroughInsideKnockoutsAllowed
     * If allowed, events within any knockout are passed through to the underlying view.
     */
	public boolean isClickThroughInsideKnockoutsAllowed() {
		return clickThroughInsideKnockoutsAllowed;
	}

    /**
     * @param clickThroughInsideKnockoutsAllowed
     * If set, touch events within any knockout are passed through to the underlying view.
     */
	public void setClickThroughInsideKnockoutsAllowed(
			boolean clickThroughInsideKnockoutsAllowed) {
		this.clickThroughInsideKnockoutsAllowed = clickThroughInsideKnockoutsAllowed;
	}

    /**
     * Override on all native {@link View View(Context, ...)} constructors.
     */
	public HelpOverlayView(Context context) {
        super(context);
    }

    /**
     * Override on all native {@link View View(Context, ...)} constructors.
     */
    public HelpOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Override on all native {@link View View(Context, ...)} constructors.
     */
    public HelpOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Events which occur inside a knockout may or may not be passed on to the underlying view. This
     * depends on the value of the clickThroughInsideKnockoutsAllowed flag, which may be set via
     * {@link #setClickThroughInsideKnockoutsAllowed(boolean)}.
     * {@link View#onTouchEvent(MotionEvent)}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Events the base View handles are always consumed. Otherwise the event is consumed too,
    	// unless click-through is on and the raw touch point falls inside a knockout; returning
    	// false then lets the view underneath receive it.
    	boolean result = true;
    	if (!super.onTouchEvent(event)) {
	    	result = true;
	    	if (clickThroughInsideKnockoutsAllowed) {
	    		for (Iterator<Knockout> iter = this.knockouts.iterator(); iter.hasNext(); ) {
	    			Knockout knockout = iter.next();
	    			// The first matching knockout settles it; no further knockouts are checked.
	    			if (knockout.getRect().contains(event.getRawX(), event.getRawY())) {
	    				result = false;
	    				break;
	    			}
	    		}
	    	}
    	}
    	return result;
    }

	
    /**
     * Shortcut method to add this view to the Activity's window. 
     */
	public void show(Activity activity) {
		// The overlay becomes a child of the decor view, so it covers the whole window. Calling
		// this while the view already has a parent makes addView throw.
		ViewGroup windowRoot = (ViewGroup)activity.getWindow().getDecorView();
		windowRoot.addView(this);
	}
	
	
	/**
     * Shortcut method to remove this view from its parent.  Note this is just a generic
     * method that will work if this view's parent is any kind of ViewGroup.
     */
	public void hide() {
		// Does nothing when the view has no parent, so repeated calls are harmless.
		ViewGroup parent = (ViewGroup)this.getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

    /**
     * @return knockouts
     */
	public List<Knockout> getKnockouts() {
		// The live list is returned, not a copy; changes to it show up on the next draw.
		return knockouts;
	}

    /**
     * Assign a set of knockouts.
     * @param knockouts
     */
	public void setKnockouts(List<Knockout> knockouts) {
		// The caller's list is kept by reference. It must not be null, since drawing and touch
		// handling iterate it directly.
		this.knockouts = knockouts;
	}

    /**
     * Add a simple knockout based on the location and size of a specific view.
     * @param forView View for which to add a knockout.
     */
	public Knockout addKnockout(View forView) {
        Knockout result = null;

        // Only this overload skips invisible or gone views. For those, or when no rectangle can be
        // computed, it returns null and adds nothing.
        if (forView.getVisibility() == View.VISIBLE) {
            RectF knockoutRect = getKnockoutRect(forView);
            if (knockoutRect != null) {
                result = new Knockout(knockoutRect);
                this.knockouts.add(result);
            }
        }
        return result;
	}

    /**
     * Add a knockout with a text bubble based on horizontal angle and a default arrow length.
     */
    public Knockout addKnockout(View forView, String contextualHelpText,
                             float arrowHeading) {
        Knockout result = null;
        // No visibility check here: a hidden view with a nonzero size still gets a knockout.
        RectF knockoutRect = getKnockoutRect(forView);
        if (knockoutRect != null) {
            result = new Knockout(knockoutRect, contextualHelpText, null, arrowHeading);
            this.knockouts.add(result);
        }
        return result;
    }

    /**
     * Add a knockout with a text bubble based on horizontal angle and the given arrow length.
     */
    public Knockout addKnockout(View forView, String contextualHelpText,
                                float arrowHeading, float arrowLength) {
        Knockout result = null;
        RectF knockoutRect = getKnockoutRect(forView);
        if (knockoutRect != null) {
            result = new Knockout(knockoutRect, contextualHelpText, null, arrowHeading,
                    arrowLength);
            this.knockouts.add(result);
        }
        return result;
    }

    /**
     * @param forView
     * @return The window coordinates of the location for a given View, or null if it is not visible.
     */
    public static RectF getKnockoutRect(View forView) {

        RectF result = null;
        int [] viewLocation = new int[2];

        // Get the view location within the window.
        forView.getLocationInWindow(viewLocation);

        // Don't add knockouts if the view is zero height and/or width.
        int viewWidth = forView.getWidth();
        int viewHeight = forView.getHeight();
        // Zero-sized views, and views lying wholly outside the visible display frame, yield null
        // and log a warning.
        if (viewWidth > 0 && viewHeight > 0) {
            // Don't add knockouts if the view is entirely outside the screen.
            Rect virtualScreenRect = new Rect();
            forView.getWindowVisibleDisplayFrame(virtualScreenRect);
            if (virtualScreenRect.intersects(viewLocation[0], viewLocation[1], viewLocation[0] + viewWidth, viewLocation[1] + viewHeight)) {
                // Remember the knockout (make it slightly bigger
                // than the underlying item).
                final float BORDER_PADDING_DIMEN = 5f;
                // 5 px are added on every side, then each edge is clamped to the visible frame. A
                // 50x40 view at (100, 200) gives (95, 195, 155, 245); at (0, 200) with a frame
                // starting at 0, left stays 0 rather than -5.
                result = new RectF(viewLocation[0], viewLocation[1], viewLocation[0] + viewWidth, viewLocation[1]
                        + viewHeight);
                result.left -= BORDER_PADDING_DIMEN;
                result.right += BORDER_PADDING_DIMEN;
                result.top -= BORDER_PADDING_DIMEN;
                result.bottom += BORDER_PADDING_DIMEN;
                // Don't allow knockouts to extend beyond the visible display frame.
                if (result.left < virtualScreenRect.left) {
                    result.left = virtualScreenRect.left;
                }
                if (result.right > virtualScreenRect.right) {
                    result.right = virtualScreenRect.right;
                }
                if (result.top < virtualScreenRect.top) {
                    result.top = virtualScreenRect.top;
                }
                if (result.bottom > virtualScreenRect.bottom) {
                    result.bottom = virtualScreenRect.bottom;
                }
            } else {
                AxLog.w("HelpOverlayView.addKnockout(): View is entirely outside the screen. Returning null. x=%d y=%d width=%d height=%d\n",
                        viewLocation[0], viewLocation[1], viewWidth, viewHeight);
            }
        } else {
            AxLog.w("HelpOverlayView.addKnockout(): View has zero height and/or width. Returning null. height=%d width=%d\n",
                    viewHeight, viewWidth);
        }
        return result;
    }

	
    /**
     * Constructs a StaticLayout object with the specified paint and text width.  This allows you to do complex
     * text layout prior to actually drawing the text.
     */
    private static StaticLayout layoutText(TextPaint textPaint, String text, Integer maxWidth) {
    	// A missing or non-positive width means effectively no wrapping, so lines break only at
    	// explicit newlines.
    	int width = Integer.MAX_VALUE;
    	if (maxWidth != null && maxWidth > 0) {
    		width = maxWidth;
    	}
    	// Multiplier 1 and extra 0 keep natural line spacing; false drops the font's extra top and
    	// bottom padding, so the height is just the text.
    	StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    	return layout;
    }
    
    /**
     * @return The max line width for a given StaticLayout, or zero if the layout is empty.
     */
    private static float getMaxLineWidth(StaticLayout layout) {
    	// The layout width may be Integer.MAX_VALUE, so the widest actual line gives the real text
    	// width used for placement.
    	float result = 0;
    	
    	final int lineCount = layout.getLineCount();
    	for (int i = 0; i < lineCount; i++) {
    		if (layout.getLineWidth(i) > result) {
    			result = layout.getLineWidth(i);
    		}
    	}
    	return result;
    }
    
    /**
     * Sample data image provided by the caller.
     */
    private ImageView sampleDataImage;
    public void setSampleDataImage(ImageView sampleDataImage) {
		this.sampleDataImage = sampleDataImage;
    }

    /**
     * Initialize the various drawing objects, but only if they haven't been initialized yet.
     */
    @SuppressLint("InlinedApi")
    private void init() {
        // Called on every draw; each object is built once, and rebuilt after onDetachedFromWindow
        // clears them.
        if (knockoutBorderPaint == null) {
            knockoutBorderPaint = new Paint();
            knockoutBorderPaint.setColor(COLOR_OVERLAY_CONTENT);
            knockoutBorderPaint.setStyle(Paint.Style.STROKE);
            knockoutBorderPaint.setStrokeWidth(3);
            knockoutBorderPaint.setAntiAlias(true);
        }
        if (arrowPaint == null) {
            arrowPaint = new Paint();
            arrowPaint.setColor(COLOR_OVERLAY_CONTENT);
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStrokeWidth(2);
            arrowPaint.setStrokeCap(Paint.Cap.ROUND);
            arrowPaint.setAntiAlias(true);
        }
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setColor(COLOR_OVERLAY_CONTENT);
            displayMetrics = new DisplayMetrics();
            // Get any custom px/inches scaling that might be in play.
            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // 20 scaled pixels follow the user's font scale: at a scaledDensity of 3 this is 60
            // px.
            float textDimenPx = 20 * displayMetrics.scaledDensity;
            textPaint.setTextSize(textDimenPx);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Disable hardware acceleration on later APIs so clipping works during rendering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {

        super.scrollTo(x, y);
    }

    // Release drawing objects and references when the view is detached from its parent.
    @Override
    protected void onDetachedFromWindow() {
        // Paints and metrics are rebuilt by init() on the next draw.
        super.onDetachedFromWindow();
        sampleDataImage = null;
        knockouts = new ArrayList<Knockout>();
        knockoutBorderPaint = null;
        arrowPaint = null;
        textPaint = null;
        sampleDataImage = null;
        displayMetrics = null;
    }

    /**
     * {@link View#onDraw(Canvas)}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Init all drawing objects, but only if not already instantiated.
        this.init();
        // Knockouts are in window coordinates; offset by this view's location in the window.
        int[] origin = new int[2];
        this.getLocationInWindow(origin);
        // Calculate the rectangle (if any) which should not be darkened.
        // This should be the location and size of the sample data image,
        // relative to this view.
        RectF sampleDataRect = null;
        if (sampleDataImage != null) {
            int[] sampleDataOnScreen = { 0, 0 };
            int[] thisOnScreen = { 0, 0 };
            // Get the offset of the image view.
            this.getLocationOnScreen(thisOnScreen);
            sampleDataImage.getLocationOnScreen(sampleDataOnScreen);
            // Both positions are screen positions, so their difference places the image relative
            // to this view whatever the window offset.
            int sampleDataX = (sampleDataOnScreen[0] - thisOnScreen[0]);
            int sampleDataY = (sampleDataOnScreen[1] - thisOnScreen[1]);
            sampleDataRect = new RectF(sampleDataX, sampleDataY, sampleDataX + sampleDataImage.getWidth(),
                    sampleDataY + sampleDataImage.getHeight());
            sampleDataImage.setDrawingCacheEnabled(false);
        }
        // No matter what we want to subtract out the image from the
        // underlying stuff.
        canvas.save();
        // Clips accumulate, so a border drawn later is not painted inside an earlier knockout's
        // hole. Borders are stroked before the dimming, so the part of a stroke outside its hole
        // is dimmed as well.
        for (Iterator<Knockout> iter = this.knockouts.iterator(); iter.hasNext(); ) {
            Knockout knockout = iter.next();
            // Draw a border around this item.
            RectF border = new RectF(knockout.getRect());
            border.offset(-origin[0], -origin[1]);
            canvas.drawRoundRect(border, 10f, 10f, knockoutBorderPaint);
            // Subtract out the inner rect.
            canvas.clipRect(border, Region.Op.DIFFERENCE);
        }
        // One last knockout is the location of the sample data image.
        if (sampleDataRect != null) {
            canvas.clipRect(sampleDataRect, Region.Op.DIFFERENCE);
        }
        // Fill the rest with our semi-transparent color.
        canvas.drawColor(0x88000000);
        // Restoring drops the clip, so text and arrows can be drawn over dimmed and clear areas
        // alike.
        canvas.restore();
        // Tool tips and arrows are now drawn on top of everything else.
        for (Iterator<Knockout> iter = this.knockouts.iterator(); iter.hasNext();) {
            Knockout knockout = iter.next();
            // Knockouts without text get only their border and hole, no text or arrow.
            if (!TextUtils.isEmpty(knockout.getText())) {
                // Layout our text for this knockout.
                StaticLayout textLayout = layoutText(textPaint,
                                      knockout.getText(),
                                      knockout.getMaxTextWidth());
                // Get our overall text size.
                RectF textRect = new RectF(0, 0, getMaxLineWidth(textLayout), textLayout.getHeight());
                // Get the knockout relative to the drawing view.
                RectF knockoutRect = new RectF(knockout.getRect());
                knockoutRect.offset(-origin[0], -origin[1]);
                // Translate the text to the upper left corner of the knockout.
                textRect.offsetTo(knockoutRect.left, knockoutRect.top);
                // Then move it to the center of the knockout.
                textRect.offset((knockoutRect.width() - textRect.width()) / 2, (knockoutRect.height() - textRect
                        .height()) / 2);
                // Figure where to attach our arrow to the bubble.
                double arrowAngle = knockout.getArrowDirection();
                // The text, centred on the knockout, is shifted by the knockout's center-to-edge
                // offset, then the arrow length, then its own center-to-edge offset, so its near
                // edge meets the arrow tip. At angle 0, with a 100 px knockout, length 30 at
                // density 2 and 80 px text, its center ends 50 + 60 + 40 = 150 px right of the
                // knockout center.
                float[] borderPoint = getOffsetsToBoxBoundary(knockoutRect, arrowAngle);
                textRect.offset(borderPoint[0], borderPoint[1]);
                // Where we initially intersected the border of the knockout.
                float arrowStartX = textRect.centerX();
                float arrowStartY = textRect.centerY();
                // Now move the text along the arrow direction, outside
                // the bounds of our knockout.
                float arrowDeltaX = (knockout.getArrowLength() * displayMetrics.density) * (float) Math.cos(arrowAngle);
                // Screen Y coordinates grow downward, so the Y delta is negated.
                float arrowDeltaY = -(knockout.getArrowLength() * displayMetrics.density)
                        * (float) Math.sin(arrowAngle);
                textRect.offset(arrowDeltaX, arrowDeltaY);
                // Now intersect the border of this rect and extend our arrow until it touches.
                borderPoint = getOffsetsToBoxBoundary(textRect, arrowAngle);
                textRect.offset(borderPoint[0], borderPoint[1]);
                // Draw our tooltip text without a border.
                canvas.save();
                // init() always sets LEFT alignment, so with that paint only the LEFT branch runs.
                if (textPaint.getTextAlign() == Paint.Align.CENTER) {
                    canvas.translate(textRect.centerX(), textRect.top);
                } else if (textPaint.getTextAlign() == Paint.Align.LEFT) {
                    // If Paint.Align.LEFT, multi-line text is shifted right by a quarter of its width.
                    float lineOffset = textLayout.getLineCount() == 1 ? 0 : textRect.width() / 4;
                    canvas.translate(textRect.left + lineOffset, textRect.top);
                } else {
                    // If Paint.Align.RIGHT, multi-line text is shifted left by a quarter of its width.
                    float lineOffset = textLayout.getLineCount() == 1 ? 0 : textRect.width() / 4;
                    canvas.translate(textRect.right - lineOffset, textRect.top);
                }
                textLayout.draw(canvas);
                canvas.restore();
                // Arrow line.
                canvas.drawLine(arrowStartX, arrowStartY, arrowStartX + arrowDeltaX, arrowStartY + arrowDeltaY,
                        arrowPaint);
                // Arrowheads.
                final float ARROW_LENGTH_DIMEN = 15;
                // 1.0471976 rad is 60 degrees, so each side of the head is 30 degrees off the
                // shaft. The apex sits at the arrow start on the knockout edge, so the head points
                // at the knockout.
                final float ARROW_ANGLE = 1.0471976f;
                float arrowLength = ARROW_LENGTH_DIMEN * displayMetrics.density;
                float arrowHead1DeltaX = (arrowLength) * (float) Math.cos(arrowAngle + ARROW_ANGLE / 2);
                float arrowHead1DeltaY = -(arrowLength) * (float) Math.sin(arrowAngle + ARROW_ANGLE / 2);
                float arrowHead2DeltaX = (arrowLength) * (float) Math.cos(arrowAngle - ARROW_ANGLE / 2);
                float arrowHead2DeltaY = -(arrowLength) * (float) Math.sin(arrowAngle - ARROW_ANGLE / 2);
                Path arrowPath = new Path();
                arrowPath.moveTo(0, 0);
                arrowPath.lineTo(arrowHead1DeltaX, arrowHead1DeltaY);
                arrowPath.lineTo(arrowHead2DeltaX, arrowHead2DeltaY);
                arrowPath.close();
                arrowPath.offset(arrowStartX, arrowStartY);
                // The shared paint switches to FILL only for the head and goes back to STROKE,
                // because the next knockout's shaft uses the same paint.
                arrowPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(arrowPath, arrowPaint);
                arrowPaint.setStyle(Paint.Style.STROKE);
            }
        }
    }


    
    /**
     * Given a rectangle and an arrow with a specific direction, return the x,y offsets from the center
     * of the rectangle for the arrow to intersect with the boundary of the box.
     * @param rectFOfBox
     * @param angleRadians - angle in radians with East == 0.
     * @return An array of floats with deltaX, deltaY that will place the tip of a line starting at
     * the rectangle's center to the box's boundary.
     */
    public static float [] getOffsetsToBoxBoundary(RectF rectFOfBox, double angleRadians) {
		float [] result = { 0f, 0f };
		// Taken before normalising, which does not matter since tan has period π.
		float tangent = (float)Math.tan(angleRadians);
		// This angle, in [0, π/2], points from the center to the top-right corner. Angles between
		// the diagonals hit the top or bottom edge, others the left or right edge. For a 200x100
		// box it is about 0.464 rad, so π/4 hits the top edge at offsets (50, -50).
		double diagonalAngle = Math.atan(rectFOfBox.height() / rectFOfBox.width());
		// Normalize and put the angle into positive space.
		while (angleRadians < 0) angleRadians += 2 * Math.PI;
		while (angleRadians > 2 * Math.PI) angleRadians -= 2 * Math.PI;
		if (angleRadians >= diagonalAngle && angleRadians <= Math.PI - diagonalAngle) {
			result[0] += ((rectFOfBox.height() / 2) / tangent);
			// Y offsets are negated relative to the math angle because screen Y grows downward.
			result[1] -= (rectFOfBox.height() / 2);
		} else if (angleRadians - Math.PI >= diagonalAngle && angleRadians <= 2 * Math.PI - diagonalAngle) {
			result[0] -= ((rectFOfBox.height() / 2) / tangent);
			result[1] += (rectFOfBox.height() / 2);
		} else if (angleRadians <= diagonalAngle || angleRadians >= 2 * Math.PI - diagonalAngle) {
			result[0] += (rectFOfBox.width() / 2);
			result[1] -= (rectFOfBox.width()  * tangent / 2);
		} else if (angleRadians >= Math.PI - diagonalAngle && angleRadians <= Math.PI + diagonalAngle) {
			result[0] -= (rectFOfBox.width() / 2);
			result[1] += (rectFOfBox.width()  * tangent / 2);
		}
    	// If no branch matches, as with a NaN angle, both offsets stay zero.
    	return result;
    	
    }
    
}
