/*
 * Hosts a PIN keypad and collects up to two key entries, then hands the result to `UIActivity`. On
 * the first layout pass where the frame has a real size, it stores that size in the shared
 * `Settings2` and shows a `PreviewDialog`. The dialog floats when the fullscreen setting is on;
 * otherwise it is embedded in the frame. Key events come back through `onSizeChanged`, which
 * records key indices for each entry. On validate, the indices are turned into hex-digit bytes
 * using `settings.characters`, and `UIActivity.onCardResponse` receives them. Pausing before
 * validate finishes the activity and reports null instead.
 */
package com.welrotec.idgo800.internal;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.callback.SizeListener;
import com.welrotec.idgo800.internal.dialog.PreviewDialog;
import com.welrotec.idgo800.internal.settings.Settings2;

import java.util.ArrayList;
import java.util.List;

public class SecureKeypadFragment extends FragmentActivity implements SizeListener {

    /**
     * Static, so it must be assigned before the activity is created; `onCreate` applies it with
     * `setTitle`.
     */
    protected static String title = "";
    /**
     * Copied from `settings.fullscreen` in each `onCreate`; it picks between the floating dialog
     * and the embedded fragment.
     */
    static boolean isLargeLayout;
    Settings2 settings;
    FrameLayout frameLayout;
    FragmentManager fragmentManager;
    PreviewDialog dialog;

    /**
     * Positions into `settings.characters`, in press order, for entry 0 (first list) and every
     * other cell value (second list); they are not the characters themselves.
     */
    private List<Integer> firstIndices;
    private List<Integer> secondIndices;
    /**
     * Slot 0 holds the first entry; slot 1 is filled only when `settings.dirty` is true at
     * validate time, otherwise it stays null.
     */
    private byte[][] pinResults = new byte[2][];
    /**
     * Set on validate so that the `onPause` triggered by finishing does not also report a
     * cancellation.
     */
    private boolean completed = false;
    /**
     * -1 means the frame's layout params have not been forced yet; after the single adjustment it
     * becomes 0 and stays there.
     */
    int resizeAttempts = -1;
    private ArrayList<Character> keyChars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-------------------------
        // Notify the UI listener
        //-------------------------

        if(UIActivity.listener != null) {
            // The listener is told about this activity before the theme and content are set up.
            UIActivity.listener.onUiActivityStarted(this);
        }

        //----------------
        // Set New Theme
        //----------------

        setTheme(UIActivity.themeResId);

        //-------------------------
        // Prevent ScreenCapture
        //-------------------------

        if(AppPreferences.isSecureUiEnabled(this)) {
            // Keeps the keypad window out of screenshots and off non-secure displays, but only
            // when the preference is enabled.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        //----------------
        // Set up views
        //----------------

        settings = Settings2.getInstance();
        isLargeLayout = settings.fullscreen;
        setContentView(R.layout.idgo800_secure_keypad);
        frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        fragmentManager = getSupportFragmentManager();

        // Once laid out, pass the frame size to the settings and show the keypad dialog
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass until a dialog exists; the annotation covers the
            // deprecated `removeGlobalOnLayoutListener` call below.
            @SuppressWarnings("deprecation")
			@Override
            public final void onGlobalLayout() {
                if (frameLayout != null && SecureKeypadFragment.this.frameLayout != null) {
                    int height = SecureKeypadFragment.this.frameLayout.getHeight();
                    int width = SecureKeypadFragment.this.frameLayout.getWidth();

                    // Both sizes are stored before `PreviewDialog` is constructed, so the dialog
                    // is created only after settings hold the measured frame size.
                    if (height > 0 && width > 0) {
                        try {
                            settings.setKeypadHeight((float) height);
                            settings.setKeypadWidth((float) width);
                        } catch (Exception e) {
                            // A failure to store the size is only printed; the dialog is still
                            // created and shown.
                            e.printStackTrace();
                        }

                        dialog = new PreviewDialog(SecureKeypadFragment.this);
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();

                        if(isLargeLayout) {
                            // In fullscreen mode, both ratios are set to 0.6 before the dialog is
                            // shown as a floating window.
                            settings.heightRatio = 0.6;
                            settings.widthRatio = 0.6;
                            dialog.show(transaction, "IDGo800_SKF");
                        }
                        else{
                            // In the other mode, the dialog becomes a fragment inside the frame,
                            // and this transaction is committed here.
                            transaction.add(R.id.frame_layout, dialog);
                            transaction.commit();
                        }
                    }

                    else {
                        // No size yet: adjust the layout params on the first such pass only
                        if (resizeAttempts == -1) {
                            // At least one side is zero here; a positive side is kept and a zero
                            // side becomes `MATCH_PARENT`. For example, width 720 with height 0
                            // gives params of 720 by `MATCH_PARENT`.
                            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                            if (width > 0) {
                                layoutParams.width = width;
                            } else {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            if (height > 0) {
                                layoutParams.height = height;
                            } else {
                                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            frameLayout.setLayoutParams(layoutParams);
                            // Moving to 0 stops later zero-size passes from resetting the params
                            // again; `setLayoutParams` requests a new layout, which calls this
                            // listener once more.
                            resizeAttempts++;
                        }
                    }
                }

                // The listener is removed once the dialog has been created.
                if (dialog != null) {
                    SecureKeypadFragment.this.frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Fullscreen mode replaces the frame's XML params with `MATCH_PARENT` in both directions
        // before the first layout pass measures it.
        if(isLargeLayout){
            // Set Linear Layout height to match parent
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            frameLayout.setLayoutParams(params);
        }

        firstIndices = new ArrayList<>();
        secondIndices = new ArrayList<>();
        setTitle(title);
        UI.setUiIcon(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onSizeChanged(int id, int cell) {

        if(id == -10) {  // validate button pressed
            completed = true;
            if (settings.dirty) {  // both entries are returned
                pinResults[0] = getDigitBytes(0);
                pinResults[1] = getDigitBytes(1);
                // `dismissAndFinish` reads `pinResults`, so both slots must be filled before it is
                // called.
                dismissAndFinish();
            }
            else {  // only the first entry is returned
                pinResults[0] = getDigitBytes(0);
                dismissAndFinish();
            }
        }
        else if (id == -20) { // delete button pressed
            if (cell == 0) {
                // The selected list must hold at least one index, because `remove(size - 1)` on an
                // empty list throws.
                firstIndices.remove(firstIndices.size() - 1);
            }
            else {
                secondIndices.remove(secondIndices.size() - 1);
            }
        }
        else {
            if (cell == 0) {
                firstIndices.add(id);
            }
            else {
                secondIndices.add(id);
            }
        }
    }

    /**
     * Converts the recorded key indices of one entry to ASCII hex-digit bytes
     *
     * @param type 0 means first entry
     *             1 means second entry
     * @return one byte per recorded key, or null if there is nothing to convert
     */

    private byte[] getDigitBytes(int type ) {
        // Re-read on each call, so the mapping uses whatever character layout the settings hold at
        // validate time.
        keyChars = settings.characters;
        byte[] retByte = null;

        if(keyChars != null && keyChars.size() > 0)
        {
            List<Integer> array = null;

            if(type == 0)
            {
                array = firstIndices;
            }
            else if(type == 1)
            {
                array = secondIndices;
            }

            // An empty entry yields null, so validating with no keys pressed sends a null slot.
            if (array != null && array.size() > 0) {
                int length = array.size();
                // Populate the byte array with the characters corresponding to the provided array
                retByte = new byte[length];
                for (int i = 0; i < length; i++) {
                    // An index outside `keyChars` leaves that byte at its default of 0.
                    if(keyChars.size() > array.get(i))
                    {
                        // Values 0 to 9 get 48 added and larger values get 55 added, giving ASCII
                        // '0'..'9' and 'A'..'F'. For example, '7' becomes 7 + 48 = 55, which is
                        // '7', and 'B' (numeric value 11) becomes 11 + 55 = 66, which is 'B'.
                        if (Character.getNumericValue(keyChars.get(array.get(i))) <= 9)
                            retByte[i] = (byte) (Character.getNumericValue(keyChars.get(array.get(i))) + 48);
                        else
                            retByte[i] = (byte) (Character.getNumericValue(keyChars.get(array.get(i))) + 55);
                    }
                }
            }
        }
        return retByte;
    }

    private void dismissAndFinish() {

        // The transaction is committed only when a dialog exists; otherwise it is simply
        // abandoned.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (dialog != null) {
            if (dialog.isVisible()) {
                // Dismiss applies only to a visible dialog, but the remove below runs either way,
                // so an embedded dialog is also taken out of the frame.
                dialog.dismiss();
            }
            transaction.remove(dialog);
            transaction.commit();
        }

        finish();
        // The result is delivered after finishing has been requested; at this point `completed` is
        // already true, so the following `onPause` sends nothing more.
        UIActivity.onCardResponse(pinResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop notification comes after `super.onDestroy`, mirroring the start notification in
        // `onCreate`.
        if(UIActivity.listener != null) {
            UIActivity.listener.onUiActivityStopped(this);
        }
        fragmentManager = null;
        frameLayout = null;
        dialog = null;

        // Each list is emptied and then dropped, so no key indices stay reachable from this
        // activity.
        if(firstIndices != null) {
            firstIndices.removeAll(firstIndices );
            firstIndices = null;
        }

        if(secondIndices != null)  {
            secondIndices.removeAll(secondIndices);
            secondIndices = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen before validate counts as a cancellation: the activity finishes and
        // reports a null result once.
        if (!completed) {
            finish();
            UIActivity.onCardResponse((byte[][])null);
        }
    }


}
