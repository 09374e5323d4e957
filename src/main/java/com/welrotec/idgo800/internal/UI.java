/*
 * Builds and shows Holo-light AlertDialogs: plain and custom lists, PIN entry, admin
 * challenge/response, PIN change, PIN unblock, yes/no choices, info messages and free-text entry.
 * Each show method stores the new dialog in currentDialog and its input fields in static fields. A
 * caller shows a dialog and then, inside its button listener, reads what the user entered through
 * the matching getter, such as getPinValue, getListSelectedItemId or getNewPinValue. Because these
 * fields are shared, each getter reads the widgets of whichever dialog most recently assigned
 * them. Show methods swallow every exception, so a caller gets no signal when building a dialog
 * fails.
 */
package com.welrotec.idgo800.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;

public class UI
{
	/**
	 * Package name that makes the icon helpers use the bundled drawable instead of asking
	 * PackageManager for an installed application's icon.
	 */
	public static final String IDGO800_ICON = "com.welrotec.idgo800";

	/**
	 * Starts as numeric class OR password variation (2 | 0x80 = 0x82). Each PIN-style show method
	 * overwrites it with the preference value before using it.
	 */
	private static int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	/**
	 * Holds the last dialog created by any show method. Showing a new dialog replaces this
	 * reference without closing the old one, and killDialog cancels whatever it holds and clears
	 * it.
	 */
	private static AlertDialog currentDialog;

	/**
	 * Main edit field of the most recent input dialog. It is read by getPinValue,
	 * getResponseValue, getOldPinValue and getEditText, so the text returned depends on which
	 * dialog was shown last. It stays null until the first such dialog, and the getters throw
	 * NullPointerException before that.
	 */
	private static EditText inputField;
	/**
	 * Assigned only by showPinChangeDialog and showPinUnblockDialog, and read by getNewPinValue.
	 */
	private static EditText newPinField;
	/**
	 * Assigned only by the PIN change and unblock dialogs, and read by getConfPinValue.
	 */
	private static EditText confirmPinField;

	private static ImageView fpImage;

	/**
	 * Index of the checked single-choice item. It is seeded with the caller's checkedItem and
	 * rewritten on every tap.
	 */
	private static int listSelection;
	/**
	 * Holds a reference to the caller's own checkedItems array, not a copy, so each toggle also
	 * changes the array the caller passed in.
	 */
	private static boolean[] multiChoiceValues;
	/**
	 * While this is null, both setUiIcon methods return without setting any icon.
	 */
	private static String appPackageName; 

	public static void setAppPackageName(String packageName)
	{
		appPackageName = packageName;
	}

	/**
	 * Scales only BitmapDrawables, without filtering, to exactly width x height; for example, a
	 * 192x192 bitmap asked for 72x72 becomes 72x72. Any other drawable type is returned unchanged,
	 * and null is returned as null.
	 */
	public static Drawable resizeIcon(Context context, Drawable drawable, int width, int height)
	{
		if (drawable != null)
		{
			if (drawable instanceof BitmapDrawable)
			{
				Bitmap src = ((BitmapDrawable) drawable).getBitmap();
				Bitmap dst = Bitmap.createScaledBitmap(src, width, height, false);

				drawable = new BitmapDrawable(context.getResources(), dst);
			}
		}

		return drawable;
	}

	/**
	 * Chooses the icon size from screen density: up to DENSITY_HIGH (240 dpi) gives 48x48, up to
	 * DENSITY_XHIGH (320 dpi) gives 72x72, and anything denser gives 96x96. A 480 dpi screen
	 * therefore gets 96x96. Any exception leaves the builder without an icon.
	 */
	public static void setUiIcon(Context context, AlertDialog.Builder b)
	{
		if (appPackageName != null)
		{
			try
			{
				PackageManager packageManager = context.getPackageManager();
				Drawable drawable;

				if (appPackageName.equals(IDGO800_ICON) == true)
				{
					drawable = context.getResources().getDrawable(R.drawable.idgo800_app_icon);
				}
				else
				{
					// Throws NameNotFoundException when that package is not installed; the catch
					// below then skips the icon.
					drawable = packageManager.getApplicationIcon(appPackageName);
				}

				// The context must be an Activity. With any other context the cast throws, the
				// exception is caught, and the dialog is shown without an icon.
				Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();

				display.getMetrics(metrics);

				if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
				{
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
					{
						b.setIcon(-1);
					}

					b.setIcon(resizeIcon(context, drawable, 48, 48));
				}
				else
				{
					if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
					{
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
						{
							b.setIcon(-1);
						}

						b.setIcon(resizeIcon(context, drawable, 72, 72));
					}
					else
					{
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
						{
							b.setIcon(-1);
						}

						b.setIcon(resizeIcon(context, drawable, 96, 96));
					}
				}
			}
			catch (Exception e)
			{
				// Nothing to be done!!!
			}
		}
	}

	/**
	 * Uses the same density-to-size steps as the builder version, but puts the icon on the
	 * activity's action bar. It does nothing below API 14 or when no package name is set. A
	 * missing action bar makes getActionBar return null, and the resulting exception is caught.
	 */
	public static void setUiIcon(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (appPackageName != null)
			{
				try
				{
					PackageManager packageManager = activity.getPackageManager();
					Drawable drawable;

					if (appPackageName.equals(IDGO800_ICON) == true)
					{
						drawable = activity.getResources().getDrawable(R.drawable.idgo800_app_icon);
					}
					else
					{
						drawable = packageManager.getApplicationIcon(appPackageName);
					}					

					Display display = activity.getWindowManager().getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();

					display.getMetrics(metrics);

					if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
					{
						activity.getActionBar().setIcon(resizeIcon(activity, drawable, 48, 48));
					}
					else
					{
						if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
						{
							activity.getActionBar().setIcon(resizeIcon(activity, drawable, 72, 72));
						}
						else
						{
							activity.getActionBar().setIcon(resizeIcon(activity, drawable, 96, 96));
						}
					}
				}
				catch (Exception e)
				{
					// Nothing to be done!!!
				}			
			}		
		}
	}

	public static AlertDialog getAlertDialog()
	{
		return currentDialog;
	}

	/**
	 * When registerMru is false, the cancel listener is detached first, so cancel() closes the
	 * dialog without running the caller's OnCancelListener. When it is true, that listener fires.
	 * currentDialog is cleared afterwards, so a second call does nothing.
	 */
	public static void killDialog(boolean registerMru)  
	{	
		try
		{
			if (null != currentDialog)
			{
				if (registerMru == false)
				{
					currentDialog.setOnCancelListener(null);
				}

				currentDialog.cancel();
				currentDialog = null;
			}
		}
		catch (Exception e)
		{
			// Nothing to be done!!!
		}
	}

	/**
	 * Posts the work to the view's message queue instead of running it at once. This lets the
	 * dialog window created by the show() call just before it exist before the keyboard is
	 * requested for t.
	 */
	private static void focusAndShowKeyboard(final Context context, View v, final TextView t)
	{
		try
		{
			v.post(new Runnable()
			{
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(t, InputMethodManager.SHOW_IMPLICIT);
					t.requestFocus();
				}
			});
		}
		catch (Exception e)
		{
			// Nothing to be done!!!
		}
	}

	public static void showMultiChoiceList(final Context context, String title, CharSequence[] listItems, boolean[] checkedItems, DialogInterface.OnClickListener listener)
	{
		try
		{
			// Keeps the caller's array so getMultiListValue returns the live checked state when OK
			// or Cancel is pressed.
			multiChoiceValues = checkedItems;

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			setUiIcon(context, builder);

			// Each tap flips one slot; tapping the third row with a tick stores true in
			// multiChoiceValues[2].
			builder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, int item, boolean isChecked)
						{
							multiChoiceValues[item] = isChecked;
						}
					});

			// OK and Cancel share one listener, which must tell them apart by the which argument
			// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);
			// Back does not close the dialog, so it can only end through a button or killDialog.
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			// Nothing to be done!!!
		}
	}

	public static boolean[] getMultiListValue()
	{
		return multiChoiceValues;
	}

	public static void showSingleChoiceList(final Context context, String title, CharSequence[] listItems, int checkedItem, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			// Seeding this means pressing OK without touching the list still yields the initially
			// checked index through getListSelectedItemId.
			listSelection = checkedItem;

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

			builder.setTitle(title);
			setUiIcon(context, builder);

			builder.setSingleChoiceItems(listItems, checkedItem,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					listSelection = item;
				}
			});

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			// With setCancelable(false) below, back cannot trigger this listener; it runs only
			// when cancel() is called, for example by killDialog(true).
			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	public static int getListSelectedItemId()
	{
		return listSelection;
	}

	/**
	 * Tapping an item passes its index to the listener as which and closes the dialog. The dialog
	 * stays cancelable, so back runs cancelListener when one is given.
	 */
	public static void showList(final Context context, String title, CharSequence[] listItems, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{ 
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

			builder.setTitle(title);
			setUiIcon(context, builder);

			builder.setItems(listItems, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Shows the items in a custom ListView under a text line. The listener receives the tapped row
	 * position, and nothing here closes the dialog on a tap, so the caller must do so, for example
	 * with killDialog. The dialog stays cancelable by back.
	 */
	public static void showList(final Context context, String title, String text, CharSequence[] listItems, AdapterView.OnItemClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{      
		try
		{
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_list, null, false);

			TextView statusView = (TextView) authDialogView.findViewById(R.id.list_text);
			statusView.setText(text);
			statusView.setTextColor(Color.BLACK);
			statusView.setGravity(Gravity.LEFT);

			ListView lv = (ListView) authDialogView.findViewById(R.id.list_list);

			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, listItems);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(listener);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * The keyboardType of -1 tells the full overload to use the keyboard type from preferences.
	 */
	public static void showPinDialog(Context context, String title, String text, String value, DialogInterface.OnClickListener listener)
	{
		showPinDialog(context, title, text, value, -1, listener, null);
	}

	public static void showPinDialog(Context context, String title, String text, String value, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		showPinDialog(context, title, text, value, -1, listener, cancelListener);
	}

	public static void showPinDialog(Context context, String title, String text, String value, int keyboardType, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{      
		try
		{
			// Fetched on every call, so a preference change applies to the next dialog shown.
			inputType = AppPreferences.getPinKeyboardType(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_auth_pin, null, false);

			TextView statusView = (TextView) authDialogView.findViewById(R.id.text_pwd);
			statusView.setText(text);
			statusView.setTextColor(Color.BLACK);

			TextView editView = (TextView) authDialogView.findViewById(R.id.edit_pwd);
			editView.setText(value);
			editView.setTextColor(Color.BLACK);

			inputField = (EditText) editView;

			// An explicit type is OR-ed with the text password variation; for example,
			// TYPE_CLASS_TEXT (1) becomes 1 | 0x80 = 0x81.
			if (keyboardType != -1)
			{
				inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | keyboardType);
			}
			else
			{
				inputField.setInputType(inputType);
			}

			// Masks the typed characters whatever input type was chosen above.
			inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}
			
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();

			// Runs after show() so the posted focus request targets a view that is already inside
			// the dialog window.
			focusAndShowKeyboard(context, authDialogView, inputField);
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Needs an input dialog to have been shown first. After re-enabling, it posts a new focus and
	 * keyboard request on the field's root view, using the context from IDGoMain.
	 */
	public static void enablePinField(boolean state)
	{
		inputField.setEnabled(state);
		focusAndShowKeyboard(IDGoMain.getContext(), inputField.getRootView(), inputField);
	}

	/**
	 * Encodes the text with the platform default charset. It returns whatever inputField holds, so
	 * after a PIN change dialog this is the old PIN.
	 */
	public static byte[] getPinValue()
	{
		return inputField.getText().toString().getBytes();
	}

	public static void resetPinValue()
	{
		inputField.setText("");
	}

	/**
	 * Code 0 shows fp_ok, 1 shows fp_ko, 2 shows fp_bad and 3 shows fp_wait. Any other value
	 * leaves the image as it was.
	 */
	public static void updateFpImage(int res)
	{
		if (res == 0)
		{
			fpImage.setImageResource(R.drawable.fp_ok);
		}
		else if (res == 1)
		{
			fpImage.setImageResource(R.drawable.fp_ko);
		}
		else if (res == 2)
		{
			fpImage.setImageResource(R.drawable.fp_bad);
		}
		else if (res == 3)
		{
			fpImage.setImageResource(R.drawable.fp_wait);
		}
	}

	public static void showAdminDialog(Context context, String title, String challenge, String text, String value, DialogInterface.OnClickListener listener)
	{
		showAdminDialog(context, title, challenge, text, value, listener, null);
	}

	/**
	 * The first field shows the challenge and the second takes the response, which
	 * getResponseValue reads back as a String. No keyboard focus is requested here.
	 */
	public static void showAdminDialog(Context context, String title, String challenge, String text, String value, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			// Stored although this dialog sets its response field to plain text below.
			inputType = AppPreferences.getPinKeyboardType(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_auth_admin, null, false);

			TextView statusView1 = (TextView) authDialogView.findViewById(R.id.text_challenge);
			statusView1.setText(context.getString(R.string.idgo800_ui_challenge));
			statusView1.setTextColor(Color.BLACK);

			TextView editView1 = (TextView) authDialogView.findViewById(R.id.edit_challenge);
			editView1.setText(challenge);
			editView1.setTextColor(Color.BLACK);

			TextView statusView2 = (TextView) authDialogView.findViewById(R.id.text_pwd);
			statusView2.setText(text);
			statusView2.setTextColor(Color.BLACK);

			TextView editView2 = (TextView) authDialogView.findViewById(R.id.edit_pwd);
			editView2.setText(value);
			editView2.setTextColor(Color.BLACK);

			inputField = (EditText) editView2;
			// Plain text with no transformation method, so the response stays readable while it is
			// typed.
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}
			
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	public static String getResponseValue()
	{
		return inputField.getText().toString();
	}

	/**
	 * Passes a null cancel listener to the full overload.
	 */
	public static void showPinChangeDialog(Context context, String title,
			String strOldPin,
			String strNewPin,
			String strConfirmNewPin,
			String oldPin,
			String newPin,
			String confirmNewPin,
			DialogInterface.OnClickListener listener)
	{
		showPinChangeDialog(context, title, strOldPin, strNewPin, strConfirmNewPin, oldPin, newPin, confirmNewPin, listener, null);
	}

	/**
	 * Three masked fields share the preference keyboard type: old PIN in inputField, new PIN in
	 * newPinField and confirmation in confirmPinField. getOldPinValue, getNewPinValue and
	 * getConfPinValue read them back.
	 */
	public static void showPinChangeDialog(Context context, String title,
			String strOldPin,
			String strNewPin,
			String strConfirmNewPin,
			String oldPin,
			String newPin,
			String confirmNewPin,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			inputType = AppPreferences.getPinKeyboardType(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_change_pin, null, false);

			// OldPin stuff
			TextView statusView1 = (TextView) authDialogView.findViewById(R.id.text_old_pwd);
			statusView1.setText(strOldPin);
			statusView1.setTextColor(Color.BLACK);

			TextView editView1 = (TextView) authDialogView.findViewById(R.id.edit_old_pwd);
			editView1.setText(oldPin);
			editView1.setTextColor(Color.BLACK);

			inputField = (EditText) editView1;
			inputField.setInputType(inputType);
			inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			// NewPin stuff
			TextView statusView2 = (TextView) authDialogView.findViewById(R.id.text_new_pwd);
			statusView2.setText(strNewPin);
			statusView2.setTextColor(Color.BLACK);

			TextView editView2 = (TextView) authDialogView.findViewById(R.id.edit_new_pwd);
			editView2.setText(newPin);
			editView2.setTextColor(Color.BLACK);

			newPinField = (EditText) editView2;
			newPinField.setInputType(inputType);
			newPinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			// Confirm NewPin stuff
			TextView statusView3 = (TextView) authDialogView.findViewById(R.id.text_conf_pwd);
			statusView3.setText(strConfirmNewPin);
			statusView3.setTextColor(Color.BLACK);

			TextView editView3 = (TextView) authDialogView.findViewById(R.id.edit_conf_pwd);
			editView3.setText(confirmNewPin);
			editView3.setTextColor(Color.BLACK);

			confirmPinField = (EditText) editView3;
			confirmPinField.setInputType(inputType);
			confirmPinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}
			
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();

			// Focus and keyboard go to the old PIN field, the first of the three.
			focusAndShowKeyboard(context, authDialogView, inputField);
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Reads the same field as getPinValue, encoded with the default charset.
	 */
	public static byte[] getOldPinValue()
	{
		return inputField.getText().toString().getBytes();
	}

	public static byte[] getNewPinValue()
	{
		return newPinField.getText().toString().getBytes();
	}

	public static byte[] getConfPinValue()
	{	
		return confirmPinField.getText().toString().getBytes();
	}

	public static void showPinUnblockDialog(Context context, String title,
			String strResp,
			String strPuk,
			String strNewPin,
			String strConfirmNewPin,
			String responseValue,
			String pukValue,
			String newPinValue,
			String confirmNewPinValue,
			DialogInterface.OnClickListener listener)
	{
		showPinUnblockDialog(context, title, strResp, strPuk, strNewPin, strConfirmNewPin, responseValue, pukValue, newPinValue, confirmNewPinValue, listener, null);
	}

	/**
	 * Shows four fields: response, PUK, new PIN and confirmation. The response field is not kept
	 * in any static field, so what is typed there cannot be read back through the getters. The PUK
	 * lands in inputField, and the new PIN and its confirmation land in newPinField and
	 * confirmPinField.
	 */
	public static void showPinUnblockDialog(Context context, String title,
			String strResp,
			String strPuk,
			String strNewPin,
			String strConfirmNewPin,
			String responseValue,
			String pukValue,
			String newPinValue,
			String confirmNewPinValue,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			inputType = AppPreferences.getPinKeyboardType(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_unblock_pin, null, false);

			// Challenge stuff
			TextView statusView0 = (TextView) authDialogView.findViewById(R.id.text_challenge);
			statusView0.setText(strResp);
			statusView0.setTextColor(Color.BLACK);

			TextView editView0 = (TextView) authDialogView.findViewById(R.id.edit_challenge);
			editView0.setText(responseValue);
			editView0.setTextColor(Color.BLACK);

			// Puk stuff
			TextView statusView1 = (TextView) authDialogView.findViewById(R.id.text_pwd);
			statusView1.setText(strPuk);
			statusView1.setTextColor(Color.BLACK);

			TextView editView1 = (TextView) authDialogView.findViewById(R.id.edit_pwd);
			editView1.setText(pukValue);
			editView1.setTextColor(Color.BLACK);

			inputField = (EditText) editView1;
			// The PUK field is plain text without masking, like the admin response field.
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);

			// NewPin stuff
			TextView statusView2 = (TextView) authDialogView.findViewById(R.id.text_new_pwd);
			statusView2.setText(strNewPin);
			statusView2.setTextColor(Color.BLACK);

			TextView editView2 = (TextView) authDialogView.findViewById(R.id.edit_new_pwd);
			editView2.setText(newPinValue);
			editView2.setTextColor(Color.BLACK);

			newPinField = (EditText) editView2;
			newPinField.setInputType(inputType);
			newPinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			// Confirm NewPin stuff
			TextView statusView3 = (TextView) authDialogView.findViewById(R.id.text_conf_pwd);
			statusView3.setText(strConfirmNewPin);
			statusView3.setTextColor(Color.BLACK);

			TextView editView3 = (TextView) authDialogView.findViewById(R.id.edit_conf_pwd);
			editView3.setText(confirmNewPinValue);
			editView3.setTextColor(Color.BLACK);

			confirmPinField = (EditText) editView3;
			confirmPinField.setInputType(inputType);
			confirmPinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}
			
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();

			// Both requests are posted to the same view queue and run in order. When the admin_key
			// config value is 48 characters long, the second request runs last and leaves focus on
			// the new PIN field instead of the PUK.
			focusAndShowKeyboard(context, authDialogView, inputField);

			if (CardUtils.readConfigValue("admin_key", "").length() == 48)
			{
				focusAndShowKeyboard(context, authDialogView, newPinField);
			}
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * message1 labels the negative button and message2 the positive one, falling back to the "no"
	 * and "yes" strings when null. A neutral button appears only when messageNeutral is not null.
	 * All buttons share one listener, which must switch on which.
	 */
	public static void showChoice(Context context, String title, String text, String message1, String message2, String messageNeutral, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			LayoutInflater layoutInflater;
			View authDialogView;

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			authDialogView = layoutInflater.inflate(R.layout.idgo800_simple_text, null, false);

			TextView statusView = (TextView) authDialogView.findViewById(R.id.simple_text);
			statusView.setText(text);
			statusView.setTextColor(Color.BLACK);
			statusView.setGravity(Gravity.LEFT);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			if (message1 == null)
			{
				message1 = context.getString(R.string.idgo800_no);
			}

			builder.setNegativeButton(message1, listener);

			if (message2 == null)
			{
				message2 = context.getString(R.string.idgo800_yes);
			}

			builder.setPositiveButton(message2, listener);

			if (messageNeutral != null)
			{
				builder.setNeutralButton(messageNeutral, listener);
			}

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Defaults are no custom button text, killDialog false, startAuth true and cancelable true.
	 */
	public static void showInfo(final Context context, String title, String text, int textColor, boolean leftAlign, DialogInterface.OnClickListener listener)
	{
		showInfo(context, title, text, null, textColor, leftAlign, false, true, true, listener, null);
	}

	public static void showInfo(final Context context, String title, String text, int textColor, boolean leftAlign, boolean killDialog, DialogInterface.OnClickListener listener)
	{
		showInfo(context, title, text, null, textColor, leftAlign, killDialog, true, true, listener, null);
	}

	/**
	 * startAuth is passed again as the cancelable argument.
	 */
	public static void showInfo(final Context context, String title, String text, int textColor, boolean leftAlign, boolean killDialog, boolean startAuth, DialogInterface.OnClickListener listener)
	{
		showInfo(context, title, text, null, textColor, leftAlign, killDialog, startAuth, startAuth, listener, null);
	}

	/**
	 * Chooses the dialog's buttons and cancel behaviour from listener, startAuth and
	 * cancelListener, as traced in the comments below.
	 */
	public static void showInfo(final Context context, String title, String text, String buttonText, int textColor, boolean leftAlign, final boolean killDialog, boolean startAuth, boolean cancelable, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			//Finish current activity when user press back
			DialogInterface.OnCancelListener backListener = new DialogInterface.OnCancelListener()
			{
				// When killDialog is true, it clears the tracked dialog with the cancel listener
				// left attached and then finishes the Activity. A non-Activity context makes the
				// cast throw, and that exception is caught.
				public void onCancel(DialogInterface dialog)
				{
					if (killDialog == true) 
					{
						UI.killDialog(true);

						try
						{
							((Activity)context).finish();;
						}
						catch (Exception e)
						{
							//Nothing here!!!
						}
					}
				}
			};

			//Finish current activity when user presses the button
			DialogInterface.OnClickListener backOnClickListener = new DialogInterface.OnClickListener() 
			{
				// Same steps as backListener, but triggered by the positive button.
				public void onClick(DialogInterface dialog, int which)
				{
					if (killDialog == true) 
					{
						UI.killDialog(true);

						try
						{
							((Activity)context).finish();

						}
						catch (Exception e)
						{
							//Nothing here!!!
						}
					}
				}
			};

			//Print info
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_simple_text, null, false);      

			TextView statusView = (TextView) authDialogView.findViewById(R.id.simple_text);
			statusView.setText(text);
			statusView.setTextColor(textColor);

			// When leftAlign is false, the text is forced to the left. When it is true, the
			// gravity from the layout is kept.
			if(leftAlign == false)
			{
				statusView.setGravity(Gravity.LEFT);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			// A caller listener takes the positive button, and backOnClickListener is not used.
			if (listener != null)
			{
				if (buttonText == null)
				{
					buttonText = context.getString(R.string.idgo800_dialog_ok);
				}

				builder.setPositiveButton(buttonText, listener);
			}
			else
			{
				// Without a listener and with startAuth false, no button is added, so the dialog
				// can only be closed through killDialog.
				if (startAuth == true)
				{
					if (buttonText == null)
					{
						buttonText = context.getString(R.string.idgo800_dialog_ok);
					}

					builder.setPositiveButton(buttonText, backOnClickListener);

					if (cancelListener != null)
					{
						builder.setOnCancelListener(cancelListener);
					}
					else
					{
						builder.setOnCancelListener(backListener);
					}
				}
			}

			// A given cancelListener is set again here, so it replaces backListener on every path.
			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			if (cancelable == false)
			{
				builder.setCancelable(false);
			}

			// Every path ends non-cancelable, so back never closes this dialog. Cancel listeners
			// still run when cancel() is called.
			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Shows black, left-aligned text. An OK button is added only when a listener is given; without
	 * one, only killDialog can close the dialog.
	 */
	public static void showInfo(Context context, String title, String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		try
		{
			LayoutInflater layoutInflater;
			View authDialogView;

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
			authDialogView = layoutInflater.inflate(R.layout.idgo800_simple_text, null, false);      

			TextView statusView = (TextView) authDialogView.findViewById(R.id.simple_text);
			statusView.setText(text);
			statusView.setTextColor(Color.BLACK);
			statusView.setGravity(Gravity.LEFT);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			if (listener != null)
			{
				builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			}

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * The field takes the caller's keyboardType as given, without the password variation or
	 * masking. The preference value read into inputType is not applied to this field.
	 */
	public static void showEditTextDialog(Context context, String title, String text, String value, int keyboardType, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{      
		try
		{
			inputType = AppPreferences.getPinKeyboardType(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View authDialogView = layoutInflater.inflate(R.layout.idgo800_edit_text, null, false);

			TextView statusView = (TextView) authDialogView.findViewById(R.id.text_text);
			statusView.setText(text);
			statusView.setTextColor(Color.BLACK);

			TextView editView = (TextView) authDialogView.findViewById(R.id.edit_text);
			editView.setText(value);
			editView.setTextColor(Color.BLACK);

			inputField = (EditText) editView;
			inputField.setInputType(keyboardType);
			// Selecting all on focus means the first keystroke replaces the prefilled value
			// instead of appending to it.
			inputField.setSelectAllOnFocus(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setView(authDialogView);
			setUiIcon(context, builder);

			builder.setPositiveButton(R.string.idgo800_dialog_ok, listener);
			builder.setNegativeButton(R.string.idgo800_dialog_cancel, listener);

			if (cancelListener != null)
			{
				builder.setOnCancelListener(cancelListener);
			}

			builder.setCancelable(false);

			currentDialog = builder.create();
			currentDialog.show();

			focusAndShowKeyboard(context, authDialogView, inputField);
		}
		catch (Exception e)
		{
			//Nothing here!!!
		}
	}

	/**
	 * Returns the text of inputField, which after showEditTextDialog is the edited value. After
	 * another input dialog, it is that dialog's main field.
	 */
	public static String getEditText()
	{
		return inputField.getText().toString();
	}
}
