/*
 * Draws one input field of the keypad: a label wrapped to at most three lines, above a box showing
 * one asterisk per entered character. The label comes from the shared Settings2 instance: the
 * title for key index 0, the label for index 1, and none otherwise. measureHeight must run first,
 * because it fills the wrapped lines, text height, padding, width and row height that onDraw and
 * drawMask use. Painting happens only after requestRedraw, and a press inside the drawn box
 * reports keyIndex to the PageNavigator.
 */
package com.welrotec.idgo800.internal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import com.welrotec.idgo800.internal.callback.PageNavigator;
import com.welrotec.idgo800.internal.common.Alignment;
import com.welrotec.idgo800.internal.settings.Settings2;

public class KeyView extends View {

    @SuppressWarnings("unused")
	private static final String TAG = KeyView.class.getSimpleName();
    private PageNavigator listener;
    private int keyIndex;
    private float labelTextSize, textSize;
    private int textHeight, padding, measuredHeight;
    private float density;
    private int availableWidth;
    private Paint fillPaint;
    private boolean truncated;
    private Paint.FontMetrics labelMetrics;//label TextPaint
    private Paint.FontMetrics textMetrics;//mask TextPaint
    private Settings2 style;
    private Alignment alignment;
    private Paint labelPaint;
    private Paint borderPaint;
    private Paint sizePaint;
    private TextPaint maskPaint;
    private ArrayList<String> lines;
    private Rect textBounds;
    private Paint measurePaint;
    /**
     * Package-visible so the layout can clear it while resizing; while it is false, onDraw paints
     * nothing.
     */
    boolean needsRedraw;
    private int rowHeight;
    private Context context;
    private int drawY;
    private boolean selected;
    /**
     * Number of characters entered, shown as that many asterisks; it changes only through
     * adjustCount and never drops below zero.
     */
    private int count;
    /**
     * Box area from the last drawMask call. It stays empty until the first draw, and Rect.contains
     * is false for an empty rect, so touches are ignored until then.
     */
    private Rect hitRect;

    public KeyView(Context context,PageNavigator listener ,int keyIndex) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.keyIndex = keyIndex;

        this.style = Settings2.getInstance();
        setWillNotDraw(false);
        lines = new ArrayList<String>();
        textBounds = new Rect();
        measurePaint = new Paint();
        hitRect = new Rect();
        labelMetrics = new Paint.FontMetrics();
        textMetrics = new Paint.FontMetrics();
        getDeviceDensity();
        // The label size is style.textSize scaled by density, and the mask text size is
        // style.minHeight scaled by density; for example, 14 at density 2 gives 28 pixels.
        this.labelTextSize = (style.textSize)*density;
        this.textSize = (style.minHeight)*density;
        measurePaint.setTextSize(labelTextSize);
        measurePaint.setTextAlign(Paint.Align.CENTER);
        alignment = style.position;
        //label title and label color and alignment
        labelPaint = new Paint();
        alignment = style.position;
        // The Paint alignment chosen here must match the x position that getLabelStartPosition
        // returns for the same Alignment, because drawText anchors the text at that x.
        switch (alignment){
            case LEFT:
                labelPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case CENTER:
                labelPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        labelPaint.getFontMetrics(labelMetrics);
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(style.cursorColor);
        labelPaint.setTextSize(labelTextSize);

        //Rectangle which shows number of characters entered
        borderPaint = new Paint();
        // Until setState is first called, the box combines the unselected border colour with the
        // selected fill colour.
        borderPaint.setColor(style.highlightTextColor);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setTextSize(textSize);

        //masking of the number of characters entered
        sizePaint = new Paint();
        sizePaint.setColor(style.cursorColor);
        sizePaint.setTextSize(labelTextSize);
        sizePaint.setTextSize(textSize);
        sizePaint.setStrokeWidth(2 * density);
        sizePaint.setTextAlign(Paint.Align.CENTER);
        sizePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        sizePaint.getFontMetrics(textMetrics);
        maskPaint = new TextPaint(sizePaint);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(style.pressedColor);
    }

    public final int measureHeight(int width) {
        // Padding is five density-independent pixels, for example 10 at density 2; the wrap limit,
        // the line spacing and the box placement all use it.
        padding = Math.round(5.0f * density);
        availableWidth = width;
        measuredHeight = 0;
        String title = "";

        // Only indices 0 and 1 have text. Any other index leaves the title empty and textHeight at
        // 0, so the height is just the box row.
        if (keyIndex == 0) {
            title = style.title;
        }
        if (keyIndex == 1) {
            title = style.label;
        }
        if (!TextUtils.isEmpty(title)) {
            measurePaint.getTextBounds(title, 0, title.length(), textBounds);
            textHeight = textBounds.height();
        } else {
            textHeight = 0;
        }
        //height includes number of lines and text height and padding
        if (textHeight > 0) {
            lines.clear();
            String weight = "";
            if (keyIndex == 0) {
                weight = style.title;
            } else if (keyIndex == 1) {
                weight = style.label;
            }
            if (!TextUtils.isEmpty(weight)) {
                // split the text at line breaks and wherever a line gets too wide
                String line = "";
                // Characters are appended one at a time. Once the line is wider than
                // availableWidth minus four paddings, it is stored together with the character
                // that overflowed. A newline stores the line without the newline itself, and two
                // newlines in a row store an empty line.
                for (int index = 0; index < weight.length(); index++) {
                    if (weight.charAt(index) == '\n') {
                        lines.add(line);
                    } else {
                        line += weight.charAt(index);
                        int threshold = 0;
                        if (!TextUtils.isEmpty(line)) {
                            measurePaint.getTextBounds(line, 0,line.length(), textBounds);
                            threshold = textBounds.width();
                        }
                        // For example, width 600 at density 2 gives a limit of 600 - 40 = 560
                        // pixels; while the line is within it, continue skips the reset below.
                        if (threshold <= (availableWidth - padding * 4)) {
                            continue;
                        }
                        lines.add(line);
                    }
                    line = "";
                }
                if (line.length() > 0) {
                    lines.add(line);
                }
                truncated = false;
            }
            // Any wrap reserves room for three lines because onDraw draws at most three; for
            // example, textHeight 20 and padding 10 give 90, against 30 for a single line.
            if (lines.size() > 1) {
                this.measuredHeight = (3 * (textHeight + padding));
            } else {
                this.measuredHeight = (textHeight + padding);
            }
        }
        this.rowHeight = Math.round(60.0f*density);
        // The box row is 60 density-independent pixels plus three paddings: drawMask adds two of
        // them above the box, and one lies below. With density 2 and the 90 from above, this
        // returns 90 + 120 + 30 = 240.
        this.measuredHeight += (rowHeight+ 3 * padding);
        return this.measuredHeight;
    }

    private void getDeviceDensity() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    public final void requestRedraw() {
        needsRedraw = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needsRedraw) {
            drawY = textHeight;
            int lineCount = lines.size();
            if (lines != null && lineCount > 0) {
                // Only the first three lines are drawn. The third is cut by up to three characters
                // and given "...".
                if (lineCount > 3) {
                    lineCount = 3;
                    truncated = true;
                } else if (lineCount == 3) {
                    lineCount = 3;
                }
                for (int i = 0; i < lineCount; i++) {
                    // The third line loses its last three characters before "..." is added, so
                    // "abcdef" becomes "abc..." and a line of three or fewer characters becomes
                    // just "...".
                    if (truncated && i == 2) {
                        String line = lines.get(i);
                        line = line.substring(0, Math.max(0, line.length() - 3)) + "...";
                        canvas.drawText(line, getLabelStartPosition(), drawY,labelPaint);
                    } else {
                        canvas.drawText((String) lines.get(i), getLabelStartPosition(),
                                drawY, labelPaint);
                    }
                    // Each line moves drawY down by one line height plus padding, and the last
                    // line only by padding, so drawMask starts its box below the drawn text.
                    if (i == lineCount - 1) {
                        drawY += padding;
                    } else {
                        drawY += (textHeight + padding);
                    }
                }
            }
            drawMask(canvas);
        }
    }

    /**
     * LEFT uses the left edge of textBounds, which holds the result of measureHeight's latest
     * getTextBounds call. CENTER uses the middle of availableWidth and RIGHT its end, matching
     * labelPaint's alignment.
     */
    private int getLabelStartPosition() {
        int pos = 0;
        switch (alignment) {
            case LEFT:
                pos = textBounds.left;
                break;
            case CENTER:
                pos = (availableWidth / 2);
                break;
            case RIGHT:
                pos = availableWidth;
                break;
        }
        if (pos < textBounds.left) {
            pos = textBounds.left + padding;
        }
        return pos;
    }

    private void drawMask(Canvas canvas) {
        String source = "";
        int widthToCompare;
        int index = 0;
        // The box is sized to fit sixteen 'w' characters at the mask text size, plus one padding
        // on each side.
        for (index = 0; index < 16; index++)
            source = source  + "w";
        Rect size = new Rect();
        sizePaint.getTextBounds(source, 0,source.length(), size);
        widthToCompare = size.width() + (2 * padding);
        int left = 0;
        // A box that fits is centred; for example, width 600 and box width 420 give left 90.
        // Otherwise the box is inset by one padding on both sides.
        if (availableWidth > widthToCompare) {
            left = ((availableWidth - widthToCompare) / 2);
        } else {
            left = padding;
            widthToCompare = availableWidth - (2 * padding);
        }
        drawY += (2 * padding);
        canvas.drawRect(left, drawY, (left + widthToCompare), (drawY + rowHeight),
                borderPaint);
        canvas.drawRect(left, drawY, (left + widthToCompare), (drawY + rowHeight),
                fillPaint);
        hitRect.set(left, drawY, (left + widthToCompare), (drawY + rowHeight));
        index = 0;
        String asterisk = "";
        for (index = 0; index < count; index++) {
            asterisk += "*";
        }
          // The layout takes its width and line spacing from the box. The canvas is shifted to the
          // box's horizontal centre and half a text size above its vertical centre, and restore
          // undoes the shift for later drawing.
          StaticLayout layout = new StaticLayout(asterisk, maskPaint,hitRect.width(), Layout.Alignment.ALIGN_NORMAL, hitRect.height(),hitRect.height(), false);
          canvas.save();
          canvas.translate(hitRect.exactCenterX(),hitRect.exactCenterY() - maskPaint.getTextSize() / 2); //Calculates the X,Y coordinates to be used in draw
          layout.draw(canvas);
          canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_DOWN inside the box is consumed, which also makes the view receive the
        // rest of that gesture; every other event returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int X = (int) event.getX();
                int Y = (int) event.getY();
                if (hitRect.contains(X, Y)) {
                    listener.select(keyIndex);
                    invalidate();
                    return true;
                } else
                    return false;
        }
        return false;
    }

    /**
     * A selected view uses highlightColor for the border and pressedColor for the fill, an
     * unselected one highlightTextColor and pressedTextColor; the new colours show on the redraw
     * that invalidate schedules.
     */
    public void setState(boolean selected) {
        this.selected = selected;
        if (selected) {
            this.borderPaint.setColor(style.highlightColor);
            this.fillPaint.setColor(style.pressedColor);

        } else {
            this.borderPaint.setColor(style.highlightTextColor);
            this.fillPaint.setColor(style.pressedTextColor);
        }
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public int getLength() {
        return count;
    }

    // -20 removes one character, -10 leaves the count unchanged, anything else adds one
    public final void adjustCount(int cmd) {
        switch (cmd) {
            case -20:
                // Removing at zero does nothing, so the count never goes negative; adding has no
                // upper bound here.
                if (count > 0) {
                    count--;
                }
                break;
            case -10:
                break;
            default:
                count++;
                break;
        }
        invalidate();
    }

    /**
     * Drops the paints, rects and metrics, so the view must not be measured or drawn after this
     * call, because those paths use them.
     */
    public final void release() {
        labelMetrics =null;
        textMetrics=null;
        labelPaint = null;
        borderPaint = null;
        sizePaint =null;
        hitRect =null;
        textBounds =null;
        measurePaint =null;
        fillPaint = null;
        if (lines != null && lines.size() > 0) {
            lines.clear();
        }

    }

}
