package com.belneza.RADialer.ui;

import android.graphics.RectF;

/**
 * One hole of a HelpOverlayView: a rectangle in window coordinates, with optional help text
 * placed at the end of an arrow pointing at the hole.
 */
public class Knockout {

    /** Arrow length in dp used when none is given; HelpOverlayView multiplies it by the density. */
    public static final float DEFAULT_ARROW_LENGTH = 30f;

    private final RectF rect;
    private final String text;
    private final Integer maxTextWidth;
    private final float arrowHeading;
    private final float arrowLength;

    /**
     * A plain hole with no text and no arrow.
     */
    public Knockout(RectF rect) {
        this(rect, null, null, 0f, DEFAULT_ARROW_LENGTH);
    }

    /**
     * @param maxTextWidth width in px the text wraps at, or null for no wrapping.
     * @param arrowHeading direction in degrees from the hole to the text: 0 is east, 90 north.
     */
    public Knockout(RectF rect, String text, Integer maxTextWidth, float arrowHeading) {
        this(rect, text, maxTextWidth, arrowHeading, DEFAULT_ARROW_LENGTH);
    }

    /**
     * @param arrowLength length of the arrow in dp.
     */
    public Knockout(RectF rect, String text, Integer maxTextWidth, float arrowHeading, float arrowLength) {
        this.rect = rect;
        this.text = text;
        this.maxTextWidth = maxTextWidth;
        this.arrowHeading = arrowHeading;
        this.arrowLength = arrowLength;
    }

    public RectF getRect() {
        return rect;
    }

    public String getText() {
        return text;
    }

    public Integer getMaxTextWidth() {
        return maxTextWidth;
    }

    /**
     * @return the arrow heading in radians, east 0, counter-clockwise.
     */
    public double getArrowDirection() {
        return Math.toRadians(arrowHeading);
    }

    /**
     * @return the arrow length in dp.
     */
    public float getArrowLength() {
        return arrowLength;
    }
}
