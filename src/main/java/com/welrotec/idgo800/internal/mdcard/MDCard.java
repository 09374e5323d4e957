/*
 * Drives a card applet through a reader with ISO 7816 style commands, with behavior tuned for USB,
 * BLE and NFC reader types and optional secure messaging (SM). initialize selects the applet,
 * picks the logical channel bits and chunk size from the reader type, and decides from the card
 * whether the ECDH handshake is attempted. mutualAuthEcc runs that handshake with signatures in
 * both directions and falls back to mutualAuthAes; either path leaves encKey, macKey and the
 * 16-byte sessionCounter in place. Command methods set the shared isoCase field, build a header,
 * wrap it with generateSecureApdu2 when isSM is true, transmit it and pass to receiveResponse,
 * which follows 61xx and 6Cxx statuses and decrypts secured replies. currentCommand holds only the
 * latest exchange, and getStatusWord and checkStatus read it, so a status must be checked before
 * the next command replaces it.
 */
package com.welrotec.idgo800.internal.mdcard;

import com.welrotec.card.core.CardException2;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.ProviderManager;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.apdu2.ApduCommand;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.Digest;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.codec.SecureMessagingException;
import com.welrotec.idgo800.internal.applet.CardApplet;
import com.welrotec.idgo800.internal.applet.NativeLoader;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;

/**
 * Driver for the PKI applet, with ECDH or AES based secure messaging.
 */
public final class MDCard extends CardApplet {
    private static final IDGoLogger.LogChannel LOG = IDGoLogger.createLevel(0, "AbstractMDCard");

    static {
        // Runs once at class load, before any constructor or method of this class executes.
        NativeLoader.load();
    }

    /**
     * Shared zero-length array, used both as the applet identifier assigned in initialize and as
     * the data of its SELECT commands; with no elements, nothing can be written through this
     * shared reference.
     */
    public static final byte[] EMPTY_DATA = new byte[]{};

    /**
     * Key argument both for CipherUtil.encrypt of the host block and for CipherUtil.decrypt of the
     * card reply in mutualAuthAes.
     */
    private static final byte[] KEY_DIVERSIFIER = new byte[]{};

    /**
     * Key argument to CipherUtil.cryptogram in mutualAuthAes, whose 16-byte result follows the 64
     * encrypted bytes in the INS 0x82 command body.
     */
    private static final byte[] KEY_SEED = new byte[]{};

    /**
     * The TLV built in mutualAuthEcc gives it a length byte of 8, and both handshakes copy or
     * compare 8 bytes of it at fixed offsets in their buffers.
     */
    private static final byte[] SESSION_CONTEXT = new byte[]{};

    /**
     * Read as a big-endian two's-complement integer and used as the private scalar of the host
     * signing key in mutualAuthEcc, on the curve parameters of the freshly generated ephemeral
     * key.
     */
    private static final byte[] PRIVATE_KEY_SCALAR = new byte[]{};

    /**
     * Body of the secured PERFORM SECURITY OPERATION (INS 0x2A, P2 0xBE) that mutualAuthEcc sends
     * right after the ECDH keys are derived.
     */
    private static final byte[] PIN_ROLE_DATA = new byte[]{};

    // secp256r1 constants in big-endian order
    private static final byte[] CURVE_P = // field size
            new byte[]{
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
            };

    /**
     * Written into the signed and verified buffers of mutualAuthEcc; CURVE_P goes to offset 80 and
     * this array to offset 112, 32 bytes each.
     */
    private static final byte[] CURVE_N =
            new byte[]{
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC
            };

    /**
     * Copied as 32 bytes to offset 144 of the signing and verification buffers.
     */
    private static final byte[] CURVE_PARAM_A =
            new byte[]{};

    /**
     * Copied as 65 bytes to offset 176, the longest curve field in those buffers.
     */
    private static final byte[] CURVE_PARAM_B =
            new byte[]{};

    /**
     * Copied as 32 bytes to offset 241; 241 + 32 = 273, which is why secretBuffer in mutualAuthEcc
     * is 257 + 16 bytes long.
     */
    private static final byte[] CURVE_GENERATOR =
            new byte[]{};

    private static final byte[] ONE_BYTE = {1};

    /**
     * ISO case (1 header only, 2 with Le, 3 with data, 4 with data and Le) that sendApdu passes to
     * generateSecureApdu2. It is a shared field, so each command method sets it immediately before
     * sending.
     */
    public int isoCase;

    /**
     * 16-byte MAC key, set by either handshake from the first half of a SHA-256 digest with
     * counter byte 2, and passed to CipherUtil.wrapCommand for every secured command.
     */
    private byte[] macKey;
    /**
     * 16-byte encryption key, derived the same way with counter byte 1; it encrypts command bodies
     * in ISO cases 3 and 4 and decrypts every secured reply.
     */
    private byte[] encKey;
    /**
     * 16-byte big-endian counter used by both command wrapping and reply decryption. A handshake
     * seeds it as card random followed by host random, and each secured exchange then moves it
     * forward, so an extra or missing increment changes the values used for every later command.
     */
    private byte[] sessionCounter;

    /**
     * Chooses whether mutualAuthEcc tries the ECDH handshake. initialize sets it from the reader
     * type and the card, and mutualAuthEcc clears it when that handshake fails for a reason other
     * than a card rejection.
     */
    public boolean secured = false;
    /**
     * When true, verifyPin pads a typed PIN to 16 bytes and zeroes two fields of the pin pad
     * block; nothing in this class sets it.
     */
    public boolean pinPadEnabled = false;

    /**
     * Largest body, in bytes, that sendData and performSecurityOp send in one command; longer
     * bodies are split into two chained commands. initialize lowers it to 232 for BLE readers.
     */
    private int maxDataLength = 255; //default this is set to max for USB and NFC

    /**
     * Only passes the card type and reader to the base class; all card traffic starts in
     * initialize.
     */
    public MDCard(CardType type, ExtendedReader reader) {
        super(type, reader);
    }

    /**
     * Initializes the card: selects the PKI applet and determines whether secure messaging is available.
     * @throws GMMException
     * @throws CardException2
     */
    @Override
    public final void initialize() throws GMMException, CardException2 {
        // Assigned before the base initialization runs; selectApplet2 is called further down with
        // the same empty data.
        appletAid = EMPTY_DATA;
        super.initialize();

        // BLE readers get a 232-byte limit instead of the default 255, which lowers the point at
        // which sendData and performSecurityOp split a body.
        if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.BLE.key)) //adjust for ble
        {
            maxDataLength = 232;
        }

        // Set to case 3 before any command goes out.
        isoCase = 3;
        // In ISO 7816-4 the low two bits of CLA select the logical channel. Every command here ORs
        // channelBits into CLA, so NFC traffic goes to channel 1 and other readers use the basic
        // channel 0.
        if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.NFC.key))
        {
            channelBits = 0x01;
        }
        else {
            channelBits = 0x00;
        }

        // The status is checked right after, before any other command replaces currentCommand.
        selectApplet2((byte) 0x0C, EMPTY_DATA);
        if (StatusWord.SW_NO_ERROR.code != getStatusWord()) {
            throw new CardException2("Failed to select PKI applet.");
        }

        if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.NFC.key)) {
            // GET DATA of tag DF30 with no Le. The bytes at indexes 3, 5 and 7 decide whether the
            // channel is reopened, so the reply needs at least 8 bytes for this test to run.
            byte[] res = getDataObject((short) 0xdf30, (byte) 0x00, false);
            if ((res[3] == 0x34 && res[5] == 0x31 && res[7] == 0x30)) {
                // MANAGE CHANNEL with P1 0x80 closes the channel named in P2, and P1 0x00 with P2
                // 0x00 then requests a new one; the applet is selected again afterwards.
                manageChannel((byte) 0x80, channelBits);
                manageChannel((byte) 0x00, (byte) 0x00);
                selectApplet2((byte) 0x0C, EMPTY_DATA);
            }
        }

        // BLE readers always attempt the ECDH handshake; other readers attempt it only when the
        // card returns an ECC public key.
        if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.BLE.key))
        {
            secured = true;
        }
        else {
            // getEccExponent2 returns null on any exception or an unknown length form, which
            // leaves secured false.
            if (getEccExponent2() != null) {
                secured = true;
            } else {
                secured = false;
            }

            // Reading this file can only turn secured off, and only on NFC, where byte 42 equal to
            // 1 disables the ECDH attempt. Any exception here is swallowed and keeps the earlier
            // decision.
            try {
                byte[] terminalSwitch = null;
                selectEF2((byte) 0x00, new byte[]{}, false);
                // A maxSize of 0 sends no Le byte, because sendApdu sets Le only when it is
                // nonzero.
                terminalSwitch = readBinary((short) 0x0000, 0x0000, false);
                if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.NFC.key)) {
                    if (terminalSwitch != null && terminalSwitch.length > 42 && terminalSwitch[42] == 1) {
                        secured = false;
                    }
                }
            } catch (Exception ex) {
                ex.toString();
            }
        }
    }

    /**
     * Defers entirely to the base class check.
     */
    @Override
    public final void checkCardState() throws GMMException, CardException2 {
        super.checkCardState();
    }

    /**
     * Returns the status word, taken from the secure messaging response when one is present.
     *
     * @return Status word
     */
    @Override
    public final short getStatusWord() throws CardException2 {
        // Starts from the plain status word of the last exchange, which is returned unchanged
        // unless that command carried SM class bits.
        short sw = super.getStatusWord();

        // CLA bits 0x0C mark a command wrapped by generateSecureApdu2; only then is the reply
        // parsed for a status data object.
        if ((currentCommand.getHeaderByte(0) & 0x0C) == 0x0C) {
            byte[] response = currentCommand.response;
            if (response != null && response.length > 0) {
                int responseLength = response.length;
                int offset = 0;

                // A leading DO87 is skipped using its BER length. Short form L gives offset L + 3,
                // 0x81 gives L + 4, and 0x82 with a two-byte big-endian L gives L + 5; for example
                // 87 81 A0 gives offset 164. Any other length byte leaves offset at 0.
                if (response[0] == (byte) 0x87) {
                    if (ByteUtils.toUnsigned(response[1]) < 0x80) {
                        offset = ByteUtils.toUnsigned(response[1]) + 2 + 1;
                    } else if (ByteUtils.toUnsigned(response[1]) == 0x81) {
                        offset = ByteUtils.toUnsigned(response[2]) + 3 + 1;
                    } else if (ByteUtils.toUnsigned(response[1]) == 0x82) {
                        offset = (ByteUtils.toUnsigned(response[3]) + ByteUtils.toUnsigned(response[2]) * 256) + 4 + 1;
                    }
                    responseLength -= offset;
                }

                // More than 4 bytes must remain after the skipped part, and 99 02 must follow. Its
                // two value bytes then replace the plain status word, so 99 02 6A 82 yields
                // 0x6A82.
                if (responseLength > 4) { // Secure Messaging response
                    if ((response[0 + offset] == (byte) 0x99) && (response[1 + offset] == (byte) 0x02)) {
                        sw = (short) (ByteUtils.toUnsigned(response[2 + offset]) * 256 + ByteUtils.toUnsigned(response[3 + offset]));
                    }
                }
            }
            return sw;
        }

        return sw;
    }

    /**
     * Runs the ECDH handshake when secured is true. If secured is false, or after a failure that
     * is not a card rejection, it runs mutualAuthAes instead. A wrong echoed card nonce or a
     * failed check of the card's signature sets cardAuthFailed, and the outer catch then rethrows
     * instead of falling back. Any other error, such as a non-9000 status, a provider error or a
     * null card key, clears secured and ends in the AES handshake. On success it returns early
     * with encKey, macKey and sessionCounter set.
     */
    public final void mutualAuthEcc() throws GMMException, CardException2 {
        if (secured) {
            boolean cardAuthFailed = false;
            try {
                try {
                    // Both nonces are 8 bytes. applicationNonce comes from a card data object, and
                    // hostChallenge is sent in the INTERNAL AUTHENTICATE command.
                    byte[] applicationNonce = new byte[8];
                    byte[] hostChallenge = new byte[8];
                    // Holds the 273 bytes signed by the host and later verified for the card: two
                    // 32-byte X coordinates, two 8-byte nonces and the curve fields from offset 80
                    // to 272.
                    final byte[] secretBuffer = new byte[257 + 16];
                    // 36 bytes: the ECDH secret followed by a 4-byte big-endian counter, hashed
                    // once for each derived key.
                    final byte[] hashBuffer = new byte[36];
                    byte[] exchangeKeyData;
                    byte[] signature;

                    SecureRandom rand = new SecureRandom();
                    long startTime = CardUtils.currentMillis();

                    rand.nextBytes(hostChallenge);

                    try {
                        // GET DATA of tag 9F7F with Le 0x2D (45 bytes). The 8 bytes at offset 13
                        // become the card nonce, and a failed read leaves 8 zero bytes.
                        ByteUtils.copy(getDataObject((short) 0x9f7f, (byte) 0x2d, false), 13, applicationNonce, 0, 8);
                    } catch (Exception ex) {
                        applicationNonce = new byte[8];
                    }

                    // A non-9000 status on that read also falls back to 8 zero bytes. The same
                    // value must come back as the first 8 bytes of the INTERNAL AUTHENTICATE
                    // reply.
                    byte[] cardRandom = getStatusWord() != (short) 0x9000 ? new byte[8] : applicationNonce;
                    new StringBuilder("").append(HexUtil.toHex(cardRandom));

                    // The card key has one leading byte, then X at indexes 1 to 32 and Y at 33 to
                    // 64. When the first coordinate byte is 0x80 or higher, a zero byte is
                    // prepended so new BigInteger reads it as positive; a first byte of 0x9A gives
                    // 00 9A ... in 33 bytes.
                    byte[] cardEcc = getEccExponent2();
                    new StringBuilder("").append(HexUtil.toHex(cardEcc));
                    if (ByteUtils.toUnsigned(cardEcc[1]) >= 0x80) {
                        exchangeKeyData = new byte[33];
                        ByteUtils.copy(cardEcc, 1, exchangeKeyData, 1, 32);
                    } else {
                        exchangeKeyData = new byte[32];
                        ByteUtils.copy(cardEcc, 1, exchangeKeyData, 0, 32);
                    }
                    new StringBuilder("").append(HexUtil.toHex(exchangeKeyData));
                    byte[] exchangeKeyDataY = null;
                    // Same sign handling for Y. Both coordinates are used only at the end, to
                    // verify the card's signature with this key read from the card.
                    if (ByteUtils.toUnsigned(cardEcc[33]) >= 0x80) {
                        exchangeKeyDataY = new byte[33];
                        ByteUtils.copy(cardEcc, 33, exchangeKeyDataY, 1, 32);
                    } else {
                        exchangeKeyDataY = new byte[32];
                        ByteUtils.copy(cardEcc, 33, exchangeKeyDataY, 0, 32);
                    }
                    new StringBuilder("").append(HexUtil.toHex(exchangeKeyDataY));

                    // MSE SET with P2 0xA4, sent in plain form; the session keys of this handshake
                    // are derived only later.
                    setSecurityEnv((byte) 0xa4, new byte[]{}, false);
                    checkStatus();
                    // A new ephemeral host key pair is generated on every call. Its public point
                    // goes to the card, and its curve parameters are reused for every other key
                    // built in this method.
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("", ProviderManager.getDefaultProviderName());
                    ECGenParameterSpec secp256r1ParamSpec = new ECGenParameterSpec("");
                    keyPairGenerator.initialize(secp256r1ParamSpec);
                    KeyPair keyPair = keyPairGenerator.genKeyPair();
                    ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
                    ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();

                    java.security.spec.ECPoint w = publicKey.getW();
                    // BigInteger.toByteArray may return 33 bytes with a sign byte, or fewer than
                    // 32 bytes for a small value. padTo32 turns each coordinate into exactly 32
                    // bytes, and the temporary arrays are wiped.
                    byte[] tempX = w.getAffineX().toByteArray();
                    byte[] wx = padTo32(tempX);
                    ByteUtils.wipe(tempX);
                    byte[] tempY = w.getAffineY().toByteArray();
                    byte[] wy = padTo32(tempY);
                    ByteUtils.wipe(tempY);

                    new StringBuilder("").append(HexUtil.toHex(wx));
                    new StringBuilder("").append(HexUtil.toHex(wy));

                    //construct TLV response
                    byte[] exchangeKeysTlv = new byte[69];
                    // Layout: 7C 43, then 85 41 04 X Y. 0x41 = 65 = 1 + 32 + 32 for the
                    // uncompressed point, 0x43 = 67 = 65 + 2 for the inner tag and length, and 69
                    // = 67 + 2 for the whole array.
                    exchangeKeysTlv[0] = (byte) 0x7c;
                    exchangeKeysTlv[1] = (byte) 0x43;
                    exchangeKeysTlv[2] = (byte) 0x85;
                    exchangeKeysTlv[3] = (byte) 65;
                    exchangeKeysTlv[4] = (byte) 4;
                    ByteUtils.copy(wx, 0, exchangeKeysTlv, 5, wx.length);
                    ByteUtils.copy(wy, 0, exchangeKeysTlv, 5 + wx.length, wy.length);

                    //apduTransmit
                    byte[] exchangeKeysApl = new byte[0];
                    exchangeKeysApl[0] |= channelBits;
                    currentCommand = new ApduCommand(exchangeKeysApl);
                    currentCommand.setData(exchangeKeysTlv);
                    currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

                    // The card answers with the same layout, so its X starts at index 5 and its Y
                    // at index 37, right after 7C 43 85 41 04.
                    byte[] exKeysKey = receiveResponse(false);
                    new StringBuilder("").append(HexUtil.toHex(exKeysKey));
                    checkStatus();

                    KeyFactory kf = KeyFactory.getInstance("", ProviderManager.getDefaultProviderName());

                    // card's public key; the leading zero keeps the coordinates positive
                    byte[] wxClient = null;
                    byte[] wyClient = null;
                    if (ByteUtils.toUnsigned(exKeysKey[5]) >= (byte) 0x80) {
                        wxClient = new byte[33];
                        wxClient[0] = (byte) 0;
                        ByteUtils.copy(exKeysKey, 5, wxClient, 1, 32);
                    } else {
                        wxClient = new byte[32];
                        ByteUtils.copy(exKeysKey, 5, wxClient, 0, 32);
                    }
                    if (ByteUtils.toUnsigned(exKeysKey[37]) >= (byte) 0x80) {
                        wyClient = new byte[33];
                        wyClient[0] = (byte) 0;
                        ByteUtils.copy(exKeysKey, 37, wyClient, 1, 32);
                    } else {
                        wyClient = new byte[32];
                        ByteUtils.copy(exKeysKey, 37, wyClient, 0, 32);
                    }
                    // Built on the curve parameters of the host key, so the key agreement below
                    // combines two points of the same curve.
                    ECPoint cw = new ECPoint(new BigInteger(wxClient), new BigInteger(wyClient));
                    final ECPublicKey cardPublicKey = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(cw, publicKey.getParams()));

                    KeyAgreement ecAgree = KeyAgreement.getInstance("", ProviderManager.getDefaultProviderName());
                    ecAgree.init(keyPair.getPrivate());
                    ecAgree.doPhase(cardPublicKey, true);
                    // ECDH shared secret of the host ephemeral private key and the card's point;
                    // its length decides where the counter byte lands in hashBuffer.
                    byte[] ecDHAgreement = ecAgree.generateSecret();
                    new StringBuilder("").append(HexUtil.toHex(ecDHAgreement));

                    // Derive keys
                    // encKey
                    encKey = new byte[16];
                    // encKey is the first 16 bytes of SHA-256(secret || 00 00 00 01). With a
                    // 32-byte secret, the counter byte sits at index 32 + 3 = 35, the last byte of
                    // hashBuffer.
                    ByteUtils.fill(hashBuffer, 0, (byte) 0, 36);
                    ByteUtils.copy(ecDHAgreement, 0, hashBuffer, 0, ecDHAgreement.length);
                    hashBuffer[ecDHAgreement.length + 3] = 1;
                    ByteUtils.copy(Digest.hash("SHA-256", hashBuffer), 0, encKey, 0, 16);
                    new StringBuilder("").append(HexUtil.toHex(encKey));

                    // macKey
                    macKey = new byte[16];
                    // macKey uses the same input with counter byte 2. hashBuffer is zeroed first
                    // so no byte of the previous round remains.
                    ByteUtils.fill(hashBuffer, 0, (byte) 0, 36);
                    ByteUtils.copy(ecDHAgreement, 0, hashBuffer, 0, ecDHAgreement.length);
                    hashBuffer[ecDHAgreement.length + 3] = 2;
                    ByteUtils.copy(Digest.hash("SHA-256", hashBuffer), 0, macKey, 0, 16);
                    new StringBuilder("").append(HexUtil.toHex(macKey));

                    // Provisional counter 00 .. 01 for the secured commands inside the handshake;
                    // it is replaced by the two challenges once the card is verified.
                    sessionCounter = new byte[16];
                    ByteUtils.fill(sessionCounter, 0, (byte) 0, sessionCounter.length);
                    sessionCounter[sessionCounter.length - 1] = 1;
                    new StringBuilder("").append(HexUtil.toHex(sessionCounter));

                    // First command wrapped with the new keys; from here on, each secured call
                    // moves sessionCounter forward.
                    setSecurityEnv((byte) 0xb6, new byte[]{}, true);
                    checkStatus();

                    // PSO with P1 0x00 and P2 0xBE carrying PIN_ROLE_DATA, wrapped as ISO case 3.
                    performSecurityOp((byte) 0x00, (byte) 0xbe, PIN_ROLE_DATA, true);
                    checkStatus();

                    // 13-byte template: 83 08 followed by the 8 bytes of SESSION_CONTEXT, then 95
                    // 01 80.
                    final byte[] raw = new byte[13];
                    raw[0] = (byte) 0x83;
                    raw[1] = 8;
                    ByteUtils.copy(SESSION_CONTEXT, 0, raw, 2, SESSION_CONTEXT.length);
                    raw[10] = (byte) 0x95;
                    raw[11] = 1;
                    raw[12] = (byte) 0x80;
                    setSecurityEnv((byte) 0xa4, raw, true);
                    checkStatus();

                    // Secured GET CHALLENGE. The 8 returned bytes go into the host's signed block
                    // and later form the first half of sessionCounter.
                    byte[] cardChallenge = getChallenge2(true);
                    checkStatus();
                    new StringBuilder("").append(HexUtil.toHex(cardChallenge));
                    // Host signed block: host X at 0, context at 32, card challenge at 40, card X
                    // at 48, then the curve fields at 80, 112, 144, 176 and 241.
                    ByteUtils.copy(wx, 0, secretBuffer, 0, 32);
                    ByteUtils.copy(SESSION_CONTEXT, 0, secretBuffer, 32, 8);
                    ByteUtils.copy(cardChallenge, 0, secretBuffer, 40, 8);
                    // Starts one byte later when wxClient carries the zero sign byte, so exactly
                    // 32 coordinate bytes are copied.
                    ByteUtils.copy(wxClient, wxClient[0] == 0 ? 1 : 0, secretBuffer, 48, 32);
                    ByteUtils.copy(CURVE_P, 0, secretBuffer, 80, 32);
                    ByteUtils.copy(CURVE_N, 0, secretBuffer, 112, 32);
                    ByteUtils.copy(CURVE_PARAM_A, 0, secretBuffer, 144, 32);
                    ByteUtils.copy(CURVE_PARAM_B, 0, secretBuffer, 176, 65);
                    ByteUtils.copy(CURVE_GENERATOR, 0, secretBuffer, 241, 32);

                    new StringBuilder("").append(HexUtil.toHex(secretBuffer));

                    signature = new byte[64];
                    byte[] derSignature = null;
                    {
                        final KeyFactory kf2 = KeyFactory.getInstance("", ProviderManager.getDefaultProviderName());
                        // The host signing key is built from PRIVATE_KEY_SCALAR, not from the
                        // ephemeral pair; only the ephemeral key's curve parameters are reused.
                        final ECPrivateKey signingKey = (ECPrivateKey) kf2.generatePrivate(new ECPrivateKeySpec(new BigInteger(PRIVATE_KEY_SCALAR), privateKey.getParams()));
                        final Signature signer = Signature.getInstance("", ProviderManager.getDefaultProviderName());
                        signer.initSign(signingKey);
                        signer.update(secretBuffer);
                        derSignature = signer.sign();
                    }

                    // convert the DER signature into raw r || s
                    byte[] tmp = null;
                    try {
                        // The provider returns DER SEQUENCE { r INTEGER, s INTEGER }. Each integer
                        // goes through padTo32, so a 33-byte r with a leading 00 loses that byte,
                        // giving a fixed 64-byte r || s.
                        final ASN1Sequence sequence = ASN1Sequence.getInstance(derSignature);
                        tmp = ((ASN1Integer) sequence.getObjectAt(0)).getValue().toByteArray();
                        ByteUtils.copy(padTo32(tmp), 0, signature, 0, 32);
                        ByteUtils.wipe(tmp);

                        tmp = ((ASN1Integer) sequence.getObjectAt(1)).getValue().toByteArray();
                        ByteUtils.copy(padTo32(tmp), 0, signature, 32, 32);
                        ByteUtils.wipe(tmp);
                    } catch (Exception ex) {
                        // Any parse failure is reported as CardException2, and the finally block
                        // wipes the last integer bytes and the DER form in every case.
                        throw new CardException2("Failed to extract signature data", ex);
                    } finally {
                        ByteUtils.wipe(tmp);
                        ByteUtils.wipe(derSignature);
                    }

                    new StringBuilder("").append(HexUtil.toHex(signature));

                    // EXTERNAL AUTHENTICATE body: SESSION_CONTEXT followed by the 64-byte r || s.
                    final byte[] mutualAuth = new byte[64 + SESSION_CONTEXT.length];
                    ByteUtils.copy(SESSION_CONTEXT, 0, mutualAuth, 0, SESSION_CONTEXT.length);
                    ByteUtils.copy(signature, 0, mutualAuth, SESSION_CONTEXT.length, signature.length);

                    // Set just before sendApdu, because generateSecureApdu2 reads this field to
                    // pick case 3 for the wrapped command.
                    isoCase = 3;
                    sendApdu(channelBits, (byte) 0x82, (byte) 0x00, (byte) 0x00, mutualAuth, (byte) 0x00, true);

                    checkStatus();

                    // MSE SET with P2 0xA4 and no data, sent secured before the card is
                    // challenged.
                    setSecurityEnv((byte) 0xa4, new byte[]{}, true);
                    checkStatus();

                    isoCase = 3;
                    // INTERNAL AUTHENTICATE with the host challenge. The expected reply holds the
                    // 8-byte card nonce at 0, r at 8 and s at 40, each 32 bytes.
                    byte[] response = sendApdu(channelBits, (byte) 0x88, (byte) 0x00, (byte) 0x00, hostChallenge, (byte) 0, true);
                    new StringBuilder("Internal Authenticate: ").append(HexUtil.toHex(response));
                    checkStatus();

                    // The echo must equal cardRandom, the nonce read at the start. A mismatch
                    // counts as a card rejection and suppresses the AES fallback.
                    if (!ByteUtils.equalRange(cardRandom, 0, response, 0, 8)) {
                        cardAuthFailed = true;
                        throw new CardException2("Invalid mutual auth");
                    }

                    // The verification block mirrors the signed one with roles swapped: card X at
                    // 0, card nonce at 32, host challenge at 40, host X at 48, then the same curve
                    // fields.
                    ByteUtils.copy(wxClient, wxClient[0] == 0 ? 1 : 0, secretBuffer, 0, 32);
                    ByteUtils.copy(cardRandom, 0, secretBuffer, 32, 8);
                    ByteUtils.copy(hostChallenge, 0, secretBuffer, 40, 8);
                    ByteUtils.copy(wx, 0, secretBuffer, 48, 32);
                    ByteUtils.copy(CURVE_P, 0, secretBuffer, 80, 32);
                    ByteUtils.copy(CURVE_N, 0, secretBuffer, 112, 32);
                    ByteUtils.copy(CURVE_PARAM_A, 0, secretBuffer, 144, 32);
                    ByteUtils.copy(CURVE_PARAM_B, 0, secretBuffer, 176, 65);
                    ByteUtils.copy(CURVE_GENERATOR, 0, secretBuffer, 241, 32);

                    new StringBuilder("").append(HexUtil.toHex(secretBuffer));

                    // rebuild a DER signature from the raw r || s returned by the card
                    int head = 4;
                    byte[] rawSig = new byte[72];
                    rawSig[0] = (byte) 0x30;
                    rawSig[1] = (byte) 68;
                    rawSig[2] = (byte) 0x02;
                    rawSig[3] = (byte) 32;
                    // If r's first byte has its top bit set, a zero byte is inserted before it and
                    // both Lr and L grow by one so the DER integer stays positive.
                    if (ByteUtils.toUnsigned(response[8]) >= 0x80) {
                        rawSig[4] = (byte) 0;
                        head = head + 1;
                        rawSig[1] = (byte) (rawSig[1] + 1);
                        rawSig[3] = (byte) (rawSig[3] + 1);
                    }
                    ByteUtils.copy(response, 8, rawSig, head, 32);
                    rawSig[head + 32] = (byte) 0x02;
                    int sigSLengthOffset = head + 33;
                    rawSig[sigSLengthOffset] = (byte) 32;

                    //s
                    final int sigSOffset;
                    // Same test for s at index 40. sigSOffset points past the optional zero so the
                    // copy lands correctly in both cases.
                    if (ByteUtils.toUnsigned(response[40]) >= 0x80) {
                        rawSig[sigSLengthOffset + 1] = (byte) 0;
                        rawSig[sigSLengthOffset] = (byte) (rawSig[sigSLengthOffset] + 1);
                        rawSig[1] = (byte) (rawSig[1] + 1);
                        sigSOffset = sigSLengthOffset + 2;
                    } else {
                        sigSOffset = sigSLengthOffset + 1;
                    }
                    ByteUtils.copy(response, 40, rawSig, sigSOffset, 32);
                    final int totalLength = sigSOffset + 32;

                    new StringBuilder("Signature: ").append(HexUtil.toHex(rawSig, totalLength));

                    final KeyFactory kf3 = KeyFactory.getInstance("", ProviderManager.getDefaultProviderName());

                    // The signature is checked against the key read from the card at the start,
                    // not against the card's ephemeral point.
                    final ECPublicKey cardPublicKey2 = (ECPublicKey) kf3.generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(exchangeKeyData), new BigInteger(exchangeKeyDataY)), publicKey.getParams()));

                    final Signature sig = Signature.getInstance("", ProviderManager.getDefaultProviderName());
                    sig.initVerify(cardPublicKey2);
                    sig.update(secretBuffer);
                    final boolean verified = sig.verify(rawSig, 0, totalLength);

                    if (!verified) {
                        cardAuthFailed = true;
                        throw new CardException2("Invalid mutual auth");
                    }
                    // Final counter: the GET CHALLENGE value in bytes 0 to 7 and the host
                    // challenge in bytes 8 to 15, replacing the provisional 00 .. 01.
                    ByteUtils.copy(cardChallenge, 0, sessionCounter, 0, 8); //first half card
                    ByteUtils.copy(hostChallenge, 0, sessionCounter, 8, 8); //2nd half host
                    new StringBuilder("").append(CardUtils.currentMillis() - startTime).append("");

                    // Returns here, so the AES handshake below runs only after an ECDH failure or
                    // when secured is false.
                    return;
                } catch (Exception ex) {
                    new StringBuilder("M.A. ECC Exception: ").append(ex.toString());
                    throw new CardException2(ex);
                }
            } catch (Exception ex) {
                // cardAuthFailed is set only right before a card rejection is thrown, so only
                // those errors escape from here, wrapped once more.
                if (cardAuthFailed) {
                    throw new CardException2(ex);
                }
                // fall back to AES mutual authentication
                secured = false;
            }
        }

        // Reached when secured was false from the start, or when the ECDH attempt fell back.
        mutualAuthAes();
    }

    /**
     * Symmetric handshake. In one INS 0x82 command, the host sends its random, the card random,
     * the context, the card nonce and a 32-byte host share, encrypted and sealed with a
     * cryptogram. The card must return the same values in its own order plus its own 32-byte
     * share. The XOR of both shares feeds the same SHA-256 derivation as the ECDH path. Every
     * error, including a mismatch, surfaces as CardException2 with no further fallback.
     */
    private void mutualAuthAes() throws GMMException, CardException2 {
        byte[] sharedSecret = new byte[32];
        byte[] cardRandom;
        byte[] hostRandom = new byte[8];
        byte[] encryptedHostRandom = new byte[64];
        byte[] sharedSecretCard = new byte[32];
        byte[] sessionKeys = new byte[32];
        final byte[] secretBuffer = new byte[36];
        byte[] challengeResponse = new byte[8];
        SecureRandom rand = new SecureRandom();
        long startTime = CardUtils.currentMillis();

        try {
            // All buffers and sessionCounter start at zero; the counter stays all zero for the
            // cryptogram of this handshake.
            sessionCounter = new byte[16];
            ByteUtils.fill(sessionCounter, 0, (byte) 0, sessionCounter.length);
            ByteUtils.fill(sharedSecret, 0, (byte) 0, 32);
            ByteUtils.fill(sharedSecretCard, 0, (byte) 0, 32);
            ByteUtils.fill(sessionKeys, 0, (byte) 0, 32);
            rand.nextBytes(hostRandom);
            // The host share takes the first 16 bytes of a digest of hostRandom, written into both
            // halves.
            ByteUtils.copy(Digest.hash("", hostRandom), 0, sharedSecret, 0, 16);
            ByteUtils.copy(Digest.hash("", hostRandom), 0, sharedSecret, 16, 16);

            try {
                // Same GET DATA as the ECDH path; 8 bytes at offset 13 become the card nonce, or 8
                // zero bytes if the read throws.
                ByteUtils.copy(getDataObject((short) 0x9f7f, (byte) 0x2d, false), 13, challengeResponse, 0, 8);
            } catch (Exception ex) {
                challengeResponse = new byte[8];
            }

            // Checked separately because the read can return without throwing and still carry a
            // non-9000 status.
            if (getStatusWord() != (short) 0x9000) {
                challengeResponse = new byte[8];
            }

            // Plain MSE SET and GET CHALLENGE, since no session keys exist for this handshake yet.
            setSecurityEnv((byte) 0xa4, new byte[]{}, false);
            checkStatus();

            cardRandom = getChallenge2(false);
            checkStatus();

            // 64-byte plaintext: host random at 0, SESSION_CONTEXT at 8, card random at 16, card
            // nonce at 24 and host share at 32.
            ByteUtils.copy(hostRandom, 0, encryptedHostRandom, 0, 8);
            ByteUtils.copy(SESSION_CONTEXT, 0, encryptedHostRandom, 8, SESSION_CONTEXT.length);
            ByteUtils.copy(cardRandom, 0, encryptedHostRandom, 16, cardRandom.length);
            ByteUtils.copy(challengeResponse, 0, encryptedHostRandom, 24, 8);
            ByteUtils.copy(sharedSecret, 0, encryptedHostRandom, 32, 32);
            byte[] encryptionData = CipherUtil.encrypt(encryptedHostRandom, KEY_DIVERSIFIER);
            // The cryptogram is computed over the encrypted bytes, not the plaintext, using the
            // still-zero counter.
            byte[] encryptedCryptoGram = CipherUtil.cryptogram(sessionCounter, encryptionData, KEY_SEED);
            // 80 bytes = 64 bytes of ciphertext followed by 16 bytes of cryptogram; the same 80 is
            // requested as Le.
            byte[] challengeData = new byte[80];
            ByteUtils.copy(encryptionData, 0, challengeData, 0, 64);
            ByteUtils.copy(encryptedCryptoGram, 0, challengeData, 64, 16);
            isoCase = 3;
            // Sent without SM wrapping, so isoCase has no effect on this command.
            byte[] encryptedCardResponse = sendApdu((byte) (0 | channelBits), (byte) 0x82, (byte) 0x00, (byte) 0x00, challengeData, (byte) 80, false);

            checkStatus();

            byte[] decryptedCardResponse = CipherUtil.decrypt(encryptedCardResponse, KEY_DIVERSIFIER);
            new StringBuilder("").append(HexUtil.toHex(decryptedCardResponse));

            // The card's reply order differs from the host's: card random, card nonce, host
            // random, context, then the card's share at bytes 32 to 63.
            if (ByteUtils.equalRange(decryptedCardResponse, 0, cardRandom, 0, 8) && ByteUtils.equalRange(decryptedCardResponse, 8, challengeResponse, 0, 8) && ByteUtils.equalRange(decryptedCardResponse, 16, hostRandom, 0, 8) && ByteUtils.equalRange(decryptedCardResponse, 24, SESSION_CONTEXT, 0, 8)) {
                ByteUtils.copy(decryptedCardResponse, 32, sharedSecretCard, 0, 32);
            } else {
                throw new CardException2("Invalid mutual auth");
            }

            //try to decrpt sessions secrets
            for (int i = 0; i < sharedSecret.length; i++) {
                // Session secret = card share XOR host share, byte by byte over 32 bytes.
                sessionKeys[i] = (byte) ((byte) sharedSecretCard[i] ^ (byte) sharedSecret[i]);
            }
            new StringBuilder("").append(HexUtil.toHex(sharedSecret));
            new StringBuilder("").append(HexUtil.toHex(sharedSecretCard));
            new StringBuilder("").append(HexUtil.toHex(sessionKeys));

            // encKey
            encKey = new byte[16];
            // Same derivation as the ECDH path: encKey is the first 16 bytes of SHA-256(secret ||
            // 00 00 00 01), with the counter byte at index 35.
            ByteUtils.fill(secretBuffer, 0, (byte) 0, 36);
            ByteUtils.copy(sessionKeys, 0, secretBuffer, 0, 32);
            secretBuffer[35] = 1;
            new StringBuilder("Data to hash: ").append(HexUtil.toHex(secretBuffer));
            ByteUtils.copy(Digest.hash("SHA-256", secretBuffer), 0, encKey, 0, 16);
            new StringBuilder("").append(HexUtil.toHex(encKey));

            // macKey
            macKey = new byte[16];
            // macKey uses the same input with counter byte 2.
            ByteUtils.fill(secretBuffer, 0, (byte) 0, 36);
            ByteUtils.copy(sessionKeys, 0, secretBuffer, 0, 32);
            secretBuffer[35] = 2;
            new StringBuilder("Data to hash: ").append(HexUtil.toHex(secretBuffer));
            ByteUtils.copy(Digest.hash("SHA-256", secretBuffer), 0, macKey, 0, 16);
            new StringBuilder("").append(HexUtil.toHex(macKey));

            // Counter = card random || host random, 8 bytes each.
            ByteUtils.copy(cardRandom, 0, sessionCounter, 0, 8); //first half card
            ByteUtils.copy(hostRandom, 0, sessionCounter, 8, 8); //2nd half host
            new StringBuilder("").append(HexUtil.toHex(sessionCounter));
        } catch (Exception ex) {
            new StringBuilder("M.A. Exception: ").append(ex.toString());
            throw new CardException2(ex);
        }
        new StringBuilder("End M.A. AES (").append(CardUtils.currentMillis() - startTime).append("");
    }

    /**
     * Throws CardException2 carrying the status word unless it is 0x9000. It goes through the
     * overriding getStatusWord, so a DO99 status inside a secured reply takes priority over the
     * outer one.
     */
    private void checkStatus() throws CardException2 {
        final short sw = getStatusWord();

        if (sw != (short) 0x9000) {
            throw new CardException2(sw);
        }
    }

    /**
     * Two paths. With isPinPad, a 36-byte block is handed to the reader's sendCommand and pin is
     * not used. Otherwise a command with INS 0x21 and P2 = pinContainerId is sent with the PIN as
     * data, wrapped when isSM is true.
     */
    public final byte[] verifyPin(byte pinContainerId, byte[] pin, boolean isPinPad, boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("verifyPin(byte pinContainerId ").append(HexUtil.toHex(pinContainerId))
                    .append(", byte[] pin , boolean isPinPad ").append(isPinPad).append(", boolean isSM ").append(isSM)
                    .append(")");
            new StringBuilder("pin = ").append(HexUtil.toHex(pin));
        }
        if (isPinPad) {
            // The pin pad path requires reader support and fails before anything is sent.
            if (!pinPadSupported) {
                throw new CardException2("this device not supporting pinpad");
            }
            if (logger != null) {
                new StringBuilder("verifyPinPad(byte role ").append(HexUtil.toHex(pinContainerId)).append(")");
            }
            final byte[] apdu = new byte[36];
            // The defaults are cast to bytes, so -6 becomes 0xFA at index 17 and -1 becomes 0xFF
            // at indexes 20 to 35; pinPadEnabled switches both to 0x00.
            int sizeOfAuthenticationData = -6;
            int sizeOfCustomItemOne = -1;
            currentCommand = null;
            if (pinPadEnabled) {
                sizeOfAuthenticationData = 0x00;
                sizeOfCustomItemOne = 0x00;
            }

            final byte proK1LenBlock1 = (byte) 0;
            final byte proK1LenBlock2 = (byte) 0x1e;

            final byte sILen = (byte) 0x82;
            final byte sIARA = (byte) 0x06;

            final byte oIDLen = (byte) 0x00;
            final byte pINI1 = (byte) 0x10;
            final byte cRC1 = (byte) 0x04;
            final byte sN = (byte) 0x02;

            final byte cRC2 = (byte) 0x01;
            final byte pKI = (byte) 0x04;
            final byte pINFormat = (byte) 0x09;
            final byte sizeOfCustomItemZero = (byte) 0x00;

            final byte handleLowThree = (byte) 0x00;
            final byte handleLowTwo = (byte) 0x00;
            final byte handleLowOne = (byte) 0x00;

            // Index 15 carries the channel bits, as the CLA byte does for normal commands.
            final byte handleLowZero = (byte) (0x00 | channelBits);
            final byte sizeOfAuthenticationDataPadded = (byte) 32;

            final byte value = pinContainerId;
            final byte some2 = (byte) 0x10;
            final byte some3 = (byte) sizeOfCustomItemOne, some4 = (byte) sizeOfCustomItemOne, some5 = (byte) sizeOfCustomItemOne, some6 = (byte) sizeOfCustomItemOne, some7 = (byte) sizeOfCustomItemOne,
                    some8 = (byte) sizeOfCustomItemOne, some9 = (byte) sizeOfCustomItemOne, some10 = (byte) sizeOfCustomItemOne, some11 = (byte) sizeOfCustomItemOne, some12 = (byte) sizeOfCustomItemOne,
                    some13 = (byte) sizeOfCustomItemOne, some14 = (byte) sizeOfCustomItemOne, some15 = (byte) sizeOfCustomItemOne, some16 = (byte) sizeOfCustomItemOne, some17 = (byte) sizeOfCustomItemOne,
                    some18 = (byte) sizeOfCustomItemOne;

            // Block layout: bytes 0 to 16 come from the constants above, 17 is the authentication
            // data size, 18 the container id, 19 is 0x10, and 20 to 35 repeat sizeOfCustomItemOne.
            apdu[0] = proK1LenBlock1;
            apdu[1] = proK1LenBlock2;
            apdu[2] = sILen;
            apdu[3] = sIARA;
            apdu[4] = oIDLen;
            apdu[5] = pINI1;
            apdu[6] = cRC1;
            apdu[7] = sN;
            apdu[8] = cRC2;
            apdu[9] = pKI;
            apdu[10] = pINFormat;
            apdu[11] = sizeOfCustomItemZero;
            apdu[12] = handleLowThree;
            apdu[13] = handleLowTwo;
            apdu[14] = handleLowOne;
            apdu[15] = handleLowZero;
            apdu[16] = sizeOfAuthenticationDataPadded;
            apdu[17] = (byte) sizeOfAuthenticationData;
            apdu[18] = value;
            apdu[19] = some2;

            apdu[20] = some3;
            apdu[21] = some4;
            apdu[22] = some5;
            apdu[23] = some6;
            apdu[24] = some7;
            apdu[25] = some8;
            apdu[26] = some9;
            apdu[27] = some10;
            apdu[28] = some11;
            apdu[29] = some12;
            apdu[30] = some13;
            apdu[31] = some14;
            apdu[32] = some15;
            apdu[33] = some16;
            apdu[34] = some17;
            apdu[35] = some18;
            // Only USB and BLE readers receive the block, both with the same 30000 argument; for
            // any other reader the method returns null without sending anything.
            if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.USB.key)) {
                return device.sendCommand(apdu, 30000);
            }
            else if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.BLE.key)) {
                return device.sendCommand(apdu, 30000);
            }


            return null;
        }

        byte[] data = null;

        // CLA holds only the channel bits, with INS 0x21, P1 0x00 and P2 the container id.
        byte[] command = new byte[]{channelBits, 0x21, 0x00, pinContainerId};

        currentCommand = new ApduCommand(command);

        if (pin != null) {
            // An empty PIN is sent as empty data and still counts as data for the SM case choice
            // below.
            if (pin.length == 0) {
                data = pin;
                currentCommand.setData(data);
            } else // normal PIN data
            {
                // With pinPadEnabled, the PIN goes at the front of a 16-byte zero-filled field, so
                // a 4-byte PIN is followed by 12 zero bytes.
                data = new byte[pin.length];
                if(pinPadEnabled){
                    data = new byte[16];
                }
                ByteUtils.copy(pin, 0, data, 0, pin.length);
                currentCommand.setData(data);
                ByteUtils.wipe(data);
            }
        } else {
            // A null PIN sends no data, only an expected length of 0, and is wrapped as ISO case
            // 1.
            currentCommand.setExpectedLength(0);
        }

        // Case 3 encrypts the body and MACs the command; case 1 only MACs the header.
        if (isSM) {
            if (data != null) {
                currentCommand = generateSecureApdu2(currentCommand, 3);
            } else {
                currentCommand = generateSecureApdu2(currentCommand, 1);
            }
        }
        currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

        // Advances the counter for the reply unless the card returned 0x6982. In that case the
        // reply is decrypted with the counter still at the command's value.
        if (isSM && currentCommand.statusWord != (short) 0x6982) {
            incrementCounter();
        }

        return receiveResponse(isSM);
    }


    /**
     * Same INS 0x21 with P1 0xFF and the role in P2, sent as ISO case 1 with no data.
     */
    public final byte[] unverifyPin2(byte role, boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("unverifyPin(byte role ").append(HexUtil.toHex(role))
                    .append(", boolean isSM ").append(isSM).append(")");
        }
        isoCase = 1;
        return sendApdu((byte) (0 | channelBits), (byte) 0x21, (byte) 0xFF, role, null, (byte) 0, isSM);
    }


    /**
     * CLA 0x80 plus channel bits, INS 0x84 and Le 8, wrapped as case 2 when isSM is true. Both
     * handshakes use the 8 returned bytes.
     */
    public final byte[] getChallenge2(boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("getChallenge(byte responseLength ").append(HexUtil.toHex((byte) 0x08))
                    .append(", boolean isSM ").append(isSM).append(")");
        }
        isoCase = 2;
        return sendApdu((byte) (0x80 | channelBits), (byte) 0x84, (byte) 0x00, (byte) 0x00, null, (byte) 0x08, isSM);
    }


    /**
     * P1 and P2 are the high and low bytes of offset. maxSize is cut to one byte, so 300 becomes
     * 44, and 0 or any multiple of 256 sends no Le at all.
     */
    public final byte[] readBinary(short offset, int maxSize, boolean isSM) throws GMMException, CardException2 {

        if (logger != null) {
            new StringBuilder("readBin(short offset ").append(offset).append(", int maxSize ").append(maxSize)
                    .append(", boolean isSM ").append(isSM).append(")");
        }
        isoCase = 2;
        return sendApdu((byte) (0 | channelBits), (byte) 0xb0, (byte) (offset >> 8), (byte) (offset), null, (byte) maxSize, isSM);
    }


    /**
     * INS 0xE0 with dataTemplate as the body, wrapped as case 3.
     */
    public final byte[] createEF2(byte[] dataTemplate, boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("createEF(byte[] dataTemplate ").append(HexUtil.toHex(dataTemplate))
                    .append(", boolean isSM ").append(isSM).append(")");
        }
        isoCase = 3;
        return sendApdu((byte) (0 | channelBits), (byte) 0xe0, (byte) 0x00, (byte) 0x00, dataTemplate, (byte) 0x00, isSM);
    }


    /**
     * INS 0xE4 with header only, ISO case 1.
     */
    public final byte[] deleteEF2(boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("deleteEF(boolean isSM ").append(isSM).append(")");
        }
        isoCase = 1;
        return sendApdu((byte) (0 | channelBits), (byte) 0xe4, (byte) 0x00, (byte) 0x00, null, (byte) 0x00, isSM);
    }

    /**
     * When the body exceeds maxDataLength, it is cut into two commands: the first maxDataLength
     * bytes with a chaining bit of CLA flipped, then the rest with the original CLA. With
     * maxDataLength 255 and a 300-byte body, the parts are 255 and 45 bytes.
     */
    public final byte[] sendData(byte[] data, boolean isSM) throws GMMException, CardException2 {

        byte[] command = new byte[0];
        command[0] |= channelBits;
        currentCommand = new ApduCommand(command);

        currentCommand.setData(data);


        if (isSM) {
            currentCommand = generateSecureApdu2(currentCommand, 3);
        }

        // The test uses the body after wrapping, so SM overhead counts against maxDataLength.
        if (currentCommand.data.length <= maxDataLength) {
            currentCommand.setResponse(device.transmit(currentCommand.toBytes()));
            if (isSM && currentCommand.statusWord != (short) 0x6982) {
                incrementCounter();
            }
        }
        else
        {
            //get class
            byte currentClass = currentCommand.getHeaderByte(0);

            // Drops the 5 header bytes (CLA, INS, P1, P2, Lc), leaving only the body.
            final byte[] dataArray = currentCommand.getDataWithoutLe();

            //take off the header
            byte[] dataArrayWithoutHeader = new byte[dataArray.length - 5];
            ByteUtils.copy(dataArray, 5, dataArrayWithoutHeader, 0, dataArrayWithoutHeader.length);

            // set the chaining bit in the class byte
            if(isOmapiOrIcc){
                // When isOmapiOrIcc is true, bit 0x80 of CLA is flipped; otherwise bit 0x10, which
                // ISO 7816-4 uses to mark command chaining.
                command[0] = (byte) (currentClass ^ 0x80);
            }
            else{
                command[0] = (byte) (currentClass ^ 0x10);
            }

            //send first chunk
            currentCommand = new ApduCommand(command);
            final byte[] firstChunk = new byte[maxDataLength];
            System.arraycopy(dataArrayWithoutHeader, 0, firstChunk, 0, maxDataLength);
            currentCommand.setData(firstChunk);

            currentCommand.setResponse(device.transmit(currentCommand.toBytes()));

            byte[] statusWordInterim = {(byte) (currentCommand.statusWord >> 8), (byte) (currentCommand.statusWord)};

            //send second chunk
            command[0] = currentClass;
            currentCommand = new ApduCommand(command);
            final byte[] secondChunk = new byte[dataArrayWithoutHeader.length - maxDataLength];
            System.arraycopy(dataArrayWithoutHeader, maxDataLength, secondChunk, 0, dataArrayWithoutHeader.length - maxDataLength);
            currentCommand.setData(secondChunk);

            currentCommand.setResponse(device.transmit(currentCommand.toBytes()));

            // The counter is advanced once, after the final part, whatever the number of parts
            // sent.
            if (isSM && currentCommand.statusWord != (short) 0x6982) {
                incrementCounter();
            }
        }

        return receiveResponse(isSM);
    }

    /**
     * Always secured: INS 0x46, P1 0x02 and P2 len, wrapped as case 3 and sent with 90 as the
     * second argument to transmit. The counter advances after any status other than 0x6982.
     */
    public final byte[] sendSignedData(byte len, byte[] data) throws GMMException, CardException2 {

        byte[] command = {(byte) 0x00, (byte) 0x46, (byte) 0x02, len};
        command[0] |= channelBits;
        currentCommand = new ApduCommand(command);

        currentCommand.setData(data);
        currentCommand = generateSecureApdu2(currentCommand, 3);
        currentCommand.setResponse(device.transmit(currentCommand.toBytes(), 90));
        if (currentCommand.statusWord != (short) 0x6982) {
            incrementCounter();
        }

        return receiveResponse(true);
    }

    /**
     * MSE SET (INS 0x22, P1 0x41) with profile as P2; mutualAuthEcc uses 0xA4 and 0xB6. data is
     * passed to setData even when empty, and wrapped as case 3 under SM.
     */
    public final byte[] setSecurityEnv(byte profile, byte[] data, boolean isSM) throws GMMException, CardException2 {
        byte[] command = {(byte) 0x00, (byte) 0x22, (byte) 0x41, profile};
        command[0] |= channelBits;
        currentCommand = new ApduCommand(command);

        currentCommand.setData(data);

        if (isSM) {
            currentCommand = generateSecureApdu2(currentCommand, 3);
        }

        currentCommand.setResponse(device.transmit(currentCommand.toBytes()));
        if (isSM && currentCommand.statusWord != (short) 0x6982) {
            incrementCounter();
        }

        return receiveResponse(isSM);
    }

    /**
     * PSO (INS 0x2A). Null data sends Le 0 and wraps as case 2. Non-null data wraps as case 3 and,
     * above maxDataLength, is split into two parts the same way as in sendData.
     */
    public final byte[] performSecurityOp(byte p1, byte p2, byte[] data, boolean isSM) throws GMMException, CardException2 {
        final byte[] command = new byte[]{(byte) 0x00, (byte) 0x2a, p1, p2};
        command[0] |= channelBits;
        currentCommand = new ApduCommand(command);

        if (data != null) {
            currentCommand.setData(data);
        } else {
            currentCommand.setExpectedLength(0);
        }

        if (isSM) {
            if (data == null) {
                currentCommand = generateSecureApdu2(currentCommand, 2);
            } else {
                currentCommand = generateSecureApdu2(currentCommand, 3);
            }

        }

        if (data != null && currentCommand.data.length > maxDataLength) {
            //change class
            byte currentClass = currentCommand.getHeaderByte(0);
            final byte[] dataArray = currentCommand.getDataWithoutLe();
            byte[] dataArrayWithoutHeader = new byte[dataArray.length - 5];
            ByteUtils.copy(dataArray, 5, dataArrayWithoutHeader, 0, dataArrayWithoutHeader.length);

            if(isOmapiOrIcc){
                command[0] = (byte) (currentClass ^ 0x80);
            }
            else{
                command[0] = (byte) (currentClass ^ 0x10);
            }

            //send first chunk
            currentCommand = new ApduCommand(command);
            final byte[] firstChunk = new byte[maxDataLength];
            ByteUtils.copy(dataArrayWithoutHeader, 0, firstChunk, 0, firstChunk.length);
            currentCommand.setData(firstChunk);
            currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

            byte[] statusWordInterim = {(byte) (currentCommand.statusWord >> 8), (byte) (currentCommand.statusWord)};

            //send second chunk
            currentCommand.setCla(currentClass);
            final byte[] secondChunk = new byte[dataArrayWithoutHeader.length - maxDataLength];
            ByteUtils.copy(dataArrayWithoutHeader, maxDataLength, secondChunk, 0, secondChunk.length);
            currentCommand.setData(secondChunk);
            currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

            // As in sendData, the counter moves once, after the last part.
            if (isSM && currentCommand.statusWord != (short) 0x6982) {
                incrementCounter();
            }
        } else {
            currentCommand.setResponse( device.transmit(currentCommand.toBytes()));
            if (isSM && currentCommand.statusWord != (short) 0x6982) {
                incrementCounter();
            }
        }
        return receiveResponse(isSM);
    }


    /**
     * Reads the card's ECC public key with extended GET DATA and no data, then takes a
     * length-prefixed field whose position depends on the length form at index 7. Short form gives
     * the length at 9 and the value from 10; 0x81 gives the length at 11 and the value from 12;
     * 0x82 gives a two-byte big-endian length at 12 to 13 and the value from 14. Any other form
     * returns null, as does any exception, including one from a reply that is too short.
     */
    private byte[] getEccExponent2() {
        if (logger != null) {
            new StringBuilder("getEccExponent(byte keyId ").append(HexUtil.toHex((byte) 0x02))
                    .append(", byte expId ").append(HexUtil.toHex((byte) 0x86)).append(")");
        }
        byte[] ap = null;

        try {
            byte[] gp = getDataExtended(new byte[]{}, false);
            if (ByteUtils.toUnsigned(gp[7]) < 0x80) {
                ap = new byte[gp[9]];
                ByteUtils.copy(gp, 10, ap, 0, gp[9]);
            } else {
                if (ByteUtils.toUnsigned(gp[7]) == 0x81) {
                    ap = new byte[gp[11]];
                    ByteUtils.copy(gp, 12, ap, 0, gp[11]);
                } else {
                    if (ByteUtils.toUnsigned(gp[7]) == 0x82) {
                        ap = new byte[(ByteUtils.toUnsigned(gp[13]) + ByteUtils.toUnsigned(gp[12]) * 256)];
                        ByteUtils.copy(gp, 14, ap, 0, (ByteUtils.toUnsigned(gp[13]) + ByteUtils.toUnsigned(gp[12]) * 256));
                    }
                }
            }
        } catch (Exception ex) {
            if (logger != null) {
                ex.toString();
            }
        }
        return ap;

    }


    /**
     * SELECT (INS 0xA4) with P1 0x00 and refCtrl2 as P2. Data is attached only when it is 1 to 255
     * bytes long, so initialize's empty-data call sends only the header.
     */
    public final byte[] selectEF2(byte refCtrl2, byte[] data, boolean isSM) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("selectEF(byte refCtrl1 ").append(HexUtil.toHex((byte) 0x00))
                    .append(", byte refCtrl2 ").append(HexUtil.toHex(refCtrl2)).append(", byte[] data ")
                    .append(HexUtil.toHex(data)).append(", boolean isSM ").append(isSM).append(")");
        }
        isoCase = 3;
        return sendApdu((byte) (0 | channelBits), (byte) 0xA4, (byte) 0x00, refCtrl2, data, (byte) 0, isSM);
    }

    /**
     * MANAGE CHANNEL (INS 0x70), always sent unwrapped; isoCase is left as it is.
     */
    private byte[] manageChannel(byte p1, byte p2) throws GMMException, CardException2 {
        return sendApdu(channelBits, (byte) 0x70, p1, p2, null, (byte) 0, false);
    }

    /**
     * Turns a plain command into its SM form for the given ISO case. Any body is encrypted with
     * encKey, the header and protected parts go to CipherUtil.wrapCommand with macKey, and the 18
     * bytes it returns are appended. sessionCounter is advanced before wrapping, so each command
     * is protected with a new value. An unknown case throws IllegalArgumentException after that
     * increment.
     */
    public final ApduCommand generateSecureApdu2(ApduCommand apdu, int isoCase) throws GMMException, CardException2 {
        {
            if (logger != null) {
                new StringBuilder("generateSecureApdu(Apdu apdu , int isoCase ").append(isoCase).append(")");
            }
            byte[] ap = apdu.getDataWithoutLe();
            byte[] tempData = null;

            // Bytes after the 5-byte header form the body; with 4 or fewer bytes there is no body
            // and tempData stays null.
            if (ap.length > 4) {
                tempData = new byte[ap.length - 5];
                ByteUtils.copy(ap, 5, tempData, 0, tempData.length);
            }

            byte[] encryptedAPDU = null;
            byte[] encryptedData;
            // Sets CLA bits 0x0C, which getStatusWord checks to recognize secured replies.
            ap[0] |= 0xC;
            byte newClass = ap[0];

            incrementCounter();

            switch (isoCase) {
                /* case1: only header */
                case 1:
                    try {
                        tempData = CipherUtil.wrapCommand(sessionCounter, ap, null, (byte) 0, macKey, false);
                    } catch (SecureMessagingException ex) {
                        throw new CardException2("error while performing encryption", ex);
                    }

                    // Case 1: the header plus the 18 wrapped bytes, Lc 18, 23 bytes in all.
                    encryptedAPDU = new byte[23];
                    encryptedAPDU[0] = newClass; /* CLA */
                    encryptedAPDU[1] = ap[1]; /* INS */
                    encryptedAPDU[2] = ap[2]; /* P1 */
                    encryptedAPDU[3] = ap[3]; /* P2 */
                    encryptedAPDU[4] = (byte) (18); /* Lc */
                    ByteUtils.copy(tempData, 0, encryptedAPDU, 5, 18);
                    break;

                /* case2: header + Le, Le is encoded */
                case 2:
                    // Case 2: ap[4] is the Le. It is repeated inside a DO97 (97 01 Le) before the
                    // 18 wrapped bytes, giving Lc 21 and 26 bytes in all.
                    final byte l = ap[4];
                    try {
                        tempData = CipherUtil.wrapCommand(sessionCounter, ap, null, l, macKey, true);
                    } catch (SecureMessagingException ex) {
                        throw new CardException2("error while performing encryption", ex);
                    }

                    encryptedAPDU = new byte[26];
                    encryptedAPDU[0] = newClass; /* CLA */
                    encryptedAPDU[1] = ap[1]; /* INS */
                    encryptedAPDU[2] = ap[2]; /* P1 */
                    encryptedAPDU[3] = ap[3]; /* P2 */
                    encryptedAPDU[4] = (byte) 21; /* Lc */

                    encryptedAPDU[5] = (byte) 0x97; /* DO97 */
                    encryptedAPDU[6] = 1; /* DO97 length */
                    encryptedAPDU[7] = ap[4]; /* Le */

                    ByteUtils.copy(tempData, 0, encryptedAPDU, 8, 18);
                    break;

                /* case3: header + payload(data), no Le encoded */
                case 3:
                    try {
                        // Whether INS is even is passed to encryptPayload, and the wrapped result
                        // follows the encrypted body; a 32-byte encrypted body gives Lc 50 and 55
                        // bytes in all.
                        encryptedData = CipherUtil.encryptPayload(sessionCounter, tempData, encKey, ap[1] % 2 == 0);
                        tempData = CipherUtil.wrapCommand(sessionCounter, ap, encryptedData, (byte) 0, macKey, false);
                    } catch (SecureMessagingException ex) {
                        throw new CardException2("error while performing encryption", ex);
                    }

                    encryptedAPDU = new byte[encryptedData.length + 5 + 18];
                    encryptedAPDU[0] = newClass; /* CLA */
                    encryptedAPDU[1] = ap[1]; /* INS */
                    encryptedAPDU[2] = ap[2]; /* P1 */
                    encryptedAPDU[3] = ap[3]; /* P2 */
                    encryptedAPDU[4] = (byte) (encryptedData.length + 18); /* Lc */

                    ByteUtils.copy(encryptedData, 0, encryptedAPDU, 5, encryptedData.length);
                    ByteUtils.copy(tempData, 0, encryptedAPDU, encryptedData.length + 5, 18);
                    break;

                /* case4: header + payload + Le */
                case 4:
                    // Case 4: Le is the byte right after the body, at ap[4] + 5. The APDU is the
                    // body, then 97 01 Le, then the 18 wrapped bytes, so Lc is body length + 21.
                    final byte x = ap[ap[4] + 5]; /* Le */
                    try {
                        encryptedData = CipherUtil.encryptPayload(sessionCounter, tempData, encKey, ap[1] % 2 == 0);
                        tempData = CipherUtil.wrapCommand(sessionCounter, ap, encryptedData, x, macKey, true);
                    } catch (SecureMessagingException ex) {
                        throw new CardException2("error while performing encryption", ex);
                    }

                    encryptedAPDU = new byte[encryptedData.length + 8 + 18];
                    encryptedAPDU[0] = newClass; /* CLA */
                    encryptedAPDU[1] = ap[1]; /* INS */
                    encryptedAPDU[2] = ap[2]; /* P1 */
                    encryptedAPDU[3] = ap[3]; /* P2 */
                    encryptedAPDU[4] = (byte) (encryptedData.length + 3 + 18); /* Lc */
                    ByteUtils.copy(encryptedData, 0, encryptedAPDU, 5, encryptedData.length);
                    encryptedAPDU[encryptedData.length + 5] = (byte) 0x97; /* DO97 */
                    encryptedAPDU[encryptedData.length + 6] = 1; /* DO97 length */
                    encryptedAPDU[encryptedData.length + 7] = x; /* Le */
                    ByteUtils.copy(tempData, 0, encryptedAPDU, encryptedData.length + 8, 18);

                    break;

                default:
                    break;
            }

            if (encryptedAPDU != null) {
                // The new command's data is everything after the 5-byte header, so later length
                // checks see the wrapped body.
                final ApduCommand apduSM = new ApduCommand(encryptedAPDU, newClass);

                final byte[] data = new byte[encryptedAPDU.length - 5];
                ByteUtils.copy(encryptedAPDU, 5, data, 0, encryptedAPDU.length - 5);
                apduSM.setData(data);

                return apduSM;
            }
            throw new IllegalArgumentException("invalid ISO case, only support 1,2,3,4");
        }
    }

    /**
     * Big-endian increment with carry from the last byte: 00 .. 00 FF becomes 00 .. 01 00, and all
     * FF wraps to all zero. sessionCounter must already be set by a handshake.
     */
    public final void incrementCounter() {
        for (int i = sessionCounter.length; i > 0; i--) {
            sessionCounter[i - 1]++;
            if (sessionCounter[i - 1] != 0) {
                break;
            }
        }
    }

    /**
     * Builds CLA INS P1 P2 from the four handles, attaches data only when it is 1 to 255 bytes
     * long, and sets Le only when le is nonzero. Under SM it wraps with the current isoCase field,
     * so callers set that first. The counter then moves twice per exchange: once inside
     * generateSecureApdu2 and once after any reply except 0x6982. If it is N before the call, the
     * command uses N + 1 and the reply is decrypted with N + 2.
     */
    public final byte[] sendApdu(byte handleOne, byte handleTwo, byte handleThree, byte handleFour, byte[] data, byte le, boolean isSM) throws GMMException, CardException2 {
        byte[] test = new byte[]{handleOne, handleTwo, handleThree, handleFour};

        currentCommand = new ApduCommand(test);

        if (data != null && data.length > 0 && data.length < 256) {
            currentCommand.setData(data);
        }

        if (le != 0) {
            currentCommand.setExpectedLength(le);
        }


        if (isSM) {
            currentCommand = generateSecureApdu2(currentCommand, isoCase);
        }
        currentCommand.setResponse( device.transmit(currentCommand.toBytes()));
        if (isSM && currentCommand.statusWord != (short) 0x6982) {
            incrementCounter();
        }
        return receiveResponse(isSM);
    }

    /**
     * Loops over follow-up statuses of the last command. 61xx collects the remaining data with GET
     * RESPONSE; a raw 61 xx reply on isOmapiOrIcc readers does the same with status bytes
     * stripped; 6Cxx resends with the corrected Le. Any other status ends the loop. Under SM the
     * reply is then decrypted with encKey and the current counter, and an empty or null decryption
     * returns the raw reply instead.
     */
    public final byte[] receiveResponse(boolean isSM) throws GMMException {
        while (true) {
            if (logger != null) {
                new StringBuilder("apduReceive(boolean isSM ").append(isSM).append(")");
            }
            // For 61xx, each GET RESPONSE (INS 0xC0) asks for SW2 bytes, so 0x6110 asks for 16,
            // and the parts are joined in an 8196-byte buffer.
            if ((currentCommand.statusWord >> 8) == 0x61) {
                byte[] resp = new byte[8196];
                byte[] nextCommand = {(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00};
                nextCommand[0] |= this.channelBits;

                int resPos = 0;
                byte[] rapduData = currentCommand.response;
                if (rapduData != null) {
                    ByteUtils.copy(rapduData, 0, resp, 0, rapduData.length);
                    resPos += rapduData.length;
                }
                // The counter is not incremented between GET RESPONSE commands; the joined data is
                // decrypted once at the end.
                while ((currentCommand.statusWord >> 8) == 0x61) {
                    int sw2 = currentCommand.statusWord - 0x6100;
                    currentCommand = new ApduCommand(nextCommand);
                    currentCommand.setExpectedLength(sw2);
                    currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

                    rapduData = currentCommand.response;
                    if (rapduData != null) {
                        ByteUtils.copy(rapduData, 0, resp, resPos, rapduData.length);
                        resPos += rapduData.length;
                    }
                }

                byte[] ap = new byte[resPos];
                ByteUtils.copy(resp, 0, ap, 0, resPos);
                if (isSM) {
                    new StringBuilder("FULL GET RESPONSE (Encrypted): ").append(HexUtil.toHex(ap));
                    byte[] deap = resp;
                    try {
                        deap = CipherUtil.decryptResponse(sessionCounter, ap, this.encKey);
                    } catch (SecureMessagingException ex) {
                        new StringBuilder("get response decryption error: ").append(ex.toString());
                        throw new GMMException("get response decryption error", ex);
                    }
                    ap = new byte[deap.length];
                    ByteUtils.copy(deap, 0, ap, 0, ap.length);
                    new StringBuilder("FULL GET RESPONSE (Decrypted): ").append(HexUtil.toHex(ap));
                }

                return ap;
            }

            else if(isOmapiOrIcc && currentCommand.response != null && currentCommand.response.length == 2 && currentCommand.response[0] == 0x61){
                // This branch returns the joined data without decrypting, even when isSM is true.
                byte[] resp = new byte[8196];
                byte[] nextCommand = {(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00};
                nextCommand[0] |= this.channelBits;

                int resPos = 0;
                byte[] rapduData;
                while(currentCommand.response != null && currentCommand.response.length >= 2 && currentCommand.response[currentCommand.response.length - 2] == 0x61 ){
                    int sw2 = currentCommand.response[currentCommand.response.length - 1] & 0xff;
                    currentCommand = new ApduCommand(nextCommand);
                    currentCommand.setExpectedLength(sw2);
                    currentCommand.setResponse( device.transmit(currentCommand.toBytes()));
                    rapduData = currentCommand.response;
                    if (rapduData != null) {
                        // The last two bytes of each part are the status word and are left out of
                        // the result.
                        ByteUtils.copy(rapduData, 0, resp, resPos, rapduData.length -2); //dont want to copy SW1SW2
                        resPos += rapduData.length - 2;
                    }
                }

                byte[] ap = new byte[resPos];
                ByteUtils.copy(resp, 0, ap, 0, resPos);
                return ap;
            }

            else if ((currentCommand.statusWord >> 8) == 0x6C) {

                // For 6Cxx, the same command is sent again with Le = SW2, so 0x6C08 gives Le 8,
                // and the loop then checks the new status.
                int sw2 = currentCommand.statusWord - 0x6C00;

                currentCommand.setExpectedLength(sw2);
                currentCommand.setResponse( device.transmit(currentCommand.toBytes()));

                // Under SM the resend advances the counter once more before the reply is read.
                if (isSM) {
                    incrementCounter();
                }
            } else {
                break;
            }
        }
        if (isSM) {
            byte[] rapdu = currentCommand.response;
            byte[] deap = null;
            try {
                deap = CipherUtil.decryptResponse(sessionCounter, rapdu, this.encKey);
            } catch (SecureMessagingException ex) {
                new StringBuilder("get response decryption error: ").append(ex.toString());
                throw new GMMException("get response decryption error", ex);
            }
            if (deap != null && deap.length > 0) {
                rapdu = new byte[deap.length];
                ByteUtils.copy(deap, 0, rapdu, 0, rapdu.length);
                return rapdu;
            }
        }
        return currentCommand.response;
    }

    //check if we need to prepend or remove leading zeroes
    private static byte[] padTo32(final byte[] b) {
        // A null input throws; input of exactly 32 bytes returns a copy, so callers can wipe their
        // own array afterwards.
        if (b == null) {
            throw new IllegalArgumentException("Input data is null!");
        }
        else if (b.length == 32) {
            final byte[] copy = new byte[32];
            ByteUtils.copy(b, 0, copy, 0, 32);
            return copy;
        }
        else if (b.length < 32) {
            // Shorter input is right-aligned behind leading zeros, so 31 bytes become one zero
            // byte followed by the 31 bytes.
            byte[] newB = new byte[32];
            for (int i = 0; i < (32 - b.length); i++) {
                newB[i] = 0;
            }
            ByteUtils.copy(b, 0, newB, 32 - b.length, b.length);
            return newB;
        }
        else {
            // Longer input keeps its last 32 bytes only if every extra leading byte is zero, as
            // with the sign byte BigInteger.toByteArray adds; otherwise it throws.
            for (int i = 0; i < (b.length - 32); i++) {
                if (b[i] != 0) {
                    throw new IllegalArgumentException("Extra data not 0!");
                }
            }
            final byte[] newB = new byte[32];
            ByteUtils.copy(b, b.length - 32, newB, 0, 32);
            return newB;
        }
    }

    /**
     * GET DATA (INS 0xCA) with the tag split into P1 and P2, so 0x9F7F gives P1 0x9F and P2 0x7F.
     * A nonzero len is sent as Le with ISO case 2; len 0 sends no Le and uses case 1.
     */
    public final byte[] getDataObject(short tag, byte len, boolean isSM) throws GMMException, CardException2 {
        byte tagHigh = (byte) (tag >> 8);
        byte tagLow = (byte) (tag);

        if (len != 0) {
            isoCase = 2;
        } else {
            isoCase = 1;
        }
        return sendApdu((byte) (0 | channelBits), (byte) 0xCA, tagHigh, tagLow, null, len, isSM);
    }

    /**
     * INS 0xCB with P1 0x00 and P2 0xFF, marked as case 3. sendApdu does not attach empty data, so
     * the empty array from getEccExponent2 leaves only the header.
     */
    public final byte[] getDataExtended(byte[] data, boolean isSM) throws GMMException, CardException2 {
        isoCase = 3;
        return sendApdu((byte) (0 | channelBits), (byte) 0xCB, (byte) 0, (byte) (0xFF), data, (byte) 0, isSM);
    }
}
