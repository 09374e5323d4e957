/*
 * Runs UiAPI under Robolectric. Each call starts UIActivity with an intent whose "command_name"
 * extra picks the screen, and the test builds that activity from the intent to check the dialog
 * that UI.getAlertDialog() holds. setUp initializes the SDK without an app signature and points
 * UiServiceLauncher at the application, so every started intent is recorded there.
 */
package com.welrotec.idgo800.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.UI;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiAPITest {

	Application app;
	UiAPI api = new UiAPI();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IDGoMain.initialize(app, null);
		UiServiceLauncher.setContext(app);
	}

	/** Opens the screen the last call started and gives its command. */
	Activity open(String command) {
		// Takes the next intent the shadow application recorded; if nothing was started it is null
		// and the call fails.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(command, i.getStringExtra("command_name"));
		return Robolectric.buildActivity(UIActivity.class, i).setup().get();
	}

	@Test
	public void initWithoutALicenceIsRefused() {
		api.UI_Init();
		// Without initialization by an app signature the call fails with 2.
		assertEquals(2, api.UI_GetLastError());
		IDGoMain.initialize(app, new byte[32]);
		api.UI_Init();
		// When a signature is given but the check refuses it, the error is 300; naming another
		// package gives 400.
		assertEquals(300, api.UI_GetLastError());
		api.UI_Init("other.app", null);
		assertEquals(400, api.UI_GetLastError());
	}

	@Test
	public void genericUiOpensItsScreen() {
		int[] ids = {7, 8, 9, 14, 15, 21};
		// The index matches ids: 7, 9 and 14 all open the PIN verify screen.
		String[] commands = {"PIN_VERIFY_UI", "PIN_CHANGE_UI", "PIN_VERIFY_UI", "PIN_VERIFY_UI", "PIN_UNBLOCK_UI", "CMD_LOCK_SCREEN_UI"};
		for (int n = 0; n < ids.length; n++) {
			api.UI_GenericUI(ids[n], "T", null, null);
			assertEquals(0, api.UI_GetLastError());
			Activity a = open(commands[n]);
			// The lock screen (21) finishes at once, and every other command shows a dialog.
			assertTrue(ids[n] == 21 ? a.isFinishing() : UI.getAlertDialog().isShowing());
			if (ids[n] == 9)
				assertEquals(app.getString(R.string.idgo800_ui_enter_digital_signature_pin), ((TextView) UI.getAlertDialog().findViewById(R.id.text_pwd)).getText().toString());
		}
		// UIActivity.resultCode is static, so this reads the value that the loop's screens left
		// behind.
		assertEquals(100, UIActivity.resultCode);

		// A trailing byte of 0 leaves out the "client_app_name" extra.
		api.UI_GenericUI(7, "T", null, new byte[] {0});
		assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("client_app_name"));
		// Id 3, and below a trailing byte of 5, are refused with 2 and start nothing, as the final
		// null intent shows.
		api.UI_GenericUI(3, "T", null, null);
		assertEquals(2, api.UI_GetLastError());
		api.UI_GenericUI(7, "T", null, new byte[] {5});
		assertEquals(2, api.UI_GetLastError());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void messagesShowTitleAndText() {
		int[] ids = {1, 2, 4, 10, 13, 17, 18, 19, 20};
		int[] texts = {0, 0, 0, R.string.idgo800_ui_reboot, 0, R.string.idgo800_ui_incompatible_platform, 0, R.string.idgo800_ui_incompatible_update, R.string.idgo800_ui_error};
		for (int n = 0; n < ids.length; n++) {
			api.UI_GenericUI(ids[n], "Title " + ids[n], "data", new byte[] {2});
			Activity a = open("SIMPLE_MESSAGE_UI");
			assertEquals("Title " + ids[n], shadowOf(UI.getAlertDialog()).getTitle());
			String shown = ((TextView) UI.getAlertDialog().findViewById(R.id.simple_text)).getText().toString();
			// Ids with a fixed string resource show that string; otherwise ids up to 4 show the
			// passed "data" and the rest show empty text, so 13 shows "".
			assertEquals(texts[n] != 0 ? app.getString(texts[n]) : ids[n] <= 4 ? "data" : "", shown);
			UI.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The click's finish is posted to the main looper, and idling runs it before
			// isFinishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
			assertEquals(0, UIActivity.resultCode);
		}
	}
}
