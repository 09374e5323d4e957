/*
 * Lays out the keypad screen: an optional logo strip, one or two KeyViews in a scroll view, and a
 * ShuffledKeypadView panel. The scroll view and the panel each take half of the height left after
 * the logo. As the PageNavigator, this layout takes selections and count commands, updates the
 * matching KeyView and passes its resulting length to panel.setState. The public view fields must
 * be set before layoutKeypad runs, and show must follow it, because layoutKeypad stops key drawing
 * and show restarts it.
 */
package com.welrotec.idgo800.internal.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welrotec.idgo800.internal.callback.PageNavigator;
import com.welrotec.idgo800.internal.callback.SizeListener;
import com.welrotec.idgo800.internal.common.Alignment;
import com.welrotec.idgo800.internal.settings.Settings2;

@SuppressWarnings("deprecation")
public final class KeypadLayout extends LinearLayout implements PageNavigator {
	public boolean hasLogo;
	public ScrollView scrollView;
	public Paint borderPaint;
	public Context context;
	public SizeListener config;
	public float density;
	public int keypadWidth;
	public int keypadHeight;
	public int logoHeight;
	public LinearLayout logoContainer;
	public LinearLayout contentContainer;
	public ImageView logoView;
	public Bitmap logoBitmap;
	public Bitmap placeholderBitmap;
	public KeyView leftKeys, rightKeys;
	public ShuffledKeypadView panel;
	public Rect clipRect;
	public Settings2 style;
	private boolean drawBounds;
	private boolean scrollNeeded;

	public KeypadLayout(Context context, SizeListener slistener) {
		super(context);
		this.context = context;
		this.config = slistener;
		this.style = Settings2.getInstance();
		// Display density is rounded up to a whole number, so 1.5 becomes 2 and 2.625 becomes 3;
		// margins here therefore grow in whole steps, unlike the exact density that KeyView uses.
		density = (int) Math
				.ceil(this.context.getResources().getDisplayMetrics().density);
		borderPaint = new Paint();
		borderPaint.setColor(style.textColor);
		setWillNotDraw(false);
	}

	/** Case numbers of the alignment switches by Alignment ordinal: 1 left, 2 centre, 3 right. */
	public static int[] alignmentMap() {
		int[] map = new int[Alignment.values().length];
		map[Alignment.LEFT.ordinal()] = 1;
		map[Alignment.CENTER.ordinal()] = 2;
		map[Alignment.RIGHT.ordinal()] = 3;
		return map;
	}

	public static Bitmap scaleBitmap(Bitmap originalBitmap, int w, int h) {
		Bitmap scaledBitmap = originalBitmap;
		float ratio = (float) originalBitmap.getWidth()
				/ originalBitmap.getHeight();
		// A bitmap smaller than the target on both sides is returned unscaled. Otherwise it is
		// fitted inside w by h with its aspect ratio kept; for example, 400x200 into 1080x100
		// gives 200x100.
		if ((w > originalBitmap.getWidth())
				&& (h > originalBitmap.getHeight())) {
			return scaledBitmap;
		}
		if ((w / ratio) <= h) {
			h = (int) (w / ratio);
		} else {
			w = (int) (h * ratio);
		}
		scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
		return scaledBitmap;
	}

	public final void layoutKeypad(int width, int height) {
		drawBounds = false;
		// Key views that already have a size stay blank from here until show calls requestRedraw.
		if (leftKeys.getWidth() > 0 && leftKeys.getHeight() > 0) {
			leftKeys.needsRedraw = false;
		}
		if (rightKeys.getWidth() > 0 && rightKeys.getHeight() > 0) {
			rightKeys.needsRedraw = false;
		}
		keypadWidth = width;
		keypadHeight = height;
		logoHeight = 0;
		if (hasLogo) {
			// For example, a 1080x1920 portrait area gets a 192 pixel logo strip, and keypadHeight
			// keeps the remaining 1728 below it.
			if (keypadWidth > keypadHeight) {//change percentage according to your view
				logoHeight = (int) (keypadHeight * 0.17);//landscape view
			} else {
				logoHeight = (int) (keypadHeight * 0.1);//portrait view
			}
			LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, logoHeight);
			lParams.gravity = Gravity.CENTER;
			logoContainer.setLayoutParams(lParams);
			if(style.backgroundImage !=null){
				lParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (logoHeight-10));
				logoBitmap = scaleBitmap(style.backgroundImage,keypadWidth,logoHeight);
				logoView.setImageBitmap(logoBitmap);
				logoView.setScaleType(ScaleType.CENTER_INSIDE);
				logoView.setAdjustViewBounds(true);
				lParams.gravity = Gravity.CENTER;
				lParams.leftMargin = lParams.rightMargin = (int)(keypadWidth*0.10); 
				logoView.setLayoutParams(lParams);
			}
        }
		keypadHeight -= logoHeight;
		// Both key views get the width minus a 15 dp margin on each side, for example 1080 - 2*45
		// = 990 at density 3.
		int sideMargin = (int) (15.0f * density);
		int defLeftWidth = keypadWidth - sideMargin * 2;
		int height1 = leftKeys.measureHeight(defLeftWidth);
		LayoutParams leftParams = (LayoutParams) leftKeys.getLayoutParams();
		leftParams.width = defLeftWidth;
		leftParams.height = height1;
		leftParams.gravity = Gravity.CENTER_HORIZONTAL;
		int height2 = rightKeys.measureHeight(defLeftWidth);
		LayoutParams rightParams = (LayoutParams) rightKeys.getLayoutParams();
		rightParams.width = defLeftWidth;
		rightParams.height = height2;
		rightParams.gravity = Gravity.CENTER_HORIZONTAL;
		applyMargins(leftParams, rightParams, height1, height2,
				sideMargin, (int) (density * 5.0f));
		LinearLayout.LayoutParams sParams = (LayoutParams) scrollView
				.getLayoutParams();
		sParams.width = keypadWidth;
		sParams.height = (keypadHeight / 2);
		scrollView.setLayoutParams(sParams);
		panel.prepareLayout(width, keypadHeight / 2);
	}

	public final void applyMargins(LayoutParams leftParams, LayoutParams rightParams,
			int specsLeftHeight, int specsRightHeight, int extra, int value) {
		int totalHeight = 0;
		int buttonHeight = 0;
		int vPadding = 0;
		int keypadHeight = 0;
		// do-while(false) works as a breakable block: with style.dirty both key views are spaced,
		// and break skips the single-view spacing below.
		do {
			totalHeight = specsLeftHeight + specsRightHeight;
			vPadding = 0;
			buttonHeight = value * 2;
			keypadHeight = this.keypadHeight / 2;
			if (style.dirty) {
				// Leftover height is split into thirds, with an outer margin v above and below and
				// v/2 twice between the views. For example, half height 850 and views of 240+240
				// leave 370, so v is 123 and the gap is 61+61. A leftover no larger than the side
				// margin gives no vertical margins.
				if (keypadHeight > totalHeight) {
					vPadding = keypadHeight - totalHeight;
					if (vPadding > extra) {
						vPadding /= 3;
					} else {
						vPadding = 0;
					}
				} else {
					// When the views do not fit, a fixed margin of twice value is used and
					// scrollNeeded is set so that select scrolls to the chosen view; nothing in
					// this class clears the flag again.
					vPadding = buttonHeight;
					scrollNeeded = true;
				}
				// the gap between both key views is half of the outer gap
				int halfPadding = vPadding / 2;
				leftParams.setMargins(extra, vPadding, extra, halfPadding);
				rightParams.setMargins(extra, halfPadding, extra, vPadding);
				break;
			}
			if (keypadHeight > specsLeftHeight) {
				vPadding = keypadHeight - specsLeftHeight;
				if (vPadding > extra) {
					vPadding /= 2;
				} else {
					vPadding = 0;
				}
			} else {
				vPadding = buttonHeight;
				scrollNeeded = true;
			}
			leftParams.setMargins(extra, vPadding, extra, vPadding);
		} while (false);
		leftKeys.setLayoutParams(leftParams);
		rightKeys.setLayoutParams(rightParams);
		// Without style.dirty, the right key view is removed from the layout entirely.
		if (!style.dirty) {
			rightKeys.setVisibility(View.GONE);
		} else {
			rightKeys.setVisibility(View.VISIBLE);
		}
	}

	public final void show() {
		drawBounds = true;
		// keypadHeight is already reduced by the logo strip here. borderPaint keeps Paint's
		// default fill style, so onDraw fills this area with textColor before the children are
		// drawn.
		clipRect = new Rect(0, 0, keypadWidth,
				keypadHeight);
		if (rightKeys.isSelected()) {
			select(1);
		}
		leftKeys.requestRedraw();
		rightKeys.requestRedraw();
		if (panel.ready) {
			panel.valid = true;
		}
		invalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawBounds) {
			canvas.drawRect(clipRect, borderPaint);
		}
	}

	// keypad 0 is the left key view, keypad 1 the right one
	@Override
	public final void select(int keypad) {
		int length = 0;
		switch (keypad) {
		case 0:
			leftKeys.setState(true);
			rightKeys.setState(false);
			if (scrollNeeded) {
				// The scroll is posted so that it runs after any pending layout; the left view
				// sits at the top of the scroll view and the right view at the bottom.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});

			}
			length = leftKeys.getLength();
			break;
		case 1:
			leftKeys.setState(false);
			rightKeys.setState(true);
			if (scrollNeeded) {
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			length = rightKeys.getLength();
			break;
		}
		// Any index other than 0 or 1 changes no key view and sends length 0 to the panel.
		panel.setState(keypad, length);
		invalidate();
	}

	@Override
	public final void setRange(int keypad, int value) {
		int length  = 0;
		switch (keypad) {
		case 0:
			// The key view applies the command and redraws itself, and the panel then receives the
			// count as it stands after that change.
			leftKeys.adjustCount(value);
			length = leftKeys.getLength();
			break;
		case 1:
			rightKeys.adjustCount(value);
			length = rightKeys.getLength();
			break;
		}
		panel.setState(keypad, length);
	}

	@Override
	public final void reset() {
		// Resetting only moves the selection to the right key view; the character counts stay as
		// they are.
		select(1);
	}

	@Override
	public final int measure(int keypad) {
		int length = 0;
		switch (keypad) {
		case 0:
			length = leftKeys.getLength();
			break;
		case 1:
			length = rightKeys.getLength();
			break;
		}
		return length;
	}
}
