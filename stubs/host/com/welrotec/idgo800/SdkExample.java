package com.welrotec.idgo800;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.brasavo.netid.AppHost;
import com.galnevan.android.smartcardservice.SmartCard;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.TagActivity;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.pki.KeyChainShadow;
import com.welrotec.idgo800.pki.PkiAPI;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's short example (README): a caller initializes the SDK, registers an events listener,
 * prints the supported reader types and the available readers, opens and closes the default device,
 * releases. The Android host's part is played under Robolectric: the app's context binds the SDK's
 * declared discovery service as Android does (host()), the SDK's activity is started and the user
 * taps its dialog: soft PKI switched on in the SDK's soft PKI settings screen brings the software
 * reader. The host also gives the readers of ReaderHost (a SIM, a microSD card, a USB CCID reader
 * plugged in after the start) and an NFC tag tapped through TagActivity; one APDU goes to the USB
 * reader's card. The soft PKI part signs on the software card (host without hardware-bound keys, see
 * KeyChainShadow). -Dlog prints the Android log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.TagShadow.class, KeyChainShadow.class})
public class SdkExample {

	@Test
	public void run() throws Exception {
		if (System.getProperty("log") != null)
			ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		AppHost.enableNfc();
		try {
			IDGoMain.initialize(host());
			waitFor(() -> IDGoMain.isInitialized() && IDGoMain.isReaderListAvailable());
			System.out.println("initialize: initialized=" + IDGoMain.isInitialized() + " sdk " + IDGoMain.getSdkVersion());

			List<String> events = new CopyOnWriteArrayList<>();
			EventsListener listener = new EventsListener() {
				public void onReaderEvent(int type, byte[] id, ReaderEvent e) { events.add(e + " type " + type + " " + new String(id)); }
				public void onCardEvent(int type, byte[] id, CardEvent e) { events.add(e + " type " + type + " " + new String(id)); }
				public void onErrorEvent(int type, byte[] id, ErrorEvent e) { events.add(e + " type " + type); }
				public void onIDGoStarted(int[] types) { events.add("started " + Arrays.toString(types)); }
			};
			IDGoMain.registerEventsListener(listener);
			System.out.println("events listener registered");

			System.out.println("soft PKI settings: user chose " + softPkiOn(app));
			System.out.println("USB reader plugged in: " + ReaderHost.attachUsbReader("/dev/bus/usb/001/002", new SmartCard("USB".getBytes())).getProductName());
			Robolectric.buildActivity(TagActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
					.putExtra(NfcAdapter.EXTRA_TAG, AppHost.tag(new SmartCard("NFC".getBytes())))).setup();
			System.out.println("NFC tag tapped");
			waitFor(() -> events.containsAll(Arrays.asList("ReaderAttached type 2 /dev/bus/usb/001/002", "CardInserted type 1 0401")));
			waitFor(() -> events.stream().anyMatch(e -> e.startsWith("CardInserted type 0")));
			for (String e : events)
				System.out.println("  event: " + e);

			System.out.println("supported reader types: " + Arrays.toString(IDGoMain.getSupportedReaderTypes()));
			ReaderInfo soft = null, usb = null;
			for (ReaderInfo r : IDGoMain.getAvailableReaders()) {
				System.out.println("reader: type " + r.getType() + " \"" + r.getName() + "\"");
				if (r.getType() == 0)
					soft = r;
				if (r.getType() == 2)
					usb = r;
			}
			if (usb != null && IDGoMain.openDefaultDevice(usb.getIdentifier())) {
				ExtendedReader device = GmmUtils.getDevice();
				byte[] aid = HexFormat.of().parseHex("A000000063504B43532D3135"), select = { 0, (byte) 0xA4, 0, 0, 2, 0x2F, 0 };
				device.setResponse(aid);
				System.out.println("APDU to \"" + usb.getName() + "\" after SELECT " + HexFormat.of().formatHex(aid) + ": "
						+ HexFormat.of().formatHex(select) + " -> " + HexFormat.of().formatHex(device.transmit(select)));
				IDGoMain.closeDefaultDevice();
			}
			if (soft != null) {
				System.out.println("open default device \"" + soft.getName() + "\": " + IDGoMain.openDefaultDevice(soft.getIdentifier())
						+ ", default device id " + new String(IDGoMain.getDefaultDeviceId()));
				IDGoMain.closeDefaultDevice();
				System.out.println("close default device: default device id " + IDGoMain.getDefaultDeviceId());
			}
			softPkiSignature();
			IDGoMain.unregisterEventsListener(listener);
			IDGoMain.release();
			System.out.println("release: initialized=" + IDGoMain.isInitialized());
		} finally {
			System.clearProperty("robolectric.bindRealServices");
		}
	}

	/**
	 * PkiAPI refuses the caller without a licence key; the software card it opens for card type 0
	 * makes a key pair and signs a SHA-256 hash (bare: the card's DigestInfo prefixes are hidden),
	 * and the signature verifies with the public key of the certificate a caller-side CA issued.
	 */
	static void softPkiSignature() throws Exception {
		PkiAPI pki = new PkiAPI();
		System.out.println("PKI_Init(0, 0): " + pki.PKI_Init(0, 0) + ", error " + pki.PKI_GetLastError());
		CardModuleSoftPKI card = new CardModuleSoftPKI();
		card.init(IDGoMain.getContext());
		card.verifyPin((byte) 1, "0000".getBytes());
		card.createCAPIContainer((byte) 0, false, (byte) 1, 2048, null);
		byte[] c = card.getCAPIContainer((byte) 0); // 03 01 spec, 01 04 exponent, 02 10 modulus
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Arrays.copyOfRange(c, 11, 11 + 256)), new BigInteger(1, Arrays.copyOfRange(c, 5, 9))));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair ca = g.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Principal("CN=Example CA"));
		gen.setSubjectDN(new X509Principal("CN=Soft card, SERIALNUMBER=" + new BigInteger(1, card.getSerialNumber()).toString(16)));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate cert = gen.generate(ca.getPrivate());
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("Hello from the soft card".getBytes());
		byte[] signature = card.privateKeySign((byte) 0, (byte) 1, (byte) 2, (byte) 5, hash);
		Signature v = Signature.getInstance("NONEwithRSA");
		v.initVerify(cert.getPublicKey());
		v.update(hash);
		System.out.println("soft card signature (" + signature.length + " bytes) verifies with the public key of \""
				+ cert.getSubjectX500Principal() + "\": " + v.verify(signature));
	}

	/**
	 * The app's context as Android gives it: a declared service is created and bound when bound
	 * (Robolectric's real bound services), and a connection already bound is not called again. The
	 * reader hardware of ReaderHost is installed first.
	 */
	public static Context host() {
		ReaderHost.install();
		System.setProperty("robolectric.bindRealServices", "true");
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			final Set<ServiceConnection> bound = new HashSet<>();

			// Unlike ContextWrapper on Android, which hands out the base context's application
			// context, this wrapper returns itself, so code that keeps the application context
			// still binds through the bindService below.
			public Context getApplicationContext() { return this; }

			public boolean bindService(Intent service, ServiceConnection conn, int flags) {
				return !bound.add(conn) || super.bindService(service, conn, flags);
			}

			public void unbindService(ServiceConnection conn) {
				bound.remove(conn);
				super.unbindService(conn);
			}
		};
	}

	/** The user switches soft PKI on in the SDK's soft PKI settings screen; the software reader is listed. */
	public static CharSequence softPkiOn(Application app) throws Exception {
		UiServiceLauncher.showConfigSoftPkiUi(null, app.getPackageName());
		CharSequence chosen = userChooses(app, 1);
		waitFor(() -> Arrays.stream(IDGoMain.getAvailableReaders()).anyMatch(r -> r.getType() == 0));
		return chosen;
	}

	/** The SDK's activity, started by the SDK, shows a list dialog: the user picks an item and taps OK. */
	public static CharSequence userChooses(Application app, int item) {
		Robolectric.buildActivity(UIActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (CharSequence) list.getItemAtPosition(item);
	}

	/** Runs the main looper until done, for up to 5 s. */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.call();
	}
}
