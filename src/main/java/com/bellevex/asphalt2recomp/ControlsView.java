/*
 * Draws on-screen touch controls over the game and turns touches into a button bit mask that it
 * reports to a Listener. The layout comes from RaceTouchLayout. With raceControls set, the race
 * layout uses uiLayout and pspAspect; otherwise the psp layout uses display density, and both
 * layouts are shrunk by the safe insets. Any change of size, insets or mode rebuilds the layout
 * through layoutButtons. Every touch event, visibility change, relayout or release re-reads
 * touches.buttons() through setPressedButtons, which calls the listener only when the mask
 * differs. onDraw reads the current layout on each frame and can overlay a frame-rate badge whose
 * text setFrameRate supplies.
 */
package com.bellevex.asphalt2recomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Draws semi-transparent touch controls over the game surface and
 * feeds their state through a touch model.
 */
final class ControlsView extends View {
    /**
     * Receives the whole pressed-button mask, and only when it differs from the mask reported
     * before.
     */
    interface Listener {
        void buttonsChanged(int mask);
    }

    private final Listener listener;
    /**
     * Owns pointer tracking and the active layout; the view keeps no copy of the layout and reads
     * it back through touches.layout() each time.
     */
    private final RaceTouchModel touches;
    /**
     * Indexed by Icon ordinal; a slot stays null when its asset cannot be opened or decoded, and
     * drawIcon then falls back to the text label.
     */
    private final Bitmap[] icons = new Bitmap[RaceTouchLayout.Icon.values().length];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Rect sourceBounds = new Rect();
    /**
     * Last mask sent to the listener; onDraw also uses it to highlight the buttons that have no
     * icon.
     */
    private int pressed;
    private boolean raceControls;
    private int uiLayout;
    private boolean pspAspect;
    private boolean buttonsVisible = true;
    private boolean frameRateVisible;
    /**
     * Once setSafeInsets has been called, onApplyWindowInsets stops overwriting the inset fields
     * for the life of the view.
     */
    private boolean suppliedInsets;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private int insetBottom;
    /**
     * Shown until setFrameRate receives a number, and again whenever it receives NaN.
     */
    private String frameRate = "— FPS";

    ControlsView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // The first layout is built for a zero-size view; onSizeChanged replaces it once real
        // dimensions are known.
        touches = new RaceTouchModel(RaceTouchLayout.psp(
                0, 0, 0, 0, 0, 0,
                getResources().getDisplayMetrics().density));
        loadIcon(context, RaceTouchLayout.Icon.NOS, "NOS.png");
        loadIcon(context, RaceTouchLayout.Icon.BRAKE, "Brake.png");
        loadIcon(context, RaceTouchLayout.Icon.PAUSE, "Pause.png");
        loadIcon(context, RaceTouchLayout.Icon.CAMERA, "Camera.png");
        paint.setFilterBitmap(true);
        setFocusable(false);
        describeControls();
    }

    private void loadIcon(Context context, RaceTouchLayout.Icon icon, String name) {
        try (InputStream input = context.getAssets().open("controls/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // Icon source rectangles are unscaled bitmap pixels.
            icons[icon.ordinal()] = BitmapFactory.decodeStream(input, null, options);
            // decodeStream returns null for undecodable data instead of throwing, so that case is
            // logged apart from the IOException below.
            if (icons[icon.ordinal()] == null) Log.w("AsphaltControls", "Cannot decode " + name);
        } catch (IOException e) {
            Log.w("AsphaltControls", "Cannot load " + name, e);
        }
    }

    void setRaceControls(boolean race) {
        if (raceControls == race) return;
        raceControls = race;
        // getWidth and getHeight may still be zero here before the first layout pass;
        // onSizeChanged then lays the buttons out again.
        layoutButtons(getWidth(), getHeight());
        describeControls();
    }

    void setUILayout(int layout) {
        setUILayout(layout, false);
    }

    void setUILayout(int layout, boolean psp) {
        // Any value other than 1 folds to 0, so 2 or -1 both select layout 0.
        layout = layout == 1 ? 1 : 0;
        if (uiLayout == layout && pspAspect == psp) return;
        uiLayout = layout;
        pspAspect = psp;
        // Only the race layout reads uiLayout and pspAspect, so the psp layout is left alone;
        // setRaceControls applies the stored values when it relayouts.
        if (raceControls) layoutButtons(getWidth(), getHeight());
    }

    void setButtonsVisible(boolean visible) {
        if (buttonsVisible == visible) return;
        buttonsVisible = visible;
        // The model is told first and its mask is then re-read, so any change it makes to held
        // buttons reaches the listener.
        touches.setControlsVisible(visible);
        setPressedButtons(touches.buttons());
        describeControls();
        invalidate();
    }

    void setFrameRateVisible(boolean visible) {
        if (frameRateVisible == visible) return;
        frameRateVisible = visible;
        invalidate();
    }

    void setSafeInsets(int left, int top, int right, int bottom) {
        // Set even when the values are unchanged, so a later call with the same insets still
        // blocks window insets from taking over.
        suppliedInsets = true;
        // Negative insets are clamped before the comparison, so (-5, 0, 0, 0) counts as equal to
        // the current (0, 0, 0, 0) and causes no relayout.
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.max(0, right);
        bottom = Math.max(0, bottom);
        if (insetLeft == left && insetTop == top
                && insetRight == right && insetBottom == bottom) return;
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        layoutButtons(getWidth(), getHeight());
    }

    private void describeControls() {
        if (!buttonsVisible) {
            setContentDescription("On-screen controls hidden");
            return;
        }
        setContentDescription(raceControls
                ? "Race controls: left half steer left, right half steer right, NOS, Brake, Pause and Camera"
                : "Game controls: direction pad, Cross accelerate, Square, Circle, Triangle, Select and Start");
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        // Explicitly supplied insets win; the window insets are passed on unchanged without being
        // read.
        if (suppliedInsets) return windowInsets;
        insetLeft = windowInsets.getSystemWindowInsetLeft();
        insetRight = windowInsets.getSystemWindowInsetRight();
        insetTop = windowInsets.getSystemWindowInsetTop();
        insetBottom = windowInsets.getSystemWindowInsetBottom();
        // Cutout safe insets exist only from API 28; each side keeps the larger of the two, so a
        // 24 px status bar under an 80 px notch gives a top inset of 80.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && windowInsets.getDisplayCutout() != null) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
            insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
            insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
            insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
        }
        layoutButtons(getWidth(), getHeight());
        return windowInsets;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        layoutButtons(width, height);
    }

    private void layoutButtons(int width, int height) {
        // Density is used only by the psp layout.
        float density = getResources().getDisplayMetrics().density;
        touches.setLayout(raceControls
                ? RaceTouchLayout.race(width, height, insetLeft, insetTop,
                        insetRight, insetBottom, uiLayout, pspAspect)
                : RaceTouchLayout.psp(width, height, insetLeft, insetTop,
                        insetRight, insetBottom, density));
        // The mask is re-read after every relayout so that the listener and the highlight follow
        // the new layout.
        setPressedButtons(touches.buttons());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextAlign(Paint.Align.CENTER);
        RaceTouchLayout layout = touches.layout();
        // With the buttons hidden, the loop condition skips every button but still lets the
        // frame-rate badge draw below.
        for (int i = 0; buttonsVisible && i < layout.buttons.length; i++) {
            RaceTouchLayout.Button button = layout.buttons[i];
            bounds.set(button.left, button.top, button.right, button.bottom);
            if (button.icon != null) {
                // Icon buttons take their pressed state from the model by index, while text
                // buttons test their bit against the pressed mask.
                drawIcon(canvas, button, touches.isButtonPressed(i));
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((pressed & button.mask) != 0
                    ? Color.argb(175, 44, 133, 230) : Color.argb(85, 12, 18, 28));
            // The same shape is drawn twice, first filled and then outlined, both in the current
            // bounds.
            shape(canvas, button);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke scales with density but never goes below 1 px.
            paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
            paint.setColor(Color.argb(165, 235, 241, 255));
            shape(canvas, button);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(225, 245, 247, 255));
            // A one-character label gets 57% of the button height and a longer one 38%, so on a
            // 100 px tall button "X" is drawn at 57 px.
            paint.setTextSize(bounds.height() * (button.label.length() > 1 ? 0.38f : 0.57f));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their mean moves the
            // baseline until the glyph box is centred on centerY.
            canvas.drawText(button.label, bounds.centerX(),
                    bounds.centerY() - (metrics.ascent + metrics.descent) / 2f, paint);
        }
        if (frameRateVisible) drawFrameRate(canvas);
    }

    private void drawIcon(Canvas canvas, RaceTouchLayout.Button button, boolean down) {
        paint.setStyle(Paint.Style.FILL);
        if (down) {
            paint.setColor(Color.argb(50, 44, 133, 230));
            shape(canvas, button);
        }
        Bitmap bitmap = icons[button.icon.ordinal()];
        if (bitmap != null) {
            // Paint alpha 128 draws the bitmap at about half opacity.
            paint.setAlpha(128);
            // Icon source rectangles are in unscaled bitmap pixels, which is why loadIcon turns
            // off inScaled.
            sourceBounds.set(button.icon.sourceLeft, button.icon.sourceTop,
                    button.icon.sourceRight, button.icon.sourceBottom);
            canvas.drawBitmap(bitmap, sourceBounds, bounds, paint);
        } else {
            // Fallback label at 25% of the height, with its baseline on the centre, so the text
            // sits just above the middle; the centre alignment comes from onDraw.
            paint.setColor(Color.argb(113, 245, 247, 255));
            paint.setTextSize(bounds.height() * 0.25f);
            canvas.drawText(button.label, bounds.centerX(), bounds.centerY(), paint);
        }
    }

    void setFrameRate(double framesPerSecond) {
        // Locale.US keeps a dot as the decimal separator; 59.94 becomes "59.9 FPS".
        String next = Double.isNaN(framesPerSecond)
                ? "— FPS"
                : String.format(Locale.US, "%.1f FPS", framesPerSecond);
        // Redraws only when the visible text changes, so repeated samples with the same rounding
        // cost nothing.
        if (!next.equals(frameRate)) {
            frameRate = next;
            invalidate();
        }
    }

    private void drawFrameRate(Canvas canvas) {
        // Race mode uses 1.5 times the layout scale; otherwise density is capped by the usable
        // height divided by 330, e.g. 1080 px with no insets gives 3.27, so a density of 2.75
        // stays 2.75.
        float density = raceControls ? touches.layout().scale * 1.5f
                : Math.min(getResources().getDisplayMetrics().density,
                        Math.max(1, getHeight() - insetTop - insetBottom) / 330f);
        // A zero scale or zero badge width means there is nowhere to draw.
        if (density <= 0f || touches.layout().fpsWidth <= 0f) return;
        float inset = 3f * density;
        float left = touches.layout().fpsLeft;
        float top = touches.layout().fpsTop;
        // The paint is shared with the controls, so its typeface is saved here and restored at the
        // end.
        Typeface typeface = paint.getTypeface();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(10f * density);
        // When the text plus padding at full size is wider than fpsWidth, text and padding shrink
        // by the same factor: 100 available against 125 needed gives 0.8.
        float fit = Math.min(1f, touches.layout().fpsWidth
                / (paint.measureText(frameRate) + inset * 2f));
        density *= fit;
        inset *= fit;
        paint.setTextSize(10f * density);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Font height plus one density unit above and below; the baseline at top + density -
        // ascent leaves exactly that top margin.
        float height = metrics.descent - metrics.ascent + density * 2f;
        paint.setColor(Color.argb(190, 0, 0, 0));
        canvas.drawRoundRect(left, top, left + inset * 2f + paint.measureText(frameRate),
                top + height, density * 2f, density * 2f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(frameRate, left + inset, top + density - metrics.ascent, paint);
        paint.setTypeface(typeface);
    }

    private void shape(Canvas canvas, RaceTouchLayout.Button button) {
        // The corner radius is a fixed 9 px and is not scaled by density.
        if (button.round) canvas.drawOval(bounds, paint);
        else canvas.drawRoundRect(bounds, 9f, 9f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel drops every pointer at once; the mask read below then reports the release.
        if (action == MotionEvent.ACTION_CANCEL) touches.cancel();
        else if (action == MotionEvent.ACTION_DOWN) {
            touches.beginGesture(event.getPointerId(0), event.getX(0), event.getY(0));
        } else {
            // Index of the pointer that is lifting, or -1 for moves and new pointers, so that
            // pointer gets no move.
            int ended = action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_UP
                    ? event.getActionIndex() : -1;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == ended) continue;
                // The other pointers are moved first, so the model sees their current positions
                // before the down or up below.
                touches.pointerMove(event.getPointerId(i), event.getX(i), event.getY(i));
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                int index = event.getActionIndex();
                touches.pointerDown(event.getPointerId(index), event.getX(index), event.getY(index));
            } else if (ended >= 0) touches.pointerUp(event.getPointerId(ended));
        }
        // The mask is re-read after every event, whatever kind of event it was.
        setPressedButtons(touches.buttons());
        invalidate();
        // The final up counts as a click for accessibility, to match the overridden onTouchEvent.
        if (action == MotionEvent.ACTION_UP) performClick();
        // Every event is consumed so later pointers of the gesture keep arriving.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus releases everything, so no button stays held while the view gets no
        // touches.
        if (!hasWindowFocus) release();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Reports the click as handled whatever the superclass returned.
        return true;
    }

    void release() {
        touches.release();
        // Reports 0 to the listener only if something was pressed, since setPressedButtons skips
        // equal masks.
        setPressedButtons(0);
        invalidate();
    }

    private void setPressedButtons(int mask) {
        // Same mask as before: no callback and no redraw.
        if (mask == pressed) return;
        pressed = mask;
        listener.buttonsChanged(mask);
        invalidate();
    }
}
