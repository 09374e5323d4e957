/*
 * Shows the keypad inside a dialog fragment and keeps the keypad size in the shared Settings2
 * singleton in step with the dialog window. onCreateView builds a KeypadLayout by hand from the
 * sizes in settings: a header bar, a scrollable text area and a shuffled keypad panel. It then
 * registers a one-shot layout listener, so applyWindowSize runs after the first layout pass, when
 * real view sizes exist. In fullscreen mode the size comes from screen metrics times the
 * configured ratios; otherwise the measured view size is written back into settings.
 * onConfigurationChanged repeats the resize, and onDestroy releases the bitmaps, paints and maps
 * held by the layout and its panel.
 */
package com.welrotec.idgo800.internal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welrotec.idgo800.internal.callback.SizeListener;
import com.welrotec.idgo800.internal.settings.Settings2;
import com.welrotec.idgo800.internal.ui.KeyView;
import com.welrotec.idgo800.internal.ui.KeypadLayout;
import com.welrotec.idgo800.internal.ui.ShuffledKeypadView;

public class PreviewDialog extends DialogFragment
{
  private static final String TAG = PreviewDialog.class.getSimpleName();
  
  private KeypadLayout contentLayout;
  /**
   * Shared singleton; keypad width and height written here are seen by every other user of
   * Settings2.
   */
  private Settings2 settings;
  
  /**
   * Null until onCreateView falls back to the hosting activity, and stays null if the activity
   * does not implement SizeListener.
   */
  private SizeListener listener;
  /**
   * Pixel size of the dialog content, taken from settings in onCreateView and recomputed from the
   * screen in fullscreen applyWindowSize.
   */
  private int dialogHeight;
  private int dialogWidth;
  /**
   * The hosting activity, captured in onCreateView and used later by applyWindowSize for display
   * metrics and resources.
   */
  private Context context;
  
  
  /**
   * Constructor.
   * 
   * @param listener size listener
   */
  public PreviewDialog(SizeListener listener) 
  {
    super();
    settings = Settings2.getInstance();
    this.listener = listener;
  }
  
  /**
   * Constructor used by the system when the fragment is recreated.
   */
  public PreviewDialog() 
  {
    this(null);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) 
  {
    // Uses the activity as a fallback listener, which is how the no-argument constructor still
    // gets size callbacks.
    context = getActivity();
    if (listener == null && context instanceof SizeListener)
      listener = (SizeListener) context;
    // use fullscreen mode
    if (settings.fullscreen)
    {
      // Example: a 1080 by 1920 screen with the default ratios of 0.6 gives a 648 by 1152 keypad.
      // The setters reject sizes of zero or less, and such errors are printed rather than stopping
      // the view from being built.
      WindowManager wm = 
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      Display theDisplay = wm.getDefaultDisplay();
      theDisplay.getMetrics(displayMetrics);
      int screenHeight = displayMetrics.heightPixels;
      int screenWidth = displayMetrics.widthPixels;
      
      // reset the display size accordingly
      try 
      {
        settings.setKeypadWidth(
          (int)(screenWidth * settings.widthRatio));
        settings.setKeypadHeight(
          (int)(screenHeight * settings.heightRatio));
      }
      catch( IllegalArgumentException iae )
      {
        iae.printStackTrace();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    dialogWidth = (int)settings.keypadWidth;
    dialogHeight = (int)settings.keypadHeight;
    
    // fit the keypad into the layout
    contentLayout = new KeypadLayout(context, listener);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    KeypadLayout layout = contentLayout;
    int width = dialogWidth;
    int height = dialogHeight;
    // Margins are in device pixels: at density 2.0, margin is 30 and spacing is 10.
    int margin = (int)(layout.density * 15.0f);
    int spacing = (int)(layout.density * 5.0f);
    layout.keypadWidth = width;
    layout.keypadHeight = height;
    layout.logoContainer = new LinearLayout(layout.context);
    layout.logoView = new ImageView(layout.context);
    // Without a header image the logo container is still created and added at index 0, but left
    // empty.
    if (layout.style.backgroundImage == null)
    {
      layout.hasLogo = false;
    }
    else
    {
      layout.hasLogo = true;
      // the header takes a larger share of the height in landscape
      if (layout.keypadWidth > layout.keypadHeight)
        layout.logoHeight = (int)(layout.keypadHeight * 0.17);
      else
        layout.logoHeight = (int)(layout.keypadHeight * 0.1);
      layout.logoContainer.setBackgroundColor(layout.style.accentColor);
      // The mapped alignment picks the header gravity: 2 centres it, 3 aligns right, and any other
      // value aligns left.
      switch (KeypadLayout.alignmentMap()[layout.style.alignment.ordinal()])
      {
        case 2:
          layout.logoContainer.setGravity(Gravity.CENTER);
          break;
        case 3:
          layout.logoContainer.setGravity(Gravity.RIGHT);
          break;
        default:
          layout.logoContainer.setGravity(Gravity.LEFT);
          break;
      }
      LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, layout.logoHeight);
      barParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      layout.logoContainer.setLayoutParams(barParams);
      if (layout.style.backgroundImage != null)
      {
        // The image is 10 pixels shorter than the bar, so it never fills the bar's full height.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, layout.logoHeight - 10);
        layout.logoBitmap = KeypadLayout.scaleBitmap(
          layout.style.backgroundImage, layout.keypadWidth, layout.logoHeight);
        layout.logoView.setImageBitmap(layout.logoBitmap);
        layout.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        layout.logoView.setAdjustViewBounds(true);
        switch (KeypadLayout.alignmentMap()[layout.style.alignment.ordinal()])
        {
          case 2:
            logoParams.gravity = Gravity.CENTER;
            break;
          case 3:
            logoParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            break;
          default:
            logoParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            break;
        }
        // Each side gets 10 percent of the keypad width, so 648 pixels gives margins of 64.
        logoParams.rightMargin = logoParams.leftMargin = (int)(width * 0.1);
        layout.logoView.setLayoutParams(logoParams);
        layout.logoContainer.setLayoutParams(barParams);
      }
      layout.logoContainer.addView(layout.logoView);
    }
    // The remaining height, after the header is removed, is split below: half for the text area
    // and half for the keypad panel.
    layout.keypadHeight -= layout.logoHeight;
    // Example: 648 wide with margin 30 leaves 588 pixels for the text rows.
    int textWidth = layout.keypadWidth - margin * 2;
    layout.leftKeys = new KeyView(layout.context, layout, 0);
    int topHeight = layout.leftKeys.measureHeight(textWidth);
    LinearLayout.LayoutParams topParams =
      new LinearLayout.LayoutParams(textWidth, topHeight);
    // Only mapped values 1 to 3 set a gravity; any other value keeps the default gravity of the
    // layout params.
    switch (KeypadLayout.alignmentMap()[layout.style.position.ordinal()])
    {
      case 1:
        topParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        break;
      case 2:
        topParams.gravity = Gravity.CENTER;
        break;
      case 3:
        topParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        break;
    }
    layout.rightKeys = new KeyView(layout.context, layout, 1);
    int bottomHeight = layout.rightKeys.measureHeight(textWidth);
    LinearLayout.LayoutParams bottomParams =
      new LinearLayout.LayoutParams(textWidth, bottomHeight);
    switch (KeypadLayout.alignmentMap()[layout.style.position.ordinal()])
    {
      case 1:
        bottomParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        break;
      case 2:
        bottomParams.gravity = Gravity.CENTER;
        break;
      case 3:
        bottomParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        break;
    }
    layout.applyMargins(topParams, bottomParams, topHeight, bottomHeight,
      margin, spacing);
    layout.contentContainer = new LinearLayout(layout.context);
    layout.contentContainer.setOrientation(LinearLayout.VERTICAL);
    layout.contentContainer.addView(layout.leftKeys, 0);
    layout.contentContainer.addView(layout.rightKeys, 1);
    layout.scrollView = new ScrollView(layout.context);
    // The text area gets half of the remaining height; the keypad panel is prepared with the same
    // half below.
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, layout.keypadHeight / 2);
    layout.scrollView.setLayoutParams(scrollParams);
    if (layout.style.previewImage != null)
    {
      layout.placeholderBitmap = KeypadLayout.scaleBitmap(
        layout.style.previewImage, layout.keypadWidth, layout.keypadHeight);
      BitmapDrawable drawable = new BitmapDrawable(
        layout.context.getResources(), layout.placeholderBitmap);
      // setBackground exists from API 16; older releases need the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        layout.scrollView.setBackground(drawable);
      else
        layout.scrollView.setBackgroundDrawable(drawable);
    }
    layout.scrollView.addView(layout.contentContainer);
    layout.panel =
      new ShuffledKeypadView(layout.context, layout, layout.config);
    // The panel is shown only if prepareLayout reports it could arrange itself in the given space.
    boolean arranged =
      layout.panel.prepareLayout(layout.keypadWidth, layout.keypadHeight / 2);
    // Children are added in a fixed order: header at 0, text area at 1, keypad panel at 2.
    layout.addView(layout.logoContainer, 0);
    layout.addView(layout.scrollView, 1);
    layout.addView(layout.panel, 2);
    layout.select(0);
    if (arranged)
      layout.show();
    
    Dialog dialog = getDialog();
    // Window features must be requested before the dialog's content is set, so this has to happen
    // here rather than after the view is attached.
    if (dialog != null)
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    
    // register a callback to be invoked when the global
    // layout state or the visibility of views herein change
    registerLayoutListener();
    return contentLayout;
  }
  
  private void registerLayoutListener() 
  {
    // Sizes are only known after a layout pass. The listener removes itself after one run, so
    // later layouts do not resize the window again.
    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() 
      {
      @Override
      public void onGlobalLayout() 
      {
        applyWindowSize();
        // remove this listener once finished
        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      });
  }

  /**
   * Set the window size for dialog window according to the view size.
   */
  private void applyWindowSize() 
  {
    WindowManager.LayoutParams  params = new WindowManager.LayoutParams ();
    // At this point the view's dimensions and size ratio
    // of full screen display has been set and computed
    // so will apply the view size to the layout
    Dialog dialog = getDialog();
    // Fullscreen sizing comes from the screen, not the view. Without a dialog, for example when
    // the fragment is embedded, this branch is skipped.
    if (settings.fullscreen && dialog != null) 
    {
      Window wind = dialog.getWindow();
      params.copyFrom(wind.getAttributes());
      // Wrap-content window params let the content layout's explicit size below decide the window
      // size.
      params.width = WindowManager.LayoutParams.WRAP_CONTENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT; 
      wind.setAttributes(params);
      wind.setGravity(Gravity.CENTER);
      
      WindowManager wm = 
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      Display theDisplay = wm.getDefaultDisplay();
      theDisplay.getMetrics(displayMetrics);
      int height = displayMetrics.heightPixels;
      int width = displayMetrics.widthPixels;
      dialogWidth = (int)(settings.widthRatio * width);
      dialogHeight = (int)(settings.heightRatio * height);
      
      // reduce sizes on low density screens in portrait orientation
      final float lowDensity = 0.75f;
      float density = context.getResources().getDisplayMetrics().density;
      final double ratio = 0.7;
      if (density == lowDensity) 
      {
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
          dialogWidth = (int)(width * ratio);
          dialogHeight = (int)(height * ratio);
        }
      }
      // Layout params exist at this point because the view has already been laid out once.
      ViewGroup.LayoutParams  each  = 
        contentLayout.getLayoutParams();
      each.width = dialogWidth;
      each.height = dialogHeight;
      contentLayout.setLayoutParams(each);
      
      // reset keypad width and height
      try 
      {
        settings.setKeypadHeight(dialogHeight);
        settings.setKeypadWidth(dialogWidth);
      }
      catch( IllegalArgumentException iae )
      {
        iae.printStackTrace();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
      contentLayout.layoutKeypad(
          this.dialogWidth, this.dialogHeight);
      
      // Back ends the whole hosting activity instead of just closing the dialog; other keys return
      // false and keep their normal handling.
      dialog.setOnKeyListener(
        new DialogInterface.OnKeyListener() 
        {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, 
              KeyEvent event) 
          {
            if (keyCode == KeyEvent.KEYCODE_BACK) 
            {
              getActivity().finish();
              return true;
            } 
            return false;
          }
        });
    }
    else 
    {
      try 
      {
        // Only positive measured sizes are stored, because the setters reject zero. layoutKeypad
        // is still called with the raw measurements.
        if (contentLayout.getHeight() > 0)
          settings.setKeypadHeight(contentLayout.getHeight());
        if (contentLayout.getWidth() > 0)
          settings.setKeypadWidth(contentLayout.getWidth());
        contentLayout.layoutKeypad(contentLayout.getWidth(), contentLayout.getHeight());
      }
      catch( IllegalArgumentException iae )
      {
        iae.printStackTrace();
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    // Runs on both branches so the keypad is shown and redrawn at its new size.
    contentLayout.show();
    contentLayout.invalidate();
  }
  
  @Override
  public void onDestroy() 
  {
    // Expects onCreateView to have built contentLayout, its key views and its panel.
    KeypadLayout layout = contentLayout;
    layout.leftKeys.release();
    layout.rightKeys.release();
    
    // release the keypad resources
    ShuffledKeypadView keypad = layout.panel;
    keypad.context = null;
    keypad.inputState = null;
    keypad.listener = null;
    keypad.config = null;
    keypad.fillPaint = null;
    keypad.charPaint = null;
    keypad.gridPaint = null;
    keypad.backgroundPaint = null;
    keypad.selectPaint = null;
    keypad.slotPaint = null;
    keypad.cellRect = null;
    keypad.bounds = null;
    keypad.clearRect = null;
    keypad.confirmRect = null;
    keypad.selectedRect = null;
    keypad.currentCell = null;
    keypad.iconRect = null;
    keypad.shuffleMap = null;
    keypad.positionMap = null;
    if (keypad.cells != null)
    {
      keypad.cells.clear();
      keypad.cells.trimToSize();
      keypad.cells = null;
    }
    if (keypad.decoyIndexes != null && keypad.decoyIndexes.size() > 0)
      keypad.decoyIndexes.clear();
    if (keypad.decoyRects != null && keypad.decoyRects.size() > 0)
      keypad.decoyRects.clear();
    if (keypad.filledIcon != null && !keypad.filledIcon.isRecycled())
    {
      keypad.filledIcon.recycle();
      keypad.filledIcon = null;
    }
    if (keypad.emptyIcon != null && !keypad.emptyIcon.isRecycled())
    {
      keypad.emptyIcon.recycle();
      keypad.emptyIcon = null;
    }
    // Skipped when scaledBackground is the same object as background, so the unscaled background
    // bitmap is not recycled here.
    if (keypad.scaledBackground != null && keypad.scaledBackground != keypad.background && !keypad.scaledBackground.isRecycled())
    {
      keypad.scaledBackground.recycle();
      keypad.scaledBackground = null;
    }
    if (keypad.activeIcon != null && !keypad.activeIcon.isRecycled())
    {
      keypad.activeIcon.recycle();
      keypad.activeIcon = null;
    }
    if (keypad.shuffleMap != null)
    {
      keypad.shuffleMap.clear();
      keypad.shuffleMap = null;
    }
    if (keypad.positionMap != null)
    {
      keypad.positionMap.clear();
      keypad.positionMap = null;
    }
    
    layout.config = null;
    // Views are detached before their bitmaps are recycled below.
    layout.removeAllViews();
    layout.logoView = null;
    if (layout.logoBitmap != null)
    {
      if (!layout.logoBitmap.isRecycled())
        layout.logoBitmap.recycle();
      layout.logoBitmap = null;
    }
    if (layout.placeholderBitmap != null)
    {
      if (!layout.placeholderBitmap.isRecycled())
        layout.placeholderBitmap.recycle();
      layout.placeholderBitmap = null;
    }
    // Cleared before super.onDestroy so the torn-down layout is no longer reachable from this
    // fragment.
    contentLayout = null;
    super.onDestroy();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
    // Fullscreen sizes depend only on the new display metrics, so they can be applied at once.
    // Otherwise the new measured view size is only valid after the next layout pass.
    if (settings.fullscreen) 
    {
      applyWindowSize();
    }
    else 
    {
      registerLayoutListener();
    }
  }
}
