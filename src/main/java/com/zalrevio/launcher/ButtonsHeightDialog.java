package com.zalrevio.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

/**
 * Full-screen dialog for adjusting the button layout. Up to three horizontal
 * bands can be dragged vertically, and the clock box can be moved and resized
 * by its edge handles.
 *
 * Parameters:
 *   line1Y / line2Y / line3Y  – Y pixel positions of the three lines
 *   lineSpacing               – height of each draggable band
 */
public class ButtonsHeightDialog extends Dialog implements View.OnClickListener {

    public Activity activity;

    // Live drag-position copies of the three lines
    private int line1Y;
    private int line2Y;
    private int line3Y;

    // Snapshot saved on open; written back on cancel and when the dialog stops
    private int savedLine1Y;
    private int savedLine2Y;
    private int savedLine3Y;

    // One seventh of lineSpacing; offset between a line position and the bottom of its band
    private final int rowHeight;
    // Height of each band (passed in from caller)
    private final int lineSpacing;

    // Three layout-fraction values loaded when the dialog opens:
    //   clockX  – horizontal center of the clock  (0-1)
    //   clockY  – vertical bottom of the clock   (0-1)
    //   scale   – clock size multiplier
    private float clockX;
    private float clockY;
    private float scale;

    // Snapshot of fractions/scale for cancel-restore
    private float savedClockX;
    private float savedClockY;
    private float savedScale;

    // Vertical offset applied to clockY when the screen is not taller than wide
    private float heightOffset = -0.15f;
    private ViewGroup contentContainer;

    // Drawing constants computed from display metrics at buildLayout() time
    private int arrowSize;
    private int handleRadius;
    // Minimum/maximum Y positions to prevent lines from leaving the screen
    private int minY;
    private int maxY;

    private int screenWidth;
    private int screenHeight;
    private boolean portrait;

    // Computed from the screen size in buildLayout()
    private int clockCenterX;
    private int clockBottomY;
    private int clockHalfHeight;
    private int clockHalfWidth;
    private int clockExtraWidth;
    private int navBarShift;
    private int edgeMargin;
    private int minTop;

    // Visibility flags for each drawable overlay group
    private boolean wideClock;
    private boolean showDateGuide;
    private boolean showClock;
    private boolean showLine1;
    private boolean showLine2;
    private boolean showLine3;
    private boolean showLandscapeLine1;
    private boolean showWeatherGuide;
    private boolean hasNavBar;

    // Corner guide coordinates (0 = not shown)
    private int dateGuideY = 0;
    private int dateGuideX = 0;
    private int weatherGuideY = 0;
    private int weatherGuideX = 0;

    // Which drag target is active while the user is touching the canvas
    private int dragMode = 0;

    public class LayoutGuideView extends View {

        // Rectangles (or null) for each draggable line overlay
        private RectF line1Rect = null;
        private RectF line2Rect = null;
        private RectF line3Rect = null;
        private RectF clockRect = null;

        // Paint for all overlay drawing
        private final Paint strokePaint;

        // Touch-drag offsets (difference between touch point and rect corner at drag start)
        private float dragOffsetX;
        private float dragOffsetY;

        public LayoutGuideView(Context context) {
            super(context);

            this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(3.0f);
            this.strokePaint.setColor(Color.WHITE);

            // Build bounding rects for the overlays based on current state
            int left = clockCenterX - (int) (scale * clockHalfWidth);
            // The right side adds twice the scaled extra width, which is zero when wideClock is
            // false, so the box extends further right than left of clockCenterX.
            int right = clockCenterX + (int) (scale * clockHalfWidth + 2.0f * scale * clockExtraWidth);
            int top = clockBottomY - (int) (2.0f * scale * clockHalfHeight);
            int bottom = clockBottomY;

            if (showClock)
                this.clockRect = new RectF(left, top, right, bottom);

            if (portrait) {
                // Bottom of each band lies rowHeight above its line position
                int adjLine1Y = line1Y - rowHeight;
                int adjLine2Y = line2Y - rowHeight;
                int adjLine3Y = line3Y - rowHeight;

                // Each band is lineSpacing high
                int top1 = adjLine1Y - lineSpacing;
                int top2 = adjLine2Y - lineSpacing;
                int top3 = adjLine3Y - lineSpacing;

                if (showLine1)
                    this.line1Rect = new RectF(edgeMargin, top1, screenWidth - edgeMargin, adjLine1Y);
                if (showLine2)
                    this.line2Rect = new RectF(edgeMargin, top2, screenWidth - edgeMargin, adjLine2Y);
                if (showLine3)
                    this.line3Rect = new RectF(edgeMargin, top3, screenWidth - edgeMargin, adjLine3Y);
            } else {
                int adjLine1Y = line1Y - rowHeight;
                int top1 = adjLine1Y - lineSpacing;

                if (showLandscapeLine1) {
                    this.line1Rect = new RectF(edgeMargin, top1, screenWidth - edgeMargin, adjLine1Y);
                }
                // Only one band in this orientation
                this.line2Rect = null;
                this.line3Rect = null;
            }
        }

        // Draw a two-segment arrow (shaft + open chevron head) along a given direction.
        private void drawArrow(Canvas canvas, float fromX, float fromY, float toX, float toY) {
            // The shaft angle is used to place both barbs at plus and minus 30 degrees. arrowSize
            // / 2 is integer division, so an arrowSize of 21 gives barbs of 10.
            float angle = (float) Math.atan2(toY - fromY, toX - fromX);
            Path path = new Path();
            path.moveTo(fromX, fromY);
            path.lineTo(toX, toY);
            // Left barb: arrowSize/2 length, 30-deg offset from the shaft
            path.lineTo(
                    toX - (arrowSize / 2) * (float) Math.cos(angle - Math.PI / 6),
                    toY - (arrowSize / 2) * (float) Math.sin(angle - Math.PI / 6));
            path.moveTo(toX, toY);
            // Right barb
            path.lineTo(
                    toX - (arrowSize / 2) * (float) Math.cos(angle + Math.PI / 6),
                    toY - (arrowSize / 2) * (float) Math.sin(angle + Math.PI / 6));
            canvas.drawPath(path, strokePaint);
        }

        // Draw a rect overlay for one of the three guide line groups.
        private void drawBoundsWithArrows(Canvas canvas, RectF bounds) {
            if (bounds == null) return;
            float midX = bounds.centerX();
            float midY = bounds.centerY();
            drawArrow(canvas, midX, midY, midX, midY - arrowSize);  // up arrow
            drawArrow(canvas, midX, midY, midX, midY + arrowSize);  // down arrow
            canvas.drawRect(bounds, strokePaint);
        }

        // Draw the clock box overlay: 4 arrows + 4 filled edge-midpoint handles
        private void drawClockBounds(Canvas canvas, RectF bounds) {
            if (bounds == null) return;
            float midX = bounds.centerX();
            float midY = bounds.centerY();
            drawArrow(canvas, midX, midY, midX, midY - arrowSize);   // up
            drawArrow(canvas, midX, midY, midX, midY + arrowSize);   // down
            drawArrow(canvas, midX, midY, midX - arrowSize, midY);   // left
            drawArrow(canvas, midX, midY, midX + arrowSize, midY);   // right
            canvas.drawRect(bounds, strokePaint);

            // Four filled circles at each edge midpoint, used for resize drag handles
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(bounds.left, bounds.top + bounds.height() / 2.0f, handleRadius, strokePaint);
            canvas.drawCircle(bounds.right, bounds.top + bounds.height() / 2.0f, handleRadius, strokePaint);
            canvas.drawCircle(bounds.left + bounds.width() / 2.0f, bounds.top, handleRadius, strokePaint);
            canvas.drawCircle(bounds.left + bounds.width() / 2.0f, bounds.bottom, handleRadius, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);  // restore for subsequent draws
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawBoundsWithArrows(canvas, this.line1Rect);
            drawBoundsWithArrows(canvas, this.line2Rect);
            drawBoundsWithArrows(canvas, this.line3Rect);
            drawClockBounds(canvas, this.clockRect);

            // Corner guides: a solid horizontal line and a dashed vertical line
            DashPathEffect dashEffect = new DashPathEffect(new float[] { 10.0f, 10.0f }, 0.0f);
            if (showDateGuide) {
                canvas.drawLine(0, dateGuideY, dateGuideX, dateGuideY, strokePaint);
                strokePaint.setPathEffect(dashEffect);
                Path vLine = new Path();
                vLine.moveTo(dateGuideX, 0);
                vLine.lineTo(dateGuideX, dateGuideY);
                canvas.drawPath(vLine, strokePaint);
                strokePaint.setPathEffect(null);
            }
            if (showWeatherGuide) {
                canvas.drawLine(weatherGuideX, weatherGuideY, screenWidth, weatherGuideY, strokePaint);
                strokePaint.setPathEffect(dashEffect);
                Path vLine = new Path();
                vLine.moveTo(weatherGuideX, 0);
                vLine.lineTo(weatherGuideX, weatherGuideY);
                canvas.drawPath(vLine, strokePaint);
                strokePaint.setPathEffect(null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Short-hand aliases for clock box geometry (null-safe via ternary)
            float clockLeft   = clockRect != null ? clockRect.left   : 0.0f;
            float clockRight  = clockRect != null ? clockRect.right  : 0.0f;
            float clockTop    = clockRect != null ? clockRect.top    : 0.0f;
            float clockBottom = clockRect != null ? clockRect.bottom : 0.0f;

            // Working copies of dialog-level mutable state, updated during drag
            float clockScale = scale;
            int   boxCenterX       = clockCenterX;
            int   bottomY    = clockBottomY;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    // Hit-test in priority order: line1 → line2 → line3 → box handles → box body
                    if (line1Rect != null && line1Rect.contains(event.getX(), event.getY())) {
                        dragMode = 1;
                        // Storing the offset between finger and band top keeps the band from
                        // jumping so that its top sits under the finger on the first move.
                        dragOffsetY = line1Rect.top - event.getY();
                        return true;
                    }
                    if (line2Rect != null && line2Rect.contains(event.getX(), event.getY())) {
                        dragMode = 2;
                        dragOffsetY = line2Rect.top - event.getY();
                        return true;
                    }
                    if (line3Rect != null && line3Rect.contains(event.getX(), event.getY())) {
                        dragMode = 8;
                        dragOffsetY = line3Rect.top - event.getY();
                        return true;
                    }
                    // Edge-midpoint circles resize the box vertically or horizontally
                    if (clockRect != null && Math.abs(clockRect.top - event.getY()) < handleRadius * 2
                            && Math.abs(clockRect.left + clockRect.width() / 2.0f - event.getX()) < handleRadius * 2) {
                        dragMode = 4;   // top-edge handle
                        return true;
                    }
                    if (clockRect != null && Math.abs(clockRect.bottom - event.getY()) < handleRadius * 2
                            && Math.abs(clockRect.left + clockRect.width() / 2.0f - event.getX()) < handleRadius * 2) {
                        dragMode = 5;   // bottom-edge handle
                        return true;
                    }
                    if (clockRect != null && Math.abs(clockRect.left - event.getX()) < handleRadius * 2
                            && Math.abs(clockRect.top + clockRect.height() / 2.0f - event.getY()) < handleRadius * 2) {
                        dragMode = 6;   // left-edge handle
                        return true;
                    }
                    if (clockRect != null && Math.abs(clockRect.right - event.getX()) < handleRadius * 2
                            && Math.abs(clockRect.top + clockRect.height() / 2.0f - event.getY()) < handleRadius * 2) {
                        dragMode = 7;   // right-edge handle
                        return true;
                    }
                    if (clockRect != null && clockRect.contains(event.getX(), event.getY())) {
                        dragMode = 3;   // move the whole box
                        dragOffsetX = clockRect.left - event.getX();
                        dragOffsetY = clockRect.top  - event.getY();
                        return true;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    dragMode = 0;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Current box dimensions, needed by the resize modes
                    float clockWidth  = 0.0f;
                    float clockHeight = 0.0f;
                    float clockExtra  = 0.0f;
                    // Only the resize modes 4 to 7 read the box size. They are entered only when
                    // clockRect is non-null, so the dereferences here are reached only with a box
                    // present.
                    if (dragMode >= 4 && dragMode < 8) {
                        clockHeight = clockRect.bottom - clockRect.top;
                        clockWidth  = clockRect.right  - clockRect.left;
                        clockExtra  = 2.0f * scale * clockExtraWidth;
                    }

                    float proposedLeft   = 0.0f;
                    float proposedTop    = 0.0f;
                    float proposedRight  = 0.0f;
                    float proposedBottom = 0.0f;

                    switch (dragMode) {
                        case 1: {
                            // Drag line 1; ignore moves past line 2, the box or the allowed band
                            if (line2Rect != null && event.getY() + dragOffsetY < line2Rect.bottom) {
                                return true;
                            }
                            if (clockRect != null && event.getY() + dragOffsetY < clockRect.bottom) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY + lineSpacing > maxY) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY < minY) {
                                return true;
                            }
                            line1Rect.offsetTo(line1Rect.left, event.getY() + dragOffsetY);
                            // This is the inverse of the band placement in the constructor: band
                            // top + lineSpacing + rowHeight. With top 1000, spacing 140 and
                            // rowHeight 20, the stored line is 1160.
                            line1Y = (int) (event.getY() + dragOffsetY + lineSpacing + rowHeight);
                            // Each accepted move is persisted right away. Cancel and onStop
                            // overwrite it with the snapshot.
                            saveLine(1, line1Y);
                            invalidate();
                            return true;
                        }
                        case 2: {
                            // Drag line 2; ignore moves past line 3, line 1, the box or the allowed band
                            if (line3Rect != null && event.getY() + dragOffsetY < line3Rect.bottom) {
                                return true;
                            }
                            // Line 2 sits between line 1 below and line 3 above. Its band bottom
                            // may not pass line 1's band top.
                            if (line1Rect != null && event.getY() + dragOffsetY + lineSpacing > line1Rect.top) {
                                return true;
                            }
                            if (clockRect != null && event.getY() + dragOffsetY < clockRect.bottom) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY + lineSpacing > maxY) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY < minY) {
                                return true;
                            }
                            line2Rect.offsetTo(line2Rect.left, event.getY() + dragOffsetY);
                            line2Y = (int) (event.getY() + dragOffsetY + lineSpacing + rowHeight);
                            saveLine(2, line2Y);
                            invalidate();
                            return true;
                        }
                        case 3: {
                            // Move the whole box, keeping its size
                            boxCenterX          = (int) (event.getX() + dragOffsetX + scale * clockHalfWidth);
                            // The dragged top-left corner is converted back into clockCenterX and
                            // clockBottomY using the same formulas as the constructor, so the size
                            // stays unchanged.
                            bottomY       = (int) (event.getY() + dragOffsetY + 2.0f * scale * clockHalfHeight);
                            proposedBottom = bottomY;
                            proposedLeft   = boxCenterX - (int) (scale * clockHalfWidth);
                            proposedTop    = bottomY - (int) (2.0f * scale * clockHalfHeight);
                            proposedRight  = (int) (scale * clockHalfWidth + 2.0f * scale * clockExtraWidth) + boxCenterX;
                            break;
                        }
                        case 4: {
                            // Resize box from top edge; bottom is anchored
                            proposedTop    = event.getY();
                            proposedBottom = clockBottom;
                            // The scale factor comes from the new height over the old one.
                            // Dragging a 200 px tall box's top up by 100 gives sf 1.5, so scale
                            // and width grow by 1.5 and the width gain is split evenly left and
                            // right.
                            float sf = (proposedBottom - proposedTop) / clockHeight;
                            clockScale  = scale * sf;
                            float newWidth = clockWidth * sf;
                            float newExtra = clockExtra * sf;
                            float hOff   = (newWidth - clockWidth) / 2.0f;
                            proposedRight  = clockRight + hOff;
                            proposedLeft   = clockLeft - hOff;
                            // The box spans boxCenterX - scale*clockHalfWidth to boxCenterX +
                            // scale*clockHalfWidth + extra, so boxCenterX = left + (width - extra) / 2. A
                            // box at left 100, width 500 with extra 100 gives boxCenterX 300.
                            boxCenterX          = (int) ((newWidth - newExtra) / 2.0f + proposedLeft);
                            break;
                        }
                        case 5: {
                            // Resize box from bottom edge; top is anchored
                            proposedBottom = event.getY();
                            // The box bottom doubles as clockBottomY, so moving the bottom edge
                            // moves the stored vertical anchor.
                            bottomY       = (int) proposedBottom;
                            proposedTop    = clockTop;
                            float sf = (proposedBottom - proposedTop) / clockHeight;
                            clockScale  = scale * sf;
                            float newWidth = clockWidth * sf;
                            float newExtra = clockExtra * sf;
                            float hOff   = (newWidth - clockWidth) / 2.0f;
                            proposedRight  = clockRight + hOff;
                            proposedLeft   = clockLeft - hOff;
                            boxCenterX          = (int) ((newWidth - newExtra) / 2.0f + proposedLeft);
                            break;
                        }
                        case 6: {
                            // Resize box from left edge; right is anchored
                            proposedLeft   = event.getX();
                            proposedRight  = clockRight;
                            float newWidth = proposedRight - proposedLeft;
                            // Horizontal resize scales the height by the same factor. The box
                            // grows equally up and down, keeping its vertical centre.
                            float sf = newWidth / clockWidth;
                            clockScale  = scale * sf;
                            float newExtra = clockExtra * sf;
                            float vOff   = (clockHeight * sf - clockHeight) / 2.0f;
                            proposedTop    = clockTop - vOff;
                            proposedBottom = clockBottom + vOff;
                            boxCenterX          = (int) ((newWidth - newExtra) / 2.0f + proposedLeft);
                            bottomY       = (int) proposedBottom;
                            break;
                        }
                        case 7: {
                            // Resize box from right edge; left is anchored
                            proposedRight  = event.getX();
                            proposedLeft   = clockLeft;
                            float newWidth = proposedRight - proposedLeft;
                            float sf = newWidth / clockWidth;
                            clockScale  = scale * sf;
                            float newExtra = clockExtra * sf;
                            float vOff   = (clockHeight * sf - clockHeight) / 2.0f;
                            proposedTop    = clockTop - vOff;
                            proposedBottom = clockBottom + vOff;
                            boxCenterX          = (int) ((newWidth - newExtra) / 2.0f + proposedLeft);
                            bottomY       = (int) proposedBottom;
                            break;
                        }
                        case 8: {
                            // Drag line 3; ignore moves past line 2, line 1, the box or the allowed band
                            if (line2Rect != null && event.getY() + dragOffsetY + lineSpacing > line2Rect.top) {
                                return true;
                            }
                            if (line1Rect != null && event.getY() + dragOffsetY + lineSpacing > line1Rect.top) {
                                return true;
                            }
                            if (clockRect != null && event.getY() + dragOffsetY < clockRect.bottom) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY + lineSpacing > maxY) {
                                return true;
                            }
                            if (event.getY() + dragOffsetY < minY) {
                                return true;
                            }
                            line3Rect.offsetTo(line3Rect.left, event.getY() + dragOffsetY);
                            line3Y = (int) (event.getY() + dragOffsetY + lineSpacing + rowHeight);
                            saveLine(3, line3Y);
                            invalidate();
                            return true;
                        }
                    }

                    // Shared validation for the box modes (3–7):
                    // reject if the proposed box crosses any guide, band or screen edge
                    if (dragMode > 2 && dragMode < 8) {
                        if (proposedRight > screenWidth) {
                            return true;
                        }
                        if (proposedLeft < 0.0f) {
                            return true;
                        }
                        if (proposedBottom > maxY) {
                            return true;
                        }
                        if (proposedTop < minTop) {
                            return true;
                        }
                        // The scale is never allowed below 0.25, which also rejects a zero or
                        // negative height or width from dragging an edge past the opposite one.
                        if (clockScale < 0.25) {
                            return true;
                        }
                        // The box may not overlap the top-left corner guide region, meaning above
                        // dateGuideY and left of dateGuideX. The next check applies the same rule
                        // to the top-right region.
                        if (showDateGuide && proposedTop < dateGuideY && proposedLeft < dateGuideX) {
                            return true;
                        }
                        if (showWeatherGuide && proposedTop < weatherGuideY && proposedRight > weatherGuideX) {
                            return true;
                        }
                        // In screen coordinates Y grows downward, so the box must stay entirely
                        // above every visible band.
                        if (line1Rect != null && proposedBottom > line1Rect.top) {
                            return true;
                        }
                        if (line2Rect != null && proposedBottom > line2Rect.top) {
                            return true;
                        }
                        if (line3Rect != null && proposedBottom > line3Rect.top) {
                            return true;
                        }

                        // All checks passed — commit the drag result
                        clockCenterX                = boxCenterX;
                        clockBottomY                = bottomY;
                        scale                     = clockScale;
                        clockRect.top               = proposedTop;
                        clockRect.bottom            = proposedBottom;
                        clockRect.left              = proposedLeft;
                        clockRect.right             = proposedRight;
                        // The fractions are persisted on every accepted move, not only on Save.
                        recomputeFractions();
                        invalidate();
                        return true;
                    }
                    break;
                }

                default:
                    break;
            }
            // Returning false for an ACTION_DOWN outside every target lets the touch fall through
            // to the Save, Cancel and Reset buttons under this overlay.
            return false;
        }
    }

    public ButtonsHeightDialog(Activity activity, int line1Y, int line2Y, int line3Y, int lineSpacing) {
        // A full-screen theme makes the overlay coordinates match the screen width and height used
        // for all the geometry.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.activity = activity;

        // Integer division, so a lineSpacing of 140 gives 20, and any lineSpacing under 7 gives 0,
        // which puts the band bottom exactly on the line position.
        this.rowHeight   = lineSpacing / 7;
        this.savedLine1Y = line1Y;
        this.line1Y      = line1Y;
        this.savedLine2Y = line2Y;
        this.line2Y      = line2Y;
        this.savedLine3Y = line3Y;
        this.line3Y      = line3Y;
        this.lineSpacing = lineSpacing;

        // Pull current layout fractions and scale from Launcher
        Launcher launcher = (Launcher) activity;
        this.clockX   = launcher.getClockXPosition();
        this.clockY = launcher.getClockYPosition();
        this.scale          = launcher.getClockZoom();
        // This snapshot is what Cancel and onStop write back unless Save or Reset replaces it
        // first.
        this.savedClockX   = this.clockX;
        this.savedClockY = this.clockY;
        this.savedScale          = this.scale;

        this.screenWidth  = launcher.getScreenWidth();
        this.screenHeight = launcher.getScreenHeight();
        // True when the screen is taller than wide. Only then are all three bands built and saved;
        // otherwise only line 1 is used.
        this.portrait    = this.screenHeight > this.screenWidth;

        // Load visibility flags from Launcher to decide which overlays to draw
        this.wideClock    = !launcher.isTimeFormat24h() || launcher.isSecondsVisible();
        this.showDateGuide = launcher.isDateVisible();
        this.showClock    = launcher.isClockVisible();
        this.showLine1    = launcher.isButtonsVisible01() || launcher.isFoldersButtonsVisible();
        this.showLine2    = launcher.isButtonsVisible234();
        this.showLine3    = launcher.isButtonsVisible789();
        this.showLandscapeLine1 = launcher.isButtonsVisible234() || launcher.isButtonsVisible01();
        this.showWeatherGuide = launcher.isWeatherConditionsVisible();
        this.hasNavBar = launcher.hasNavBar();
    }

    // Reset layout fractions and scale to the built-in defaults
    private void loadLayoutFractions() {
        // The defaults string always splits into three parts, so the error branch is reached only
        // if this literal changes.
        String[] parts = "0.5,0.6,0.5".split(",");
        List<String> list = Arrays.asList(parts);
        if (list.size() == 3) {
            // Writing the defaults into the saved fields as well makes the later onStop persist
            // the defaults instead of the values at open.
            this.scale = this.savedScale = Float.parseFloat(list.get(2));
            this.clockX = this.savedClockX = Float.parseFloat(list.get(0));
            this.clockY = this.savedClockY = Float.parseFloat(list.get(1));
            return;
        }
        Log.e("ButtonsHeightDialog", "Error parsing floats string");
    }

    // Compute drawing constants, reset lines to defaults if out of bounds,
    // inflate the layout XML, and wire up buttons and the guide overlay view.
    private void buildLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        // All drawing sizes and boundary margins are scaled by display density
        this.arrowSize    = (int) (10.0f * density);
        this.handleRadius = (int) (5.0f * density);
        this.edgeMargin   = (int) (20.0f * density);
        this.minTop       = (int) (20.0f * density);
        this.maxY         = this.screenHeight - (int) (20.0f * density);

        // Find the container frame and inflate the dialog content into it
        this.contentContainer = (ViewGroup) findViewById(R.id.save_main_choice_container);
        getLayoutInflater().inflate(R.layout.dialog_height_buttons, this.contentContainer, true);

        // This is width over height; for a 1080x1920 screen it is 0.5625.
        float aspect  = (float) this.screenWidth / this.screenHeight;
        if (this.portrait) {
            float aspWidth = this.screenWidth / 1080.0f;
            // Below an aspect of 0.7 the width ratio is used directly. A 1080 px wide portrait
            // screen gives 1.0, so minY becomes 374. Wider aspects shrink the factor; at aspect
            // 0.75 it is 1.466 - 0.5 = 0.966 times the width ratio.
            float scaledWidth  = (aspect > 0.7f) ? (aspWidth * (1.466f - aspect / 1.5f)) : aspWidth;
            // Minimum line Y derived from scaled width; reset lines to default if any line is
            // outside the allowed band
            this.minY = (int) (374.0f * scaledWidth);
            if (this.line1Y > this.maxY || this.line1Y < this.minY) {
                resetLinesToDefault();
            }
            if (this.line2Y > this.maxY || this.line2Y < this.minY) {
                resetLinesToDefault();
            }
            // The lines must keep at least lineSpacing between them, with line 1 lowest and line 3
            // highest. Any breach restores all three defaults.
            if (this.line2Y > this.line1Y - this.lineSpacing) {
                resetLinesToDefault();
            }
            if (this.line2Y < this.line3Y) {
                resetLinesToDefault();
            }
            if (this.line3Y > this.maxY || this.line3Y < this.minY) {
                resetLinesToDefault();
            }
            if (this.line3Y > this.line2Y - this.lineSpacing) {
                resetLinesToDefault();
            }
            // clockY is measured up from the screen bottom. With height 1920 and fraction
            // 0.6, clockBottomY is 1920 - 1152 = 768.
            this.clockBottomY   = this.screenHeight - (int) (this.screenHeight * this.clockY);
            this.clockHalfHeight = (int) (this.screenHeight * 0.13f);
            this.clockHalfWidth  = (int) (this.screenWidth  * 0.54f);
            this.clockExtraWidth = this.wideClock ? (int) (this.screenWidth * 0.14) : 0;
            this.clockCenterX   = (int) (this.screenWidth * this.clockX);

            // Corner guide positions derived from scaled width
            if (this.showDateGuide) {
                this.dateGuideY = this.minY;
                this.dateGuideX = (int) (this.screenWidth * 0.2f);
            }
            if (this.showWeatherGuide) {
                this.weatherGuideY = this.minY;
                this.weatherGuideX = this.screenWidth - (int) (this.screenWidth * 0.31f);
            }
        } else {
            // Screens wider than 1.8 times their height scale from height against 1080; others
            // scale from width against 1920. Either way 1.0 means minY of 374.
            float scaledWidth = aspect > 1.8f ? this.screenHeight / 1080.0f : this.screenWidth / 1920.0f;
            this.minY = (int) (374.0f * scaledWidth);
            if (this.line1Y > this.maxY || this.line1Y < this.minY) {
                resetLinesToDefault();
            }
            // Here heightOffset is added before the conversion. A fraction of 0.6 becomes 0.45, so
            // on a 1080 px tall screen clockBottomY is 1080 - 486 = 594.
            this.clockBottomY   = this.screenHeight - (int) (this.screenHeight * (this.clockY + heightOffset));
            this.clockHalfHeight = (int) (this.screenHeight * 0.27f);
            this.clockHalfWidth  = (int) (this.screenWidth  * 0.26f);
            this.clockExtraWidth = this.wideClock ? (int) (this.screenWidth * 0.065) : 0;

            if (this.showDateGuide) {
                this.dateGuideY = this.minY;
                this.dateGuideX = (int) (this.screenWidth * 0.1f);
            }
            if (this.hasNavBar) {
                this.navBarShift   = (int) (this.screenWidth * 0.03);
                // With a navigation bar, the clock is moved left by 3% of the width.
                // recomputeFractions adds it back.
                this.clockCenterX  = (int) (this.screenWidth * this.clockX) - this.navBarShift;
                if (this.showWeatherGuide) {
                    this.weatherGuideY = this.minY;
                    this.weatherGuideX = this.screenWidth - (int) (this.screenWidth * 0.23f);
                }
            } else {
                this.clockCenterX = (int) (this.screenWidth * this.clockX);
                if (this.showWeatherGuide) {
                    this.weatherGuideY = this.minY;
                    this.weatherGuideX = this.screenWidth - (int) (this.screenWidth * 0.16f);
                }
            }
        }

        Button saveButton  = (Button) this.contentContainer.findViewById(R.id.btnSave);
        Button cancelButton = (Button) this.contentContainer.findViewById(R.id.btnCancel);
        Button resetButton  = (Button) this.contentContainer.findViewById(R.id.btnReset);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Overlay view sits on top of all inflated content and captures touch events
        LayoutGuideView guideView = new LayoutGuideView(this.activity);
        // The overlay is added last, so it draws above the inflated content and gets touches
        // first.
        this.contentContainer.addView(guideView);
    }

    // Reset the layout fractions to the defaults, persist them, close the dialog
    // and clear the stored button adjustments.
    private void resetAndSaveAll() {
        // loadLayoutFractions also overwrites the saved snapshot, so the onStop triggered by
        // dismiss persists the defaults rather than the values at open.
        loadLayoutFractions();
        saveFractions(this.savedClockX, this.savedClockY, this.savedScale);
        dismiss();
        Launcher launcher = (Launcher) this.activity;
        // The stored per-line adjustment preferences are cleared to 0 along with the fractions.
        launcher.putIntPreference("buttonsLine1Adjustment", 0);
        launcher.putIntPreference("buttonsLine2Adjustment", 0);
        launcher.putIntPreference("buttonsLine3Adjustment", 0);
        launcher.putIntPreference("buttonsAlbumAdjustment", 0);
    }

    // Persist a single line's Y position via Launcher
    private void saveLine(int lineIndex, int yPosition) {
        Launcher launcher = (Launcher) this.activity;
        launcher.saveButtonsLine(lineIndex, yPosition);
    }

    // Persist the three layout fraction values via Launcher
    private void saveFractions(float clockX, float clockY, float scale) {
        Launcher launcher = (Launcher) this.activity;
        launcher.saveClockPosition(clockX, clockY, scale);
    }

    // Place the three lines at 2, 4 and 6 times lineSpacing above the screen bottom,
    // persist them and reset the layout fractions.
    private void resetLinesToDefault() {
        // Lines are placed 2, 4 and 6 spacings up from the bottom. With height 1920 and
        // lineSpacing 100 they land at 1720, 1520 and 1320, which satisfies the ordering checks in
        // buildLayout.
        this.savedLine1Y = this.line1Y = this.screenHeight - this.lineSpacing * 2;
        this.savedLine2Y = this.line2Y = this.screenHeight - this.lineSpacing * 4;
        this.savedLine3Y = this.line3Y = this.screenHeight - this.lineSpacing * 6;
        saveLine(1, this.line1Y);
        saveLine(2, this.line2Y);
        saveLine(3, this.line3Y);
        loadLayoutFractions();
        // The defaults are persisted immediately, and the saved fields hold them, so Cancel and
        // onStop keep them.
        saveFractions(this.savedClockX, this.savedClockY, this.savedScale);
    }

    // Recompute the three layout fractions from the current drag state and persist them
    private void recomputeFractions() {
        if (this.portrait) {
            this.clockX   = this.clockCenterX / (float) this.screenWidth;
            this.clockY = (this.screenHeight - this.clockBottomY) / (float) this.screenHeight;
        } else {
            // Undo the vertical offset applied in buildLayout()
            this.clockY = ((this.screenHeight - this.clockBottomY) / (float) this.screenHeight) - heightOffset;
            if (this.hasNavBar) {
                // navBarShift is added back to undo the shift applied to clockCenterX in buildLayout.
                this.clockX = (this.clockCenterX + this.navBarShift) / (float) this.screenWidth;
            } else {
                this.clockX = this.clockCenterX / (float) this.screenWidth;
            }
        }
        saveFractions(this.clockX, this.clockY, this.scale);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btnSave) {
            // Commit current live state as the new saved baseline, then close
            this.savedLine1Y = this.line1Y;
            // Lines 2 and 3 exist only in the three-band layout, so they are saved and restored
            // only there.
            if (this.portrait) {
                this.savedLine2Y = this.line2Y;
                this.savedLine3Y = this.line3Y;
            }
            this.savedClockX   = this.clockX;
            this.savedClockY = this.clockY;
            this.savedScale          = this.scale;
            dismiss();
            return;
        }

        if (id == R.id.btnCancel) {
            // Restore all values to the snapshot taken when the dialog opened
            saveLine(1, this.savedLine1Y);
            if (this.portrait) {
                saveLine(2, this.savedLine2Y);
                saveLine(3, this.savedLine3Y);
            }
            saveFractions(this.savedClockX, this.savedClockY, this.savedScale);
            dismiss();
            return;
        }

        if (id == R.id.btnReset) {
            resetAndSaveAll();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before the content view is set, which is why
        // requestWindowFeature comes first.
        setContentView(R.layout.dialog_save_position_choice);
        // buildLayout looks up the container inside this content view, so it must run after
        // setContentView.
        buildLayout();
    }

    @Override
    protected void onStop() {
        // onStop always persists the saved snapshot. Whatever Save, Cancel or Reset last put in
        // the saved fields becomes the stored state, including when the dialog closes any other
        // way.
        if (this.portrait) {
            saveLine(1, this.savedLine1Y);
            saveLine(2, this.savedLine2Y);
            saveLine(3, this.savedLine3Y);
        } else {
            saveLine(1, this.savedLine1Y);
        }
        saveFractions(this.savedClockX, this.savedClockY, this.savedScale);
        super.onStop();
    }
}
