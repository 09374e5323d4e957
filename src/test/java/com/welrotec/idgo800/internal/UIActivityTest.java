/*
 * Drives UIActivity's PIN, PUK, challenge and lock-screen flows end to end under Robolectric, with
 * a software PKI card behind a proxy CardModule. Each test runs a blocking UiServiceLauncher call
 * on a worker thread through launch, which waits for the Intent that call starts and builds the
 * activity from it. The test then fills fields and presses buttons on the current dialog through
 * the static helpers, joins the worker with end, and checks the static results UIActivity leaves
 * behind and the soft card's login state. Shuffled-keypad tests instead open SecureKeypadFragment
 * from the next started intent and tap keys by finding the cell that shows each character. The
 * pad, failure, controller and ui fields are shared between the helpers, the worker thread and the
 * test body, so a test sets pad before the launcher calls card().
 */
package com.welrotec.idgo800.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.settings.Settings2;
import com.welrotec.idgo800.internal.ui.KeypadLayout;
import com.welrotec.idgo800.internal.ui.ShuffledKeypadView;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;
import com.welrotec.idgo800.ui.UiAPI;
import com.welrotec.idgo800.ui.UiActivityListener;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest {

	/**
	 * Like Runnable but allowed to throw checked exceptions, so launcher calls that declare them
	 * fit in a lambda.
	 */
	interface Job { void run() throws Exception; }

	Application app;
	/**
	 * A new soft card for every test; card() forwards each CardModule call to it, and tests check
	 * its login state directly.
	 */
	CardModuleSoftPKI soft;
	/** What the holder types on the reader's PIN pad; null when the reader has none. */
	byte[][] pad;
	ActivityController<UIActivity> controller;
	Activity ui;
	/**
	 * Exception thrown by the last launched job, or null; written on the worker thread and read
	 * only after end has joined it.
	 */
	Exception failure;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The application is handed to both entry points before any launcher runs, since launch
		// looks for the started Intent on this application's shadow.
		IDGoMain.initialize(app);
		UiServiceLauncher.setContext(app);
		soft = new CardModuleSoftPKI();
		soft.init(app);
		// init of a fresh soft card leaves the admin role logged in: start logged out
		CardModuleSoftPKI._roleLogged = 0;
	}

	/** The soft card in a reader: its PINs are entered in the app (type 0), or on the reader's PIN pad when pad is set. */
	CardModule card() {
		// Each proxied call is matched by method name: system authentication is reported off,
		// property 0xFE reports whether a PIN pad exists (1 when pad is set), and a null PIN or
		// any change request takes its values from pad at call time, as if typed on the reader.
		return (CardModule) Proxy.newProxyInstance(CardModule.class.getClassLoader(), new Class<?>[] {CardModule.class}, (p, m, a) -> {
			String n = m.getName();
			if (n.equals("isSystemAuth")) return false;
			if (n.equals("getCardProperty") && (byte) a[0] == (byte) 0xFE) return new byte[] {(byte) (pad != null ? 1 : 0)};
			if (n.equals("authenticateEx") && a[2] == null) a[2] = pad[0];
			if (n.equals("changeReferenceData")) { a[2] = pad[0]; a[3] = pad[1]; }
			try {
				Object r = m.invoke(soft, a);
				// The first byte of property 7 is forced to 0, so every role reads as
				// authenticator type 0 (PIN typed in the app), whatever the soft card itself
				// returns.
				if (n.equals("getCardProperty") && (byte) a[0] == 7) ((byte[]) r)[0] = 0;
				return r;
			} catch (InvocationTargetException e) {
				// Reflection wraps the card's exception; rethrowing the cause lets callers see the
				// CardException2 and its error number.
				throw e.getCause();
			}
		});
	}

	/** Runs a blocking launcher on its own thread, as its callers do, and opens the screen it starts. */
	Thread launch(Job job) throws Exception {
		// Cleared so an exception left by an earlier launch in the same test is not mistaken for
		// this one.
		failure = null;
		Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { failure = e; } });
		t.start();
		Intent i = null;
		// Polls up to 250 times at 20 ms, about 5 s, for the worker to start the screen;
		// assertNotNull fails the test if it never does.
		for (int n = 0; n < 250 && i == null; n++) {
			Thread.sleep(20);
			i = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(i);
		// setup() takes the activity through create, start and resume, so its first dialog is
		// showing when launch returns.
		controller = Robolectric.buildActivity(UIActivity.class, i).setup();
		ui = controller.get();
		return t;
	}

	static AlertDialog dialog() {
		// Whichever alert dialog UI holds now; text, type and press all work on it, so after a
		// click they reach the next dialog.
		return UI.getAlertDialog();
	}

	static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void type(int id, String value) {
		((TextView) dialog().findViewById(id)).setText(value);
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		// Runs the main-looper work posted by the click, such as showing the next dialog or
		// finishing, before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String s(int id) {
		return app.getString(id);
	}

	static void end(Thread t) throws InterruptedException {
		// Waits up to 5 s; a thread still alive means the launcher is still blocked waiting for a
		// screen result.
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void enterPinLogsInOrShowsTriesLeft() throws Exception {
		Thread t = launch(() -> UiServiceLauncher.authenticate(card(), (byte) 1, "x"));
		assertEquals(s(R.string.idgo800_ui_login), shadowOf(dialog()).getTitle());
		assertEquals(s(R.string.idgo800_ui_enter_user_pin), text(R.id.text_pwd));
		// A wrong user PIN: the result is code 11 and the follow-up dialog shows 2 tries left; its
		// OK button then finishes the activity.
		type(R.id.edit_pwd, "1111");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(11, UIActivity.resultCode);
		assertEquals(s(R.string.idgo800_ui_login_ko), shadowOf(dialog()).getTitle());
		assertEquals(s(R.string.idgo800_ui_remaining_tries) + ": 2", text(R.id.simple_text));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ui.isFinishing());

		t = launch(() -> UiServiceLauncher.authenticate(card(), (byte) 1, "x"));
		// The correct PIN on a second launch gives code 0 and leaves role 1 logged in on the soft
		// card.
		type(R.id.edit_pwd, "0000");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		assertTrue(soft.isAuthenticated((byte) 1));
	}

	@Test
	public void changePinOnTheCard() throws Exception {
		// With these arguments the screen is titled as a user PIN change and has old, new and
		// confirm fields.
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 2, (byte) 1, (byte) 1, -1, "x"));
		assertEquals(s(R.string.idgo800_ui_change_pin) + " " + s(R.string.idgo800_user_pin), shadowOf(dialog()).getTitle());
		type(R.id.edit_old_pwd, "0000");
		type(R.id.edit_new_pwd, "1357");
		type(R.id.edit_conf_pwd, "1357");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		// verifyPin throws if the PIN did not change, so this call is itself the check.
		soft.verifyPin((byte) 1, "1357".getBytes());
	}

	@Test
	public void unblockPinWithTheAdminResponse() throws Exception {
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 1, (byte) 2, (byte) 1, -1, "x"));
		assertEquals(s(R.string.idgo800_ui_unblock_pin) + " " + s(R.string.idgo800_user_pin), shadowOf(dialog()).getTitle());
		// the fresh soft card's admin key is 24 zero bytes
		byte[] response = CipherUtil.encrypt("DESede/CBC/NoPadding", new byte[24], CardUtils.hexToBytes(text(R.id.edit_challenge)));
		type(R.id.edit_pwd, HexUtil.toHex(response));
		type(R.id.edit_new_pwd, "2468");
		type(R.id.edit_conf_pwd, "2468");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		soft.verifyPin((byte) 1, "2468".getBytes());
	}

	@Test
	public void otpPinScreensReturnWhatWasTypedOrCancel() throws Exception {
		// These launchers take no card: they only return what was typed, in UIActivity's static
		// pinValue, oldPinValue, newPinValue and pukValue fields.
		Thread t = launch(() -> UiServiceLauncher.verifyPinUi("x"));
		assertEquals(s(R.string.idgo800_ui_enter_pin), text(R.id.text_pwd));
		type(R.id.edit_pwd, "4321");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertArrayEquals("4321".getBytes(), UIActivity.pinValue);

		t = launch(() -> UiServiceLauncher.showPinChangeUi("x"));
		type(R.id.edit_old_pwd, "1234");
		type(R.id.edit_new_pwd, "5678");
		type(R.id.edit_conf_pwd, "5678");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultStatus);
		assertArrayEquals("1234".getBytes(), UIActivity.oldPinValue);
		assertArrayEquals("5678".getBytes(), UIActivity.newPinValue);

		t = launch(() -> UiServiceLauncher.showPinUnblockUi("x"));
		assertEquals(s(R.string.idgo800_ui_enter_puk), text(R.id.text_pwd));
		// Cancel gives resultStatus 100.
		press(DialogInterface.BUTTON_NEGATIVE);
		end(t);
		assertEquals(100, UIActivity.resultStatus);
	}

	@Test
	public void resetPinReturnsPukAndNewPin() throws Exception {
		Thread t = launch(() -> UiServiceLauncher.showPinResetUi("x"));
		// The reset screen asks for the PUK in the field the change screen uses for the old PIN.
		assertEquals(s(R.string.idgo800_ui_enter_puk), text(R.id.text_old_pwd));
		type(R.id.edit_old_pwd, "87654321");
		type(R.id.edit_new_pwd, "2468");
		type(R.id.edit_conf_pwd, "2468");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultStatus);
		assertArrayEquals("87654321".getBytes(), UIActivity.pukValue);
		assertArrayEquals("2468".getBytes(), UIActivity.newPinValue);
	}

	@Test
	public void readerPinPadLogsInOrShowsTriesLeft() throws Exception {
		// With pad set, property 0xFE reports a PIN pad, so no PIN field is shown; the worker ends
		// on its own with pad[0] as the PIN.
		pad = new byte[][] {"1111".getBytes()};
		Thread t = launch(() -> UiServiceLauncher.authenticate(card(), (byte) 1, "x"));
		end(t);
		// Shows the posted dialogs: a progress dialog asking for the PIN on the pad, then the
		// result with tries left.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s(R.string.idgo800_ui_enter_pin_pp), shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
		assertEquals(11, UIActivity.resultCode);
		assertEquals(s(R.string.idgo800_ui_remaining_tries) + ": 2", text(R.id.simple_text));

		// card() reads pad on every call, so changing pad[0] here changes what the next launch's
		// card receives.
		pad[0] = "0000".getBytes();
		end(launch(() -> UiServiceLauncher.authenticate(card(), (byte) 1, "x")));
		assertEquals(0, UIActivity.resultCode);
		assertTrue(soft.isAuthenticated((byte) 1));
	}

	@Test
	public void readerPinPadChangesPin() throws Exception {
		// Two entries because a change takes both the old PIN (pad[0]) and the new one (pad[1])
		// from the pad.
		pad = new byte[][] {"0000".getBytes(), "1357".getBytes()};
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 2, (byte) 1, (byte) 1, -1, "x"));
		assertEquals(s(R.string.idgo800_ui_enter_pin_pp), text(R.id.simple_text));
		// The pad prompt here is an alert that has to be confirmed before the change runs.
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		soft.verifyPin((byte) 1, "1357".getBytes());
	}

	@Test
	public void otpPinPadScreenRunsTheVerification() throws Exception {
		pad = new byte[][] {"1111".getBytes()};
		// The job does the verification itself; a wrong PIN gives code 11, and the tries left show
		// as unknown.
		Thread t = launch(() -> UiServiceLauncher.showOtpPinpadVerifyUi(() -> soft.verifyPin((byte) 1, pad[0]), "x"));
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(11, UIActivity.resultCode);
		assertEquals(s(R.string.idgo800_ui_remaining_tries) + ": " + s(R.string.idgo800_unknown), text(R.id.simple_text));
	}

	@Test
	public void lockScreenLogsInTheSoftCardOrRefuses() throws Exception {
		// With a secure lock set, verifying the soft card's PIN with null starts the system lock
		// screen for a result.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		Thread t = launch(() -> soft.verifyPin((byte) 1, null));
		// RESULT_OK from the lock screen logs role 1 in; RESULT_CANCELED makes verifyPin throw a
		// CardException2 with error number 11.
		shadowOf(ui).receiveResult(shadowOf(ui).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		end(t);
		assertNull(failure);
		assertTrue(soft.isAuthenticated((byte) 1));

		// Logs the role out again, as setUp does, so the second verification starts logged out.
		CardModuleSoftPKI._roleLogged = 0;
		t = launch(() -> soft.verifyPin((byte) 1, null));
		shadowOf(ui).receiveResult(shadowOf(ui).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		end(t);
		assertEquals(11, CardException2.errorNumberOf(failure));

		// With no secure lock the screen still starts, and showLockScreenUi returns 100, the same
		// code as a cancel elsewhere.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
		int[] code = {-1};
		end(launch(() -> code[0] = UiServiceLauncher.showLockScreenUi("x")));
		assertEquals(100, code[0]);
	}

	@Test
	public void cancelledLockScreenIsShownAgainOnTheNextLogin() throws Exception {
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		// a role with the system's authenticator (property 0x07 gives 3) on a module using system authentication
		CardModule system = (CardModule) Proxy.newProxyInstance(CardModule.class.getClassLoader(), new Class<?>[] {CardModule.class},
			(p, m, a) -> m.getName().equals("getCardProperty") ? new byte[] {3} : (Object) m.getName().equals("isSystemAuth"));
		// Two rounds: launch asserts that a screen starts each time, so the second round shows the
		// lock screen comes back after a cancel.
		for (int n = 0; n < 2; n++) {
			Thread t = launch(() -> UiServiceLauncher.authenticate(system, (byte) 1, "x"));
			shadowOf(ui).receiveResult(shadowOf(ui).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			end(t);
			assertEquals(100, UIActivity.resultCode);
		}
	}

	/**
	 * Controller for the keypad activity opened by keypad(); tests pause or destroy it through
	 * this field.
	 */
	ActivityController<SecureKeypadFragment> keypad;

	/** Opens the keypad the screen started. */
	ShuffledKeypadView keypad() {
		// The keypad is the activity UIActivity started last; idling lets its dialog and panel
		// finish laying out.
		keypad = Robolectric.buildActivity(SecureKeypadFragment.class, shadowOf(ui).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ((KeypadLayout) keypad.get().dialog.getView()).panel;
	}

	/** Presses the key that shows c (keys move on every keypad), or OK when c is 0. */
	static void tap(ShuffledKeypadView v, char c) {
		// The panel is drawn once on a scratch bitmap of its own size before its cells and maps
		// are read.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		// r starts at clearRect, so a character no key shows, including 0, presses that area,
		// which the doc above gives as OK.
		Rect r = v.clearRect;
		for (Map.Entry<Integer, Integer> e : v.positionMap.entrySet())
			if (v.config.characters.get(v.shuffleMap.get(e.getValue())) == c) r = v.cells.get(e.getKey()).bounds;
		// A down and an up at the cell's center make one press.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void shuffledPinPadLogsInAndListenerHearsStartAndStop() throws Exception {
		List<String> events = new ArrayList<>();
		// The listener records each start and stop with the activity's class name, so the final
		// list checks both which activities were seen and their order.
		new UiAPI().UI_SetUiActivityListener(new UiActivityListener() {
			public void onUiActivityStarted(Activity a) { events.add("start " + a.getClass().getSimpleName()); }
			public void onUiActivityStopped(Activity a) { events.add("stop " + a.getClass().getSimpleName()); }
		});
		// With the secure keypad preference on, the PIN is typed on SecureKeypadFragment rather
		// than in the dialog.
		AppPreferences.setSecureKeypad(app, true);
		Thread t = launch(() -> UiServiceLauncher.authenticate(card(), (byte) 1, "x"));
		ShuffledKeypadView keys = keypad();
		View window = keypad.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// Saves a PNG of the keypad window to /tmp for viewing; nothing in the test reads it.
		try (FileOutputStream out = new FileOutputStream("/tmp/idgo800-keypad.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(s(R.string.idgo800_ui_login), keypad.get().getTitle());
		// The prompt is not in the window: the keypad reads it from Settings2's title.
		assertEquals(s(R.string.idgo800_ui_enter_user_pin), Settings2.getInstance().title);
		for (char c : "0000".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		assertTrue(soft.isAuthenticated((byte) 1));
		// Destroying the keypad first, then UIActivity, produces the stop events in the asserted
		// order.
		keypad.pause().stop().destroy();
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("start UIActivity", "start SecureKeypadFragment", "stop SecureKeypadFragment", "stop UIActivity"), events);
	}

	@Test
	public void changePinOnTheShuffledPinPad() throws Exception {
		AppPreferences.setSecureKeypad(app, true);
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 2, (byte) 1, (byte) 1, -1, "x"));
		ShuffledKeypadView keys = keypad();
		// The old PIN is typed on a first keypad, then a second keypad takes the new PIN and its
		// confirmation, with the prompts in title and label.
		assertEquals(s(R.string.idgo800_ui_enter_old_pin), Settings2.getInstance().title);
		for (char c : "0000".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		keys = keypad();
		assertEquals(s(R.string.idgo800_ui_enter_new_pin), Settings2.getInstance().title);
		assertEquals(s(R.string.idgo800_ui_enter_conf_pin), Settings2.getInstance().label);
		for (char c : "1357".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		for (char c : "1357".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		soft.verifyPin((byte) 1, "1357".getBytes());
	}

	@Test
	public void unblockWithThePukOnTheShuffledPinPadAsksForTheNewPinAndTheCard() throws Exception {
		AppPreferences.setSecureKeypad(app, true);
		// These arguments open an unblock by PUK; after the PUK the title switches to the new PIN
		// before the next keypad is opened.
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 0, (byte) 4, (byte) 1, -1, "x"));
		ShuffledKeypadView keys = keypad();
		assertEquals(s(R.string.idgo800_ui_enter_puk), Settings2.getInstance().title);
		for (char c : "12345678".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		assertEquals(s(R.string.idgo800_ui_enter_new_pin), Settings2.getInstance().title);
		keys = keypad();
		for (char c : "1357".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		for (char c : "1357".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		end(t);
		// the soft card has no mode 0 and answers BadArgument (2): the card was asked
		assertEquals(2, UIActivity.resultCode);
	}

	@Test
	public void changeRefusesAPinOutsideThePolicyOrAWrongConfirmation() throws Exception {
		Thread t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 2, (byte) 1, (byte) 1, -1, "x"));
		type(R.id.edit_old_pwd, "0000");
		// A one-digit PIN breaks the PIN policy: code 2 with the policy error text.
		type(R.id.edit_new_pwd, "1");
		type(R.id.edit_conf_pwd, "1");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(2, UIActivity.resultCode);
		assertEquals(s(R.string.idgo800_pp_error_1), text(R.id.simple_text));

		t = launch(() -> UiServiceLauncher.changeAuthenticator(card(), (byte) 2, (byte) 1, (byte) 1, -1, "x"));
		type(R.id.edit_old_pwd, "0000");
		type(R.id.edit_new_pwd, "1357");
		// A confirmation that differs from the new PIN gives code 101 and the wrong-confirmation
		// text.
		type(R.id.edit_conf_pwd, "1358");
		press(DialogInterface.BUTTON_POSITIVE);
		end(t);
		assertEquals(101, UIActivity.resultCode);
		assertEquals(s(R.string.idgo800_ui_wrong_conf), text(R.id.simple_text));
	}

	@Test
	public void pinPadsTakeOneToSixteenDigitsOrSixteenHexCharactersOrCancel() throws Exception {
		AppPreferences.setSecureKeypad(app, true);
		Thread t = launch(() -> UiServiceLauncher.verifyPinUi("x"));
		ShuffledKeypadView keys = keypad();
		// OK with nothing typed does not finish the screen.
		tap(keys, (char) 0);
		assertFalse(UIActivity.finished);
		// Seventeen digits are typed but only the first sixteen are kept in pinValue.
		for (char c : "01234567890123456".toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		end(t);
		assertArrayEquals("0123456789012345".getBytes(), UIActivity.pinValue);

		t = launch(() -> UiServiceLauncher.verifyPinUi("x"));
		keypad();
		// Pausing the keypad ends the screen as a cancel, status 100.
		keypad.pause();
		end(t);
		assertEquals(100, UIActivity.resultStatus);

		t = launch(() -> UiServiceLauncher.authenticate(card(), (byte) 2, "x"));
		keys = keypad();
		// For role 2 the keypad title carries the challenge on its second line; the response is
		// built from it as in the unblock test and typed as uppercase hex.
		String challenge = Settings2.getInstance().title.split("\n")[1];
		String response = HexUtil.toHex(CipherUtil.encrypt("DESede/CBC/NoPadding", new byte[24], CardUtils.hexToBytes(challenge))).toUpperCase();
		// Fifteen characters and OK are not taken; the sixteenth and OK then log role 2 in.
		for (char c : response.substring(0, 15).toCharArray()) tap(keys, c);
		tap(keys, (char) 0);
		assertFalse(UIActivity.finished);
		tap(keys, response.charAt(15));
		tap(keys, (char) 0);
		end(t);
		assertEquals(0, UIActivity.resultCode);
		assertTrue(soft.isAuthenticated((byte) 2));
	}

	/** A card that fails during the change (taken out of its reader) is reported, not taken for a change made. */
	@Test
	public void changeOnAFailingCardIsReported() throws Exception {
		// Every call on this card throws DeviceError; the change is made directly on the test
		// thread, and the CardException2 must come back from the call itself.
		CardModule gone = (CardModule) Proxy.newProxyInstance(CardModule.class.getClassLoader(), new Class<?>[] {CardModule.class},
				(p, m, a) -> { throw new CardException2(CardException2.ErrorCode.DeviceError); });
		Exception reported = null;
		try {
			UiServiceLauncher.changeAuthenticator(gone, (byte) 2, (byte) 1, (byte) 1, -1, "x");
		} catch (Exception e) {
			reported = e;
		}
		assertTrue(reported instanceof CardException2);
	}
}
