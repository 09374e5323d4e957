package com.welrotec.idgo800.internal.settings;

import android.graphics.Bitmap;

import com.welrotec.idgo800.internal.common.Alignment;
import com.welrotec.idgo800.internal.common.Messages;

import java.util.ArrayList;

/**
 * Holds the keypad display settings.
 *
 */
public final class Settings2
{
  /** Singleton instance. */
  private static Settings2 instance;

  // Theme.
  public int textColor;
  /** Background color of the header bar. */
  public int accentColor;
  public int backgroundColor;
  public int borderColor;
  public int hintColor;
  public int buttonColor;
  public int disabledColor;
  public int errorColor;
  public int warnColor;
  public int hintTextColor;
  public int disabledTextColor;
  public int highlightColor;
  public int highlightTextColor;
  public int pressedTextColor;
  public int pressedColor;
  public int cursorColor;
  public int shadowColor;
  public boolean visible;
  public boolean enabled;
  public boolean dirty;
  public boolean hovered;
  public boolean selected;
  public int minDigits;
  public boolean animated;
  /** Alignment of the header image. */
  public Alignment alignment;

  // Images.
  /** Image shown in the header bar. */
  public Bitmap backgroundImage;
  /** Background image of the text area. */
  public Bitmap previewImage;
  public Bitmap hintImage;

  // Metrics.
  /** Keypad height. */
  public float keypadHeight;
  /** Keypad width. */
  public float keypadWidth;
  public int minHeight;
  public int minWidth;
  public int textSize;
  public int maxDigits;
  /** Width as a ratio of the screen width in fullscreen mode. */
  public double widthRatio;
  /** Height as a ratio of the screen height in fullscreen mode. */
  public double heightRatio;
  public String label;
  public String title;
  /** The keypad can have a fullscreen presence. */
  public boolean fullscreen;
  public float minScale;
  public float maxScale;
  public float scaleFactor;
  public long duration;
  /** Keypad organization. */
  public int rows;
  /** Keypad organization. */
  public int columns;
  public int lineCount;

  // Model.
  /** Character set from which user may obtain their input. */
  public ArrayList<Character> characters;
  private ArrayList<Character> charCache;

  /**
   * Initializes a new instance of the Settings class.
   */
  private Settings2()
  {
    charCache = new ArrayList<Character>();
    this.initDefaults();
  }

  /**
   * Sets the characters, dropping duplicates.
   *
   * @param          keys
   * @exception IllegalArgumentException
   */
  public final void setCharacters( final ArrayList<Character> keys ) throws IllegalArgumentException
  {
    // An empty list is rejected before the limit check; more than 36 keys is also rejected,
    // counted before duplicates are dropped.
    if( keys.isEmpty() )
      throw new IllegalArgumentException( Messages.enterKeysPrompt );
    if( keys.size() > 36 )
      throw new IllegalArgumentException( Messages.keysLimitError );
    // A new list replaces the old one, so callers holding the previous list never see it change.
    // Order of first appearance is kept.
    this.characters = new ArrayList<Character>();
    for( Character key : keys )
    {
      if( !characters.contains( key ) )
        characters.add( key );
    }
    if( charCache != null )
      charCache = null;
  }

  /**
   * White.
   *
   * @exception     IllegalArgumentException
   */
  public final void setTextColorWhite() throws IllegalArgumentException
  {
    final int keyCode = 0xffffffff;
    Settings2.checkNotPositive( keyCode );
    this.textColor = keyCode;
  }

  /**
   * White.
   *
   * @exception     IllegalArgumentException
   */
  public final void setBackgroundWhite() throws IllegalArgumentException
  {
    final int keyCode = 0xffffffff;
    Settings2.checkNotPositive( keyCode );
    this.backgroundColor = keyCode;
  }

  /**
   * White.
   *
   * @exception     IllegalArgumentException
   */
  public final void setBorderWhite() throws IllegalArgumentException
  {
    final int keyCode = 0xffffffff;
    Settings2.checkNotPositive( keyCode );
    this.borderColor = keyCode;
  }

  /**
   * Gray.
   *
   * @exception     IllegalArgumentException
   */
  public final void setHintGray() throws IllegalArgumentException
  {
    final int keyCode = 0xff555555;
    Settings2.checkNotPositive( keyCode );
    this.hintColor = keyCode;
  }

  /**
   * Sets the keypad title.
   *
   * @param          title
   * @exception IllegalArgumentException
   */
  public final void setTitle( final String title ) throws IllegalArgumentException
  {
    if( title == null )
      throw new IllegalArgumentException( Messages.labelTextNullError );
    this.title = title.trim();
  }

  /**
   * Black.
   *
   * @exception     IllegalArgumentException
   */
  public final void setCursorBlack() throws IllegalArgumentException
  {
    final int keyCode = 0xff000000;
    Settings2.checkNotPositive( keyCode );
    this.cursorColor = keyCode;
  }

  /**
   * Black.
   *
   * @exception     IllegalArgumentException
   */
  public final void setShadowBlack() throws IllegalArgumentException
  {
    final int keyCode = 0xff000000;
    Settings2.checkNotPositive( keyCode );
    this.shadowColor = keyCode;
  }

  /**
   * Sets the keypad rows.
   *
   * @param          rowCount
   * @exception IllegalArgumentException
   */
  public final void setRows( final int rowCount ) throws IllegalArgumentException
  {
    if( rowCount <= 0 )
      throw new IllegalArgumentException( Messages.rowCountError );
    this.rows = rowCount;
  }

  /**
   * Sets the minimum digit count.
   *
   * @param          minDigits
   * @exception IllegalArgumentException
   */
  public final void setMinDigits( final int minDigits ) throws IllegalArgumentException
  {
    // This check reads maxDigits, not the new minDigits, so any minDigits of zero or more passes while
    // maxDigits is 16 or less.
    if( minDigits < 0 || this.maxDigits > 16 )
      throw new IllegalArgumentException( Messages.minInputLengthError );
    this.minDigits = minDigits;
  }

  /**
   * Dark.
   *
   * @exception     IllegalArgumentException
   */
  public final void setButtonColorDark() throws IllegalArgumentException
  {
    final int keyCode = 0xff333333;
    Settings2.checkNotPositive( keyCode );
    this.buttonColor = keyCode;
  }

  /**
   * Gray.
   *
   * @exception     IllegalArgumentException
   */
  public final void setDisabledGray() throws IllegalArgumentException
  {
    final int keyCode = 0xff555555;
    Settings2.checkNotPositive( keyCode );
    this.disabledColor = keyCode;
  }

  /**
   * Blue.
   *
   * @exception     IllegalArgumentException
   */
  public final void setErrorColorBlue() throws IllegalArgumentException
  {
    final int keyCode = 0xff33b5e5;
    Settings2.checkNotPositive( keyCode );
    this.errorColor = keyCode;
  }

  /**
   * Blue.
   *
   * @exception     IllegalArgumentException
   */
  public final void setWarnColorBlue() throws IllegalArgumentException
  {
    final int keyCode = 0xff33b5e5;
    Settings2.checkNotPositive( keyCode );
    this.warnColor = keyCode;
  }

  /**
   * Gray.
   *
   * @exception     IllegalArgumentException
   */
  public final void setHintTextGray() throws IllegalArgumentException
  {
    final int keyCode = 0xffaaaaaa;
    Settings2.checkNotPositive( keyCode );
    this.hintTextColor = keyCode;
  }

  /**
   * Gray.
   *
   * @exception     IllegalArgumentException
   */
  public final void setDisabledTextGray() throws IllegalArgumentException
  {
    final int keyCode = 0xffaaaaaa;
    Settings2.checkNotPositive( keyCode );
    this.disabledTextColor = keyCode;
  }

  /**
   * Sets the keypad width.
   *
   * @param          width
   * @exception IllegalArgumentException
   */
  public final void setKeypadWidth( final float width ) throws IllegalArgumentException
  {
    if( width <= 0 )
      throw new IllegalArgumentException( Messages.keypadWidthError );
    this.keypadWidth = width;
  }

  /**
   * Sets the keypad height.
   *
   * @param          height
   * @exception IllegalArgumentException
   */
  public final void setKeypadHeight( final float height ) throws IllegalArgumentException
  {
    if( height <= 0 )
      throw new IllegalArgumentException( Messages.keypadHeightError );
    this.keypadHeight = height;
  }

  /**
   * Blue.
   *
   * @exception     IllegalArgumentException
   */
  public final void setHighlightBlue() throws IllegalArgumentException
  {
    final int keyCode = 0xff33b5e5;
    Settings2.checkNotPositive( keyCode );
    this.highlightColor = keyCode;
  }

  /**
   * Gray.
   *
   * @exception     IllegalArgumentException
   */
  public final void setHighlightTextGray() throws IllegalArgumentException
  {
    final int keyCode = 0xffa9a9a9;
    Settings2.checkNotPositive( keyCode );
    this.highlightTextColor = keyCode;
  }

  /**
   * White.
   *
   * @exception     IllegalArgumentException
   */
  public final void setPressedWhite() throws IllegalArgumentException
  {
    final int keyCode = 0xffffffff;
    Settings2.checkNotPositive( keyCode );
    this.pressedColor = keyCode;
  }

  /**
   * White.
   *
   * @exception     IllegalArgumentException
   */
  public final void setPressedTextWhite() throws IllegalArgumentException
  {
    final int keyCode = 0xffffffff;
    Settings2.checkNotPositive( keyCode );
    this.pressedTextColor = keyCode;
  }

  /**
   * Gets the instance.
   *
   * @return instance
   */
  public static synchronized Settings2 getInstance()
  {
    // Creation runs under the class lock, so concurrent callers always share one instance.
    if( Settings2.instance == null )
      instance = new Settings2();
    return instance;
  }

  /**
   * Initialize object defaults.
   */
  private void initDefaults()
  {
    this.characters = new ArrayList<Character>();
    final char[] items = "".toCharArray();
    for( char cc : items )
      this.characters.add( cc );
    // Fullscreen size is 60% of the screen in each direction, e.g. 1080 px wide gives a 648 px
    // keypad width.
    final double size = 0.60;
    this.widthRatio = size;
    this.heightRatio = size;
    final int max = 3;
    this.lineCount = max;
    final int black = 0xff000000;
    this.textColor = black;
    final int neon = 0xff00ffff;
    this.accentColor = neon;
    this.backgroundColor = black;
    final int opaqueWhite = 0xffffffff;
    this.borderColor = opaqueWhite;
    final int lightGray = 0xffcccccc;
    this.hintColor = lightGray;
    final int paleGray = 0xffd6d6d9;
    this.buttonColor = paleGray;
    final int silver = 0xffc6c7ca;
    this.disabledColor = silver;
    final int orange = 0xfff88f12;
    this.errorColor = orange;
    this.warnColor = orange;
    final int dark = 0xff444444;
    this.hintTextColor = dark;
    this.disabledTextColor = dark;
    final int white = 0xffffffff;
    this.cursorColor = white;
    // Title and label alignment default to center, while the header image alignment below defaults
    // to left.
    this.position = Alignment.getDefaultCenter();
    this.columns = 4;
    this.rows = 4;
    this.minDigits = 0;
    this.maxDigits = 8;
    this.visible = true;
    this.enabled = false;
    this.dirty = false;
    final int blue = 0xff0066cc;
    this.highlightColor = blue;
    final int gray = 0xffa9a9a9;
    this.highlightTextColor = gray;
    this.pressedColor = blue;
    this.pressedTextColor = gray;
    this.hovered = false;
    this.selected = false;
    this.backgroundImage = null;
    this.label = "";
    this.minWidth = 20;
    this.minHeight = 20;
    this.textSize = 20;
    this.title = "";
    this.fullscreen = false;
    this.animated = false;
    this.duration = 1;
    this.alignment = Alignment.getDefaultLeft();
    final float normal = 1.0f;
    this.scaleFactor = normal;
    final float minimum = 0.20f;
    this.minScale = minimum;
    final float maximum = 0.80f;
    this.maxScale = maximum;
  }

  /**
   * Checks that the color code is not positive.
   *
   * @param          colorCode
   * @return true
   * @exception IllegalArgumentException
   */
  private static boolean checkNotPositive( final int colorCode ) throws IllegalArgumentException
  {
    // Opaque ARGB colors have the top bit set and are negative as int, so 0xff000000 passes; a
    // color with alpha below 0x80 is positive and is rejected.
    if( colorCode > 0 )
      throw new IllegalArgumentException( Messages.invalidColorError );
    return true;
  }

 /**
 * Sets the duration.
 *
 * @param time the new duration. Valid range is 0 to 9999.
 * @throws Exception if the value of time is beyond the valid range.
 */
public final void setDuration( final long time ) throws Exception
{
  // Both ends are inclusive: 0 and 9999 are accepted, 10000 throws.
  if( time < 0 || time > 9999 )
    throw new Exception( Messages.seedValueError );
  this.duration = time;
}

  /**
   * Alignment of the title and label text.
   */
  public Alignment position;
}
