/*
 * Renders a grid keypad whose characters come from the shared Settings2 instance and turns touches
 * into integer codes for a PageNavigator and a SizeListener. The constructor maps characters to
 * cells, optionally padding with blank placeholders and shuffling them in. prepareLayout must then
 * validate the settings, size the grid and build paints and icons. Each onDraw rebuilds the cell
 * list, the blank-cell list and the cell-to-key map that onTouchEvent reads. setState supplies the
 * slot and digit count that enable or disable the two special keys. Character keys send their
 * character's list index, the bottom-right key sends -20 and the bottom-left key can send -10.
 */
package com.welrotec.idgo800.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.welrotec.idgo800.internal.callback.PageNavigator;
import com.welrotec.idgo800.internal.callback.SizeListener;
import com.welrotec.idgo800.internal.common.Messages;
import com.welrotec.idgo800.internal.common.RandomSetup;
import com.welrotec.idgo800.internal.settings.Bounds;
import com.welrotec.idgo800.internal.settings.Settings2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The last cell of the bottom row holds the arrow-icon key, and the first cell of that row holds
 * the labelled key when extraCell is set. The remaining cells show characters left to right, top
 * to bottom.
 */
public final class ShuffledKeypadView extends View {
	private static final String TAG = ShuffledKeypadView.class.getSimpleName();
	private String errorMessage;
	public Rect bounds;
	private int viewWidth, viewHeight;
	public Context context;
	public ArrayList<Bounds> cells;
	public Bounds currentCell;
	public Rect cellRect;
	public Paint backgroundPaint;
	public Paint fillPaint;
	public Paint gridPaint;
	public Paint charPaint;
	public Paint selectedCharPaint;
	private int rows, columns;
	private int cellWidth, cellHeight;
	public Paint.FontMetrics charMetrics;
	public Paint.FontMetrics labelMetrics;
	public PageNavigator inputState;
	public SizeListener listener;
	public Rect clearRect;
	public Rect confirmRect;
	private float density;
	public Settings2 config;
	boolean valid;
	public Bitmap filledIcon, emptyIcon, activeIcon;
	public Paint riskPaint;
	public Paint slotPaint;
	public Paint selectPaint;
	/**
	 * shuffleMap maps a display position (counted in drawing order over character cells) to an
	 * index into config.characters. It starts as the identity and is permuted by shuffleCells.
	 * positionMap maps a position in cells to that display position, and is filled only for cells
	 * that received a character during onDraw.
	 */
	public Map<Integer, Integer> shuffleMap, positionMap;
	private int minDigits, maxDigits;
	boolean ready;
	private boolean extraCell;
	public Rect iconRect;
	private boolean multiMode;
	/**
	 * confirmPending is set only while a press on the labelled key has been allowed, and selecting
	 * marks any key currently held. shuffled is true only when both config.selected and
	 * config.animated are set.
	 */
	private boolean confirmPending, selecting, shuffled;
	/**
	 * Display position of the character key pressed on ACTION_DOWN; reset to -1 after it is
	 * committed on ACTION_UP.
	 */
	private int pressIndex;
	public ArrayList<Rect> decoyRects;
	/**
	 * decoyIndexes holds the indexes in config.characters of the Character.MIN_VALUE placeholders
	 * added for blank cells. decoyRects holds the rectangles of blank cells found during onDraw,
	 * which touches refuse.
	 */
	public ArrayList<Integer> decoyIndexes;
	private int decoyCount;
	public Rect selectedRect;
	private long seed;
	/**
	 * Supplied by setState. slot is compared against 0 and 1, and digitCount against minDigits and
	 * maxDigits, to enable or disable keys.
	 */
	private int slot, digitCount;
	public Bitmap background;
	/**
	 * Opacities from 0 to 1, multiplied by 255 when drawing the background image. filledAlpha
	 * applies to ordinary cells, blankAlpha to disabled or blank cells, and overlayAlpha to the
	 * pressed-key overlay.
	 */
	private float filledAlpha, blankAlpha, overlayAlpha;
	public Bitmap scaledBackground;

	/**
	 * Returns the background bitmap fitted inside width by height with its aspect ratio kept. The
	 * result is cached in scaledBackground, so later calls in the same frame reuse it whatever
	 * size they pass. When both requested sides exceed the source, the source itself is used
	 * unscaled; onDraw drops the cache at the start of every frame.
	 */
	private Bitmap scaleBackground(int width, int height) {
		if (scaledBackground == null) {
			float aspectRatio;
			aspectRatio = (float) background.getWidth() / background.getHeight();
			if (width > background.getWidth() && height > background.getHeight()) {
				scaledBackground = background;
			} else {
				// Fits by width if the resulting height fits, otherwise by height. For a 200x100
				// source and an 80x60 target, 80 / 2 = 40 fits, giving 80x40.
				if ((float) width / aspectRatio <= height) {
					height = (int) ((float) width / aspectRatio);
				} else {
					width = (int) ((float) height * aspectRatio);
				}
				// If scaling throws, the hosting Activity is finished and the unscaled source is
				// returned without being cached, so the next call tries again.
				try {
					scaledBackground = android.graphics.Bitmap.createScaledBitmap(background, width, height, true);
				} catch (Exception e) {
					e.getMessage();
					if (context != null) {
						((Activity) context).finish();
					}
					return background;
				}
			}

		}
		return scaledBackground;
	}

	/**
	 * Reads the shared Settings2 instance, so validation and drawing see its current values.
	 * shuffleMap starts as the identity over config.characters, which is created empty when null.
	 */
	public ShuffledKeypadView(Context context, PageNavigator inputState, SizeListener inputSizeListener) {
		super(context);
		this.context = context;
		config = Settings2.getInstance();
		this.inputState = inputState;
		this.listener = inputSizeListener;
		cells = new ArrayList<Bounds>();
		charMetrics = new Paint.FontMetrics();
		labelMetrics = new Paint.FontMetrics();
		shuffleMap = new HashMap<Integer, Integer>();
		if (config.characters == null) {
			config.setCharacters(new ArrayList<Character>());// 建立
		}
		for (int i = 0; i < config.characters.size(); i++) {
			shuffleMap.put(i, i);
		}
		positionMap = new HashMap<Integer, Integer>();
		minDigits = config.minDigits;
		maxDigits = config.maxDigits;
		// extraCell is true unless config.enabled is set with one exact length. It adds the
		// bottom-left labelled key and reserves a second non-character cell.
		extraCell = !config.enabled || minDigits != maxDigits;
		multiMode = config.visible;
		shuffled = config.selected ? config.animated : false;
		decoyRects = new ArrayList<Rect>();
		decoyIndexes = new ArrayList<Integer>();
		decoyCount = 0;
		// With shuffling, computeGrid sizes the configured grid and reports how many cells would
		// stay empty. That many Character.MIN_VALUE placeholders are appended to the shared
		// config.characters list, so the shuffle can scatter blank cells among the keys. Example:
		// a 4x4 grid with 11 characters and extraCell uses 13 cells, so 3 placeholders are added.
		if (shuffled) {
			decoyIndexes.clear();
			computeGrid(config.rows, config.columns);
			for (int i = 0; i < decoyCount; i++) {
				int cell = config.characters.size();
				config.characters.add(Character.MIN_VALUE);
				decoyIndexes.add(cell);
				shuffleMap.put(cell, cell);
			}
		}
		// Runs after the placeholders are appended, so they are shuffled together with the real
		// characters.
		shuffleCells();
		background = config.hintImage;
		filledAlpha = config.scaleFactor;
		blankAlpha = config.minScale;
		overlayAlpha = config.maxScale;
	}

	/**
	 * Validates the settings in a fixed order, keeping the message of the first failing check in
	 * errorMessage. It then sizes the grid and builds paints and icons. On failure it returns
	 * false and finishes the hosting Activity. The cell sizes set here are read by
	 * createIconBitmap further down.
	 */
	public final boolean prepareLayout(int canvasWidth, int canvasHeight) {
		selecting = false;
		confirmPending = false;
		viewWidth = canvasWidth;
		viewHeight = canvasHeight;
		getDeviceDensity();
		errorMessage = Messages.keyboardDisplayError;
		ready = true;
		boolean fallbackGrid = false;
		if (config.characters == null) {
			ready = false;
			errorMessage = Messages.noCharactersError;
		} else if (!shuffled && config.characters.size() > 36) {
			ready = false;
			errorMessage = Messages.keysLimitError;
		} else if (shuffled && decoyCount > 0 && config.characters.size() - decoyCount > 36) {
			ready = false;
			errorMessage = Messages.keysLimitError;
		} else if (config.columns == 0) {
			ready = false;
			errorMessage = Messages.columnsCannotBeZeroError;
		} else if (config.rows == 0) {
			ready = false;
			errorMessage = Messages.rowsCannotBeZeroError;
		} else if (config.columns <= 1) {
			ready = false;
			errorMessage = Messages.columnsMinError;
		} else if (config.lineCount > 10) {
			ready = false;
			errorMessage = Messages.buttonSpacingError;
		} else if (config.maxDigits <= 0) {
			ready = false;
			errorMessage = Messages.maxInputValueMinError;
		} else if (config.maxDigits > 16) {
			ready = false;
			errorMessage = Messages.maxInputLengthError;
		} else {
			if (extraCell) {
				// Every layout reserves the bottom-right cell, plus the bottom-left one when
				// extraCell is set. Characters must therefore fit in rows times columns minus 2,
				// or minus 1.
				if (config.characters.size() > config.rows * config.columns - 2) {
					ready = false;
					errorMessage = Messages.tooManyCharactersError;
				} else if (config.minDigits > config.maxDigits) {
					ready = false;
					errorMessage = Messages.maxLessThanMinError;
				}
			} else {
				if (config.characters.size() > config.rows * config.columns - 1) {
					ready = false;
					errorMessage = Messages.tooManyCharactersError;
				} else if (config.minDigits > config.maxDigits) {
					ready = false;
					errorMessage = Messages.maxLessThanMinError;
				}
			}
		}
		if (ready) {
			if (config.columns != 0 && config.rows != 0) {
				int cellheight = viewHeight / config.rows;
				int cellwidth = viewWidth / config.columns;
				int Cellheight = viewHeight / config.columns;
				int Cellwidth = viewWidth / config.rows;
				// A cell below 30 dp in either direction triggers the fallback. The swapped
				// divisions check the same grid as if rows and columns were exchanged.
				if (cellheight < ((30) * density) || cellwidth < ((30) * density)
						|| Cellwidth < ((30) * density)
						|| Cellheight < 30 * density) {
					Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
					int displayW = disp.getWidth();
					int displayH = disp.getHeight();
					// maxCols and maxRows both start as the number of 30 dp cells along the
					// shorter display side. maxCols then becomes the rounded-up number of columns
					// needed to hold every character and reserved cell in maxRows rows. Example:
					// density 2 on a 720x1280 display gives 720 / 60 = 12, and 10 characters plus
					// 2 reserved cells give 12 / 12 = 1 column.
					int maxCols = java.lang.Math.min((int) ((float) displayW / ((30) * density)),
							(int) ((float) displayH / ((30) * density)));
					int chars = config.characters.size();
					int maxRows = java.lang.Math.min((int) ((float) displayH / ((30) * density)),
							(int) ((float) displayW / ((30) * density)));
					if (extraCell) {
						chars += 2;
					} else
						chars += 1;
					if (chars % maxRows == 0) {
						maxCols = chars / maxRows;
					} else
						maxCols = chars / maxRows + 1;
					ready = false;
					// The fallback is taken only when the needed columns do not exceed the rows;
					// otherwise buttonSizeError is reported.
					if (maxCols <= maxRows) {
						computeGrid(maxRows, maxCols);
						fallbackGrid = true;
						ready = true;
					}
					if (!ready) {
						ready = false;
						errorMessage = Messages.buttonSizeError;
					}
				}
			}
		}
		// valid is cleared on failure, and onDraw draws nothing while it is false.
		if (!ready) {
			valid = false;
			if (context != null) {
				((Activity) context).finish();
			}
			return false;
		}
		// Unless the fallback grid was taken, grid dimensions are recomputed from the configured
		// rows and columns, so any blank cells left after computeGrid trims the grid become decoyCount.
		if (!fallbackGrid) {
			computeGrid(config.rows, config.columns);
		}
		// Integer division can leave up to columns - 1 and rows - 1 pixels unused at the right and
		// bottom edges.
		cellWidth = viewWidth / columns;
		cellHeight = viewHeight / rows;
		bounds = new Rect(0, 0, canvasWidth, canvasHeight);
		fillPaint = new Paint();
		fillPaint.setTextAlign(Paint.Align.LEFT);
		fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.BLACK);

		backgroundPaint = new Paint();
		backgroundPaint.setTextAlign(Paint.Align.LEFT);
		backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.BLACK);

		gridPaint = new Paint();
		gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStrokeWidth(config.lineCount * density);
		gridPaint.setColor(config.shadowColor);
		charPaint = new Paint();
		charPaint.setTextAlign(Paint.Align.CENTER);
		// Metrics read here come from the default text size; onDraw reads them again after
		// setTextSize, before centring text.
		charPaint.getFontMetrics(charMetrics);
		charPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		charPaint.setColor(config.backgroundColor);
		// Character text starts at config.minWidth dp and shrinks until a "0" fits within half a
		// cell in each direction. The labelled key's paint is fitted the same way using its own
		// label.
		float textSize = fitTextSize(cellHeight, cellWidth, config.minWidth * density, "0");
		charPaint.setTextSize(textSize);
		riskPaint = new Paint();
		slotPaint = new Paint();
		slotPaint.setTextAlign(Paint.Align.CENTER);
		slotPaint.getFontMetrics(labelMetrics);
		slotPaint.setAntiAlias(true);
		slotPaint.setStyle(Paint.Style.FILL);
		slotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		slotPaint.setColor(config.backgroundColor);
		float labelSize = fitTextSize(cellHeight, cellWidth, config.minWidth * density, Messages.okButtonLabel);
		slotPaint.setTextSize(labelSize);
		selectPaint = new Paint();
		selectedCharPaint = new Paint();
		selectedCharPaint.setTextAlign(Paint.Align.CENTER);
		selectedCharPaint.getFontMetrics(charMetrics);
		selectedCharPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		selectedCharPaint.setColor(config.borderColor);
		selectedCharPaint.setTextSize(textSize);
		int mainColor = config.backgroundColor;
		int iconColor = config.hintColor;
		filledIcon = createIconBitmap(mainColor);
		// The icon's unused pixels are Color.TRANSPARENT, so replaceColor with a transparent key
		// colour would repaint the whole square; a fresh icon in hintColor is drawn instead.
		if (mainColor == Color.TRANSPARENT) {
			emptyIcon = createIconBitmap(iconColor);

		} else {
			emptyIcon = replaceColor(filledIcon, mainColor, iconColor);

		}

		return true;
	}

	/**
	 * Draws in passes: cell fills and background images, then shading for blank and disabled keys
	 * plus the pressed-key overlay, then text and icons, and finally grid lines on top. Along the
	 * way it rebuilds cells, decoyRects and positionMap, which onTouchEvent reads.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!valid) {

			return;
		}
		canvas.drawRect(bounds, backgroundPaint);
		// Rebuilt from scratch every frame. onTouchEvent empties it after each event, so a touch
		// only finds cells after the next draw.
		cells.clear();
		decoyRects.clear();
		// Dropping the cached image makes scaleBackground rescale once this frame; the source
		// bitmap itself is not recycled here.
		if (scaledBackground != null) {
			if (scaledBackground != background && !scaledBackground.isRecycled()) {
				scaledBackground.recycle();
			}
			scaledBackground = null;
		}
		if (positionMap != null) {
			positionMap.clear();
		}
		int totalChars = config.characters.size();
		int charIndex = 0;
		int cellIndex = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				currentCell = new Bounds();
				cellRect = new Rect(c * cellWidth, r * cellHeight, cellWidth * c + cellWidth, r * cellHeight + cellHeight);
				currentCell.bounds = cellRect;
				cells.add(currentCell);
				if (shuffled) {
					// cellIndex counts only character positions, so a placeholder mapped to this
					// position marks the cell as blank. The two bottom corners are left out.
					if (decoyIndexes.contains(shuffleMap.get(cellIndex))) {
						if (r != rows - 1 || (c != columns - 1 && c != 0)) {
							decoyRects.add(cellRect);
						}
					}
				}
				// The bottom-right cell becomes confirmRect. The bottom-left cell becomes
				// clearRect only when extraCell is set. Neither corner advances cellIndex.
				if (r == rows - 1 && c == columns - 1) {
					confirmRect = cellRect;
				} else if (r == rows - 1 && c == 0) {
					if (extraCell) {
						clearRect = cellRect;
					}
				} else {
					cellIndex++;
				}
				// Every cell first gets the normal gradient and the background image at
				// filledAlpha; the next pass paints over blank and disabled cells.
				fillPaint.setShader(createNormalShader(cellRect));
				canvas.drawRect(cellRect, fillPaint);
				if (background != null) {
					iconRect = inset(cellRect, (int) (5 * density));
					canvas.drawRect(iconRect, fillPaint);
					riskPaint.setAlpha(java.lang.Math.round(filledAlpha * 255));
					canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, iconRect, riskPaint);
				}
			}
		}
		// In this pass, index and keyIndex count only cells other than clearRect and confirmRect,
		// in the same order used when drawing characters below.
		Paint overPaint = new Paint();
		int keyIndex = 0;
		int index = 0;
		for (Bounds cell : cells) {
			Rect area = cell.bounds;
			if (!area.equals(clearRect)) {
				if (!area.equals(confirmRect)) {
					if (shuffled) {
						// A cell whose shuffled character is a placeholder is shaded with the
						// highlight gradient and the dimmer blankAlpha image. It is also added to
						// decoyRects so touches on it are refused.
						if (config.characters.get(shuffleMap.get(index)) == Character.MIN_VALUE) {
							overPaint.setShader(createHighlightShader(area));
							canvas.drawRect(area, overPaint);
							if (background != null) {
								Rect card = inset(area, (int) (5 * density));
								canvas.drawRect(card, overPaint);
								riskPaint.setAlpha(Math.round(blankAlpha * 255));
								canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, card, riskPaint);
							}
							if (!decoyRects.contains(area)) {
								decoyRects.add(area);
							}

						} else {
							overPaint.setShader(createNormalShader(area));
							canvas.drawRect(area, overPaint);
							if (background != null) {
								Rect card = inset(area, (int) (5 * density));
								canvas.drawRect(card, overPaint);
								riskPaint.setAlpha(Math.round(filledAlpha * 255));
								canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, card, riskPaint);
							}
						}
					} else {
						// Without shuffling, positions past the last character are the blank ones
						// and get the highlight shading.
						if (keyIndex >= totalChars) {
							overPaint.setShader(createHighlightShader(area));
							canvas.drawRect(area, overPaint);
							if (background != null) {
								Rect card = inset(area, (int) (5 * density));
								canvas.drawRect(card, overPaint);
								riskPaint.setAlpha(java.lang.Math.round(blankAlpha * 255));
								canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, card, riskPaint);
							}
						}
						keyIndex++;
					}
					index++;
				} else {
					// The arrow key is shaded as disabled while digitCount is zero or less.
					if (digitCount <= 0) {

						overPaint.setShader(createHighlightShader(area));
						canvas.drawRect(area, overPaint);
					}
				}
			} else {
				// The labelled key is shaded as disabled when fewer than minDigits digits are
				// entered (multiMode only). With config.dirty and slot 1, it is also disabled when
				// inputState.measure(0) and measure(1) differ. These match the rules under which
				// handleAction(0) refuses the press.
				if (!multiMode) {
					if (config.dirty && slot == 1) {
						int same = inputState.measure(0);
						int diff = inputState.measure(1);
						if (same != diff) {
							overPaint.setShader(createHighlightShader(area));
							canvas.drawRect(area, overPaint);

						}
					}
				} else {
					if (config.dirty) {
						if (slot == 1) {
							int same = inputState.measure(0);
							int diff = inputState.measure(1);
							if (digitCount < minDigits) {
								overPaint.setShader(createHighlightShader(area));
								canvas.drawRect(area, overPaint);
							}
							if (same != diff) {
								overPaint.setShader(createHighlightShader(area));
								canvas.drawRect(area, overPaint);
							}

						} else {
							if (digitCount < minDigits) {
								overPaint.setShader(createHighlightShader(area));
								canvas.drawRect(area, overPaint);
							}
						}
					} else {
						if (digitCount < minDigits) {
							overPaint.setShader(createHighlightShader(area));
							canvas.drawRect(area, overPaint);
						}
					}
				}

			}
		}
		// While a key is held and config.hovered is set, its cell gets an overlay gradient from
		// warnColor to errorColor. The overlay is drawn at overlayAlpha when a background image is
		// present.
		if (selecting && config.hovered) {

			selectPaint.setShader(new LinearGradient(0, selectedRect.top, 0, selectedRect.bottom, config.warnColor, config.errorColor, Shader.TileMode.CLAMP));
			if (background != null) {
				selectPaint.setAlpha(java.lang.Math.round(overlayAlpha * 255));
			}
			canvas.drawRect(selectedRect, selectPaint);
		}
		// Refreshed here because the metrics captured in prepareLayout predate setTextSize. An
		// offset of minus half of ascent plus descent centres glyphs vertically in the cell.
		charPaint.getFontMetrics(charMetrics);
		charIndex = 0;
		for (int i = 0; i < cells.size(); i++) {
			Rect area = cells.get(i).bounds;
			// The label colour follows the disabled rules above: hintColor when the key is
			// refused, backgroundColor otherwise.
			if (extraCell && clearRect.equals(area)) {
				int backColor = Color.TRANSPARENT;
				if (config.dirty) {
					if (multiMode) {
						if (minDigits > 0 && digitCount < minDigits) {
							backColor = config.hintColor;
						} else {
							backColor = config.backgroundColor;
						}
					} else {
						backColor = config.backgroundColor;
					}
					if (slot == 1) {
						int same = inputState.measure(0);
						int diff = inputState.measure(1);
						if (same != diff) {
							backColor = config.hintColor;

						}
					}
				} else {
					if (multiMode) {
						if (minDigits > 0 && digitCount < minDigits) {
							backColor = config.hintColor;
						} else {
							backColor = config.backgroundColor;
						}
					} else {
						backColor = config.backgroundColor;
					}
				}

				slotPaint.getFontMetrics(labelMetrics);
				slotPaint.setColor(backColor);
				float x = clearRect.exactCenterX();
				float offset = -(labelMetrics.ascent + labelMetrics.descent) / 2;
				float y = clearRect.exactCenterY() + offset;
				canvas.drawText(Messages.okButtonLabel, x, y, slotPaint);
				if (selecting && selectedRect != null && selectedRect.equals(clearRect) && config.hovered) {
					slotPaint.setColor(config.borderColor);
					canvas.drawText(Messages.okButtonLabel, x, y, slotPaint);
					slotPaint.setColor(config.backgroundColor);
				}
				// In the disabled case with a background image, a dimmed card and image are drawn
				// over the label, and the label is drawn again on top.
				if (backColor == config.hintColor && background != null) {
					riskPaint.setAlpha(java.lang.Math.round(blankAlpha * 255));
					Rect card = inset(clearRect, (int) (5 * density));
					canvas.drawRect(card, riskPaint);
					canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, card, riskPaint);
					canvas.drawText(Messages.okButtonLabel, x, y, slotPaint);
				}
			} else if (area.equals(confirmRect)) {

				// The hintColor icon marks the arrow key as disabled while no digits are entered.
				// While the key is held and hovered, a borderColor icon is drawn instead. All
				// icons share one size, so the position computed before the swap still centres it.
				if (digitCount <= 0) {
					activeIcon = emptyIcon;
				} else {
					activeIcon = filledIcon;
				}
				float x = confirmRect.left + (confirmRect.width() - activeIcon.getWidth()) / 2;
				float y = confirmRect.top + (confirmRect.height() - activeIcon.getHeight()) / 2;
				if (selecting && selectedRect != null && selectedRect.equals(confirmRect) && config.hovered) {
					activeIcon = createIconBitmap(config.borderColor);
				}
				if (background != null) {
					if (digitCount <= 0) {
						riskPaint.setAlpha(java.lang.Math.round(blankAlpha * 255));
						canvas.drawBitmap(scaleBackground(iconRect.width(), iconRect.height()), null, iconRect, riskPaint);
					}
				}
				canvas.drawBitmap(activeIcon, x, y, fillPaint);
			} else {
				float x = area.exactCenterX();
				float offset = -(charMetrics.ascent + charMetrics.descent) / 2;
				float y = area.exactCenterY() + offset;
				// Characters fill cells in order, skipping the arrow key and, when extraCell is
				// set, the labelled key. positionMap records which display position each cell
				// shows. Cells beyond the last character get no entry, which onTouchEvent uses to
				// reject them.
				if (charIndex < totalChars) {
					Character v = config.characters.get(shuffleMap.get(charIndex));
					canvas.drawText(v.toString(), x, y, charPaint);
					positionMap.put(i, charIndex);
					charIndex++;
				}
			}
		}
		// The held character key is redrawn in borderColor over its normal text, using the
		// pressIndex set on ACTION_DOWN.
		if (selecting) {
			if (selectedRect != null) {
				if (selectedRect != null && config.hovered) {
					if (!selectedRect.equals(clearRect)) {
						if (!selectedRect.equals(confirmRect)) {
							selectedCharPaint.setColor(config.borderColor);
							float x = selectedRect.exactCenterX();
							float offset = -(charMetrics.ascent + charMetrics.descent) / 2;
							float y = selectedRect.exactCenterY() + offset;
							if (pressIndex >= 0) {
								String v = "" + config.characters.get(shuffleMap.get(pressIndex));
								canvas.drawText(v, x, y, selectedCharPaint);
							}
						}
					}
				}

			}
		}
		// Grid lines are drawn last so they sit over every fill, at a stroke width of
		// config.lineCount dp.
		for (int i = 0; i <= columns; i++) {
			canvas.drawLine(i * cellWidth, 0, (i * cellWidth), cellHeight * rows, gridPaint);
		}
		for (int i = 0; i <= rows; i++) {
			canvas.drawLine(0, i * cellHeight, viewWidth, (i * cellHeight), gridPaint);
		}
	}

	/**
	 * Returns a copy of rect shrunk by thickness on every side, leaving the input untouched;
	 * onDraw uses a 5 dp margin for image cards.
	 */
	private static Rect inset(Rect rect, int thickness) {
		Rect card = new Rect(rect);
		card.left += thickness;
		card.top += thickness;
		card.right -= thickness;
		card.bottom -= thickness;
		return card;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// A key press is selected on DOWN and committed on UP only if the finger is still inside
		// the same cell. The confirm key instead sends -20 immediately on DOWN, and only when
		// digitCount is positive.
		int action = event.getAction();
		// Scans cells, as rebuilt by onDraw, for the one under the finger. The labelled key only
		// runs the enable check of handleAction(0) here and commits on release.
		if (action == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < cells.size(); i++) {
				Rect area = cells.get(i).bounds;
				// Rect.contains excludes the right and bottom edges, so a point on a shared border
				// matches only one cell.
				boolean inside = area != null ? area.contains((int) event.getX(), (int) event.getY()) : false;
				if (inside) {
					if (extraCell && area.equals(clearRect)) {
						handleAction(0);
					} else if (area.equals(confirmRect)) {
						if (digitCount > 0) {
							selectedRect = confirmRect;
							selecting = true;
							inputState.setRange(slot, -20);
							listener.onSizeChanged(-20, slot);
						}
						break;
					} else {
						// Once digitCount reaches maxDigits (the maximum digit count), further
						// character keys are ignored.
						if (digitCount == maxDigits) {
							selecting = false;
							return true;
						}
						if (i < cells.size()) {
							selectedRect = cells.get(i).bounds;
							selecting = true;
							// A cell with no positionMap entry has no character, and under
							// shuffling a cell in decoyRects shows a placeholder. Both cases clear
							// the selection and return false, so the rest of the gesture is not
							// delivered to this view.
							if (positionMap != null) {
								if (positionMap.containsKey(i)) {
									if (shuffled) {
										if (decoyRects.contains(area)) {
											selecting = false;
											return false;
										}
									}
									pressIndex = positionMap.get(i);
								} else {
									selecting = false;
									return false;
								}
							}
							break;
						}
					}
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (selecting) {
				// The labelled key commits only if handleAction(0) armed it on ACTION_DOWN and the
				// finger lifts inside it.
				if (confirmPending && extraCell && clearRect.contains((int) event.getX(), (int) event.getY()) && selectedRect.equals(clearRect)) {
					handleAction(1);
				} else if (confirmRect.contains((int) event.getX(), (int) event.getY()) && selectedRect.equals(confirmRect)) {
					// Handled on ACTION_DOWN.
				} else if (selectedRect != null && selectedRect.contains((int) event.getX(), (int) event.getY())) {
					if (digitCount == maxDigits) {
						return true;
					}
					// The code sent is shuffleMap's value for the pressed position, that is, the
					// index of the character in config.characters rather than the character
					// itself. The same value goes to inputState and to the listener.
					inputState.setRange(slot, shuffleMap.get(pressIndex));
					listener.onSizeChanged(shuffleMap.get(pressIndex), slot);
					// Without the labelled key and with a fixed length, handleAction(1) completes
					// the entry automatically once digitCount, as last set by setState, equals
					// that length.
					if (!extraCell) {
						if (digitCount == minDigits && maxDigits == minDigits) {
							handleAction(1);
						}
					}
					pressIndex = -1;
				}
				clearPress();
			}
		}
		// Emptied after every event; onDraw refills them in response to invalidate.
		cells.clear();
		decoyRects.clear();
		invalidate();
		return true;
	}

	/**
	 * Code 0 is the ACTION_DOWN check on the labelled key. It selects clearRect and arms the press
	 * when the slot, digit count and inputState measures allow it, and otherwise clears the press.
	 * Code 1 is the commit, on release or by auto completion, which may reset inputState and send
	 * -10.
	 */
	private void handleAction(int code) {
		if (code == 0) {
			if (!config.dirty) {
				if (multiMode) {
					if (minDigits == 0) {
						selectedRect = clearRect;
						armPress();
					} else {
						if (digitCount >= minDigits) {
							selectedRect = clearRect;
							armPress();
						} else {
							clearPress();
						}
					}
				} else {
					selectedRect = clearRect;
					armPress();
				}
			} else {
				// Only under config.dirty: in slot 0 the measures are not consulted, while in any
				// other slot a mismatch between measure(0) and measure(1) refuses the press.
				int same = inputState.measure(0);
				int diff = inputState.measure(1);
				if (!multiMode) {
					if (slot == 0) {
						selectedRect = clearRect;
						armPress();
					} else {
						if (same == diff) {
							selectedRect = clearRect;
							armPress();
						} else {
							clearPress();
						}
					}
				} else {
					if (slot == 0) {
						if (minDigits == 0) {
							selectedRect = clearRect;
							armPress();
						} else {
							if (digitCount >= minDigits) {
								selectedRect = clearRect;
								armPress();
							} else
								clearPress();
						}
					} else {

						if (minDigits == 0) {
							selectedRect = clearRect;
							armPress();
						} else {
							if (digitCount >= minDigits) {
								selectedRect = clearRect;
								armPress();
							} else
								clearPress();
						}
						// Checked after the digit-count rule, so a mismatch refuses the press even
						// when enough digits are entered.
						if (same != diff) {
							clearPress();
						}
					}
				}
			}
		} else if (code == 1) {
			// Read before the branches below, so they reflect inputState as it stands before any
			// reset.
			int same = inputState.measure(0);
			int diff = inputState.measure(1);
			if (config.dirty) {
				if (slot == 0) {
					// With config.dirty, a commit in slot 0 resets inputState and sends -10 only
					// on the automatic fixed-length path. A release of the labelled key in slot 0
					// therefore sends nothing.
					inputState.reset();
					if (!extraCell) {
						if (digitCount == minDigits && maxDigits == minDigits) {
							performFeedback();
						}
					}
					clearPress();
					return;
				} else {
					// In other slots, a fixed-length entry is sent only when the two measures
					// match; any other length is always sent.
					if (digitCount == minDigits && maxDigits == minDigits) {
						if (same == diff) {
							performFeedback();
						}
						clearPress();
						return;
					} else {
						performFeedback();
						clearPress();
					}
				}
			} else {
				// Without config.dirty, every commit sends -10.
				performFeedback();
				clearPress();
			}
		}
	}

	/**
	 * armPress and clearPress always set selecting and confirmPending together. ACTION_UP commits
	 * the labelled key only while confirmPending is set.
	 */
	private void armPress() {
		selecting = true;
		confirmPending = true;
	}

	private void clearPress() {
		selecting = false;
		confirmPending = false;
	}

	/**
	 * Sends -10 for the current slot and plays a keyboard-tap haptic; both are skipped when no
	 * listener was given.
	 */
	private void performFeedback() {
		if (listener != null) {
			listener.onSizeChanged(-10, slot);
			performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		}
	}

	/**
	 * Takes the active slot and the number of digits entered from the caller and redraws, which
	 * updates which keys look disabled.
	 */
	public final void setState(int slot, int digitCount) {
		this.slot = slot;
		this.digitCount = digitCount;
		invalidate();
	}

	private void getDeviceDensity() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
	}

	/**
	 * Shrinks a targetRows by targetCols grid toward the number of cells needed. That number is
	 * the character count plus 1 reserved cell when config.enabled is set with a fixed length, or
	 * plus 2 otherwise. The result goes into rows, columns and decoyCount, the number of cells
	 * left empty.
	 */
	private void computeGrid(int targetRows, int targetCols) {
		int r = targetRows;
		int c = targetCols;
		int total = config.characters.size();
		if (config.enabled && config.minDigits == config.maxDigits) {
			total += 1;
		} else {
			total += 2;
		}
		// When the surplus is at least the row count, whole rows are removed while it covers a row
		// of c cells, then whole columns while it covers a column of r cells. Example: 4x4 with 12
		// needed cells leaves surplus 4, so one row is dropped, giving 3x4 with decoyCount 0.
		int deltaRows = r * c - total;
		if (deltaRows >= r) {
			while (deltaRows - c >= 0) {
				deltaRows -= c;
				r -= 1;
			}
			while (deltaRows - r >= 0) {
				deltaRows -= r;
				c -= 1;
			}
		}
		// The second pass runs on the recomputed surplus when it is at least the column count, and
		// removes columns first, then rows. Example: 4 rows by 3 columns for 9 cells leaves
		// surplus 3. The first pass skips because 3 < 4, and here a column needs 4 cells, so one
		// row of 3 is dropped, giving 3x3.
		deltaRows = r * c - total;
		if (deltaRows >= c) {
			while (deltaRows - r >= 0) {
				deltaRows -= r;
				c -= 1;
			}
			while (deltaRows - c >= 0) {
				deltaRows -= c;
				r -= 1;
			}
		}
		rows = r;
		columns = c;
		decoyCount = rows * columns - total;
	}

	/**
	 * Runs only when config.selected is set. It performs a Fisher–Yates shuffle of all positions,
	 * placeholders included, using java.util.Random seeded with SecureRandom.nextLong plus
	 * config.duration. Display position i then shows character order.get(i).
	 */
	private void shuffleCells() {
		if (config.selected) {
			RandomSetup.apply();
			seed = new SecureRandom().nextLong() + config.duration;
			Random random = new Random();
			random.setSeed(seed);
			ArrayList<Integer> order = new ArrayList<Integer>();
			int i = 0;
			for (i = 0; i < config.characters.size(); i++) {
				order.add(i, i);
			}
			for (i = order.size() - 1; i > 0; i--) {
				int index = random.nextInt(i + 1);
				Integer temp = order.get(index);
				order.set(index, order.get(i));
				order.set(i, temp);
			}
			for (i = 0; i < config.characters.size(); i++) {
				shuffleMap.put(i, order.get(i));
			}
		}
	}

	private Shader createHighlightShader(Rect rect) {
		return new LinearGradient(0, rect.top, 0, rect.bottom, config.hintTextColor, config.disabledTextColor, Shader.TileMode.CLAMP);
	}

	private Shader createNormalShader(Rect rect) {
		return new LinearGradient(0, rect.top, 0, rect.bottom, config.buttonColor, config.disabledColor, Shader.TileMode.CLAMP);
	}

	/**
	 * Draws a square icon half the smaller cell side wide, in one colour on transparency. It has a
	 * left-pointing triangular head in the left half and a horizontal bar in the right half. It
	 * needs cellWidth and cellHeight from prepareLayout and returns null while either is 0.
	 */
	private Bitmap createIconBitmap(int mainc) {
		int colBorder = mainc;
		int colMain = mainc;
		int canvasSize = java.lang.Math.min(cellWidth, cellHeight);
		if (canvasSize == 0) {
			return null;
		}
		int baseSize = canvasSize / 2;
		int pixelCount = baseSize * baseSize;
		int[] pixels = new int[pixelCount];
		int index;
		for (index = 0; index < pixelCount; index++) {
			pixels[index] = Color.TRANSPARENT;
		}
		// With an even size, the apex column is baseSize / 2 - 1 and the head has two widest rows;
		// with an odd size, the apex is the middle column and there is one widest row.
		boolean hasSecondButton = (baseSize % 2 == 0);
		int inner = hasSecondButton ? baseSize / 2 - 1 : baseSize / 2;
		int start = inner;
		int prevX = inner;
		int currentX = inner;
		boolean finInner = hasSecondButton;
		boolean border = false;
		boolean repeated = false;
		// Example for baseSize 8: the apex is column 3, and the rows fill columns 3..3, 2..3,
		// 1..3, 0..3, 0..3, 1..3, 2..3, 3..3. prevX walks left to 0, repeats once, then walks
		// back.
		for (int row = 0; row < baseSize; row++) {
			for (int col = prevX; col <= start; col++) {
				pixels[row * baseSize + col] = colBorder;
			}

			if (currentX == 0) {
				border = true;
			}
			if (!border) {
				prevX = currentX - 1;
			} else {
				// With an even size the widest row is drawn twice
				if (finInner && currentX == 0 && !repeated) {
					prevX = 0;
					repeated = true;
					continue;
				}
				prevX = currentX + 1;
			}
			currentX = prevX;
		}
		// The bar covers rows baseSize/4 through baseSize/2 + baseSize/4 and every column right of
		// the head; for size 8, that is rows 2 to 6 and columns 4 to 7.
		index = baseSize / 4;
		int levelEnd = baseSize / 2 + index;
		for (int row2 = index; row2 <= levelEnd; row2++) {
			for (int col = (start + 1); col < baseSize; col++) {
				pixels[row2 * baseSize + col] = colMain;
			}
		}

		Bitmap spriteplate = Bitmap.createBitmap(baseSize, baseSize, Bitmap.Config.ARGB_8888);
		spriteplate.setPixels(pixels, 0, baseSize, 0, 0, baseSize, baseSize);
		return spriteplate;
	}

	/**
	 * Returns a new bitmap of the same size in which every pixel exactly equal to keyStream
	 * becomes repStream, leaving the input unchanged. It falls back to ARGB_8888 when the source
	 * reports no config.
	 */
	private static Bitmap replaceColor(Bitmap imgStream, int keyStream, int repStream) {
		int imgWidth = imgStream.getWidth();
		int imgHeight = imgStream.getHeight();
		int pixelCount = imgWidth * imgHeight;
		int[] pixs = new int[pixelCount];
		imgStream.getPixels(pixs, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		int index = 0;
		int y = 0;
		int x = 0;
		Bitmap newImgStream;
		Bitmap.Config format = imgStream.getConfig();
		if (format != null) {
			newImgStream = Bitmap.createBitmap(imgWidth, imgHeight, format);
		} else
			newImgStream = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
		for (x = 0; x < imgWidth; x++) {
			for (y = 0; y < imgHeight; y++) {
				index = y * imgWidth + x;
				if (pixs[index] == keyStream)
					pixs[index] = repStream;
			}
		}
		newImgStream.setPixels(pixs, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		return newImgStream;
	}

	/**
	 * Shrinks startTextSize in steps of 1 (not below 6) until the bounds of
	 * text are smaller than half of maxHeight and half of maxWidth.
	 */
	private static float fitTextSize(int maxHeight, int maxWidth, float startTextSize, String text) {
		Paint testPaint = new Paint();
		Rect boundsRect = new Rect();

		float textSize = startTextSize;
		testPaint.setTextSize(textSize);
		testPaint.getTextBounds(text, 0, text.length(), boundsRect);
		// maxHeight - maxHeight/2 rounds half up, so a 45-pixel cell gives a limit of 23. The
		// guard uses > but the loop continues while >=, so once shrinking starts it stops only
		// when the text is strictly smaller, or at size 6.
		if (boundsRect.height() > maxHeight - (maxHeight / 2)) {
			while (boundsRect.height() >= maxHeight - (maxHeight / 2) && textSize > 6) {
				if (textSize > 6) {
					textSize--;
				}
				testPaint.setTextSize(textSize);
				testPaint.getTextBounds(text, 0, text.length(), boundsRect);
			}
		}
		if (boundsRect.width() > maxWidth - (maxWidth / 2)) {
			while (boundsRect.width() >= maxWidth - (maxWidth / 2) && textSize > 6) {
				if (textSize > 6) {
					textSize--;
				}
				testPaint.setTextSize(textSize);
				testPaint.getTextBounds(text, 0, text.length(), boundsRect);
			}
		}
		return textSize;
	}
}
