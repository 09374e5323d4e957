/*
 * Declares the numeric codes shared across the SDK as static final fields, with no behaviour of
 * its own: version strings, card and device type selectors, UI screen codes, PIN usage and role
 * values, access-right and padding bit flags, algorithm, key-spec and property identifiers, PIN
 * cache, purpose and type codes, and BLE signal thresholds. Values in different groups overlap, so
 * a number only has meaning together with the group its caller expects.
 */
package com.welrotec.idgo800;

/**
 * Utility class for program-wide constants.
 */
public class IDGoConstants {

    /* SDK ID */
    public static final String IDGO800_SDK_VERSION = "3.1.0";
    /**
     * The build string extends the three-part SDK version with a fourth build component, and
     * IDGoMain.getSdkBuildVersion and getSdkVersion return these two strings unchanged.
     */
    public static final String IDGO800_SDK_BUILD_VERSION = "3.1.0.0001";
    /**
     * This -1 is an int session marker and is separate from the error code
     * IDGoErrors.GE_INVALID_SESSION_ID, which is 301.
     */
    public static final int INVALID_SESSION_ID = -1;

    /**
     * Security card constants
     */
    // Card types
    public static final int CARD_TYPE_AUTO_SELECT = -1;
    /**
     * Card types run 0 to 3, and the auto-select value -1 is the same as DEVICE_TYPE_AUTO_SELECT.
     */
    public static final int CARD_TYPE_SOFT = 0; // Software PKI
    public static final int CARD_TYPE_MD = 1;
    public static final int CARD_TYPE_NET = 2;
    public static final int CARD_TYPE_PIV = 3;

    // Device types
    public static final int DEVICE_TYPE_AUTO_SELECT = -1;
    /**
     * UNKNOWN sits at -2, below the auto-select value; the concrete device types run 0 to 6 and
     * then jump to 8 for Bluetooth LE, so 7 is not assigned here.
     */
    public static final int DEVICE_TYPE_UNKNOWN = -2;
    public static final int DEVICE_TYPE_SOFT = 0;
    public static final int DEVICE_TYPE_NFC = 1;
    public static final int DEVICE_TYPE_USB = 2;
    public static final int DEVICE_TYPE_OMAPI_DEFAULT = 3;
    public static final int DEVICE_TYPE_OMAPI_UICC = 4;
    public static final int DEVICE_TYPE_OMAPI_SD = 5;
    public static final int DEVICE_TYPE_OMAPI_ESE = 6;
    public static final int DEVICE_TYPE_BLUETOOTH_LE = 8;

    // UI constants
    public static final int UI_TYPE_MESSAGE = 0x01;
    public static final int UI_TYPE_DIAG_INFO = 0x02;
    public static final int UI_TYPE_LICENSE_INFO = 0x04;
    public static final int UI_TYPE_LANGUAGE = 0x08;
    /**
     * PIN_KEYBOARD is 0x07, the same bits as MESSAGE | DIAG_INFO | LICENSE_INFO (0x01 | 0x02 |
     * 0x04), so OR-ing those three yields the keyboard's code rather than a set of three flags.
     */
    public static final int UI_TYPE_PIN_KEYBOARD = 0x07;
    public static final int UI_TYPE_SOFT_PKI = 0x0A;
    public static final int UI_TYPE_OMAPI_READER = 0x09;
    public static final int UI_TYPE_BLE_INFO = 0x0D;
    public static final int UI_TYPE_BLE_PAIRING = 0x0E;
    /**
     * The UI codes are declared out of numeric order, and the values 0x03, 0x05, 0x06, 0x0B, 0x0C
     * and 0x10 are not used by any of them.
     */
    public static final int UI_TYPE_BLE_PAIRING_EX = 0x15;
    public static final int UI_TYPE_BLE_READER = 0x11;
    public static final int UI_TYPE_MICROSD_READER = 0x12;
    public static final int UI_TYPE_USB_READER = 0x13;
    public static final int UI_TYPE_NFC_READER = 0x14;
    public static final int UI_TYPE_SECURED_UI = 0x0F;
    public static final int UI_TYPE_USER_AUTH_MODE = 0x16;

    // PIN usages
    public static final byte AUTH_PIN = 0x00;         // PIN Authentication
    /**
     * The PIN usages take 0 to 2, while CHANGE_PIN and UNBLOCK_PIN reuse 0 and 1, so a byte of
     * 0x01 is a session-PIN request or an unblock depending on which operation reads it.
     */
    public static final byte GET_SESSION_PIN = 0x01;  // Set a PIN for session authentication
    public static final byte AUTH_SESSION_PIN = 0x02; // Authenticate with session PIN
    public static final byte CHANGE_PIN = 0x00;
    public static final byte UNBLOCK_PIN = 0x01;

    // Container permissions
    public static final int AC_ADMIN    = 0;
    /**
     * The AC_ levels are ints 0 to 2 in the order admin, user, everyone; the ROLE_ bytes below use
     * a different numbering, so ROLE_ADMIN is 0x02 while AC_ADMIN is 0.
     */
    public static final int AC_USER     = 1;
    public static final int AC_EVERYONE = 2;

    /**
     * Each role from ROLE_USER to ROLE_CARD_ADMIN owns one of the eight bits of a byte, so roles
     * combine with OR: ROLE_USER | ROLE_ADMIN is 0x03. ROLE_EVERYONE sets no bit and ROLE_ALL sets
     * all eight.
     */
    public static final byte ROLE_EVERYONE = 0x00;
    public static final byte ROLE_USER = 0x01;
    public static final byte ROLE_ADMIN = 0x02;
    public static final byte ROLE_3 = 0x04;
    public static final byte ROLE_4 = 0x08;
    public static final byte ROLE_5 = 0x10;
    public static final byte ROLE_6 = 0x20;
    public static final byte ROLE_7 = 0x40;
    /**
     * The cast is required because 0x80 is 128, above the byte maximum of 127, so it is stored as
     * -128 and ROLE_ALL as -1; mask with 0xFF to read them as unsigned values.
     */
    public static final byte ROLE_CARD_ADMIN = (byte)0x80;
    public static final byte ROLE_ALL = (byte)0xFF;

    // Authorization mode when user needs to authorize access to keys
    public static final int UA_MODE_PIN_ONLY = 0x00;

    // Containers rights mask
    public static final byte RIGHT_EXECUTE = 0x01;
    /**
     * Rights are single bits, so read plus write is 0x06 and all three rights together are 0x07.
     */
    public static final byte RIGHT_WRITE = 0x02;
    public static final byte RIGHT_READ = 0x04;

    // Algorithms
    public static final byte ALGO_NONE = 0x00;
    /**
     * Hash identifiers run consecutively from MD2 at 1 to SHA-512 at 7, with ALGO_NONE as 0.
     */
    public static final byte ALGO_MD2 = 0x01;
    public static final byte ALGO_MD4 = 0x02;
    public static final byte ALGO_MD5 = 0x03;
    public static final byte ALGO_SHA_1 = 0x04;
    public static final byte ALGO_SHA_256 = 0x05;
    public static final byte ALGO_SHA_384 = 0x06;
    public static final byte ALGO_SHA_512 = 0x07;

    // Padding types
    public static final byte PADDING_NONE = 0x01;
    /**
     * Unlike the consecutive algorithm codes, each padding is its own bit from 0x01 to 0x08, so
     * any two combine with OR without overlapping.
     */
    public static final byte PADDING_PKCS1 = 0x02;
    public static final byte PADDING_PSS = 0x04;
    public static final byte PADDING_OAEP = 0x08;

    // Key specification types
    public static final byte KEYSPEC_KEYEXCHANGE  = 0x01;
    /**
     * Key specs are consecutive from 1, and the ECDSA and ECDHE runs each list the curves in the
     * same order: P-256, P-384, P-521.
     */
    public static final byte KEYSPEC_SIGNATURE    = 0x02;
    public static final byte KEYSPEC_ECDSA_P256   = 0x03;
    public static final byte KEYSPEC_ECDSA_P384   = 0x04;
    public static final byte KEYSPEC_ECDSA_P521   = 0x05;
    public static final byte KEYSPEC_ECDHE_P256   = 0x06;
    public static final byte KEYSPEC_ECDHE_P384   = 0x07;
    public static final byte KEYSPEC_ECDHE_P521   = 0x08;

    // Card Properties IDs
    public static final byte CP_CARD_FREE_SPACE = 0x00;
    public static final byte CP_CARD_CAPABILITIES = 0x01;
    public static final byte CP_CARD_KEYSIZES = 0x02;
    public static final byte CP_CARD_READ_ONLY = 0x03;
    public static final byte CP_CARD_CACHE_MODE = 0x04;
    public static final byte CP_CARD_GUID = 0x05;
    public static final byte CP_CARD_SERIAL_NO = 0x06;
    public static final byte CP_CARD_PIN_INFO = 0x07;
    public static final byte CP_CARD_LIST_PINS = 0x08;
    public static final byte CP_CARD_AUTHENTICATED_STATE = 0x09;
    /**
     * Property IDs of 0x80 and above need the byte cast and are negative in Java, for example 0xFF
     * is held as -1 and 0xFB as -5.
     */
    public static final byte CP_CARD_VERSION_INFO = (byte)0xFF;
    public static final byte CP_CARD_USER_AUTH_MODE = (byte)0xFB;
    public static final byte CP_CARD_CHANGE_PIN_FIRST = (byte)0xFA;
    public static final byte CP_CARD_IMPORT_ALLOWED = (byte)0x90;
    public static final byte CP_CARD_PIN_POLICY = (byte)0x80;
    public static final byte CP_CARD_PIN_STRENGTH_VERIFY = (byte) 0x0A;
    public static final byte CP_CARD_WIN_X509_ENROLL = (byte) 0x0D;

    // Container properties IDs
    public static final byte CCP_CONTAINER_INFO = 0x00;
    public static final byte CCP_PIN_IDENTIFIER = 0x01;
    /**
     * The cast stores 0x80 as -128, which is the same byte as CP_CARD_PIN_POLICY, so the container
     * and card property sets share this value.
     */
    public static final byte CCP_CONTAINER_TYPE = (byte)0x80;

    /**
     * The cache modes, PIN purposes and PIN types each count up from zero on their own.
     */
    public static final byte PI_CACHE_NORMAL = 0x00;
    public static final byte PI_CACHE_TIMED = 0x01;
    public static final byte PI_CACHE_NONE = 0x02;
    public static final byte PI_CACHE_ALWAYS_PROMPT = 0x03;

    public static final byte PI_PURPOSE_AUTH = 0x00;
    public static final byte PI_PURPOSE_DIGITAL_SIGN = 0x01;
    public static final byte PI_PURPOSE_ENCRYPT = 0x02;
    public static final byte PI_PURPOSE_NON_REPUDIATION = 0x03;
    public static final byte PI_PURPOSE_ADMIN = 0x04;
    public static final byte PI_PURPOSE_PRIMARY = 0x05;
    public static final byte PI_PURPOSE_UNBLOCK = 0x06;

    public static final byte PI_TYPE_REGULAR = 0x00;
    public static final byte PI_TYPE_EXTERNAL = 0x01;
    /**
     * PIN_CHANGE_UNBLOCK matches UNBLOCK_PIN at 0x01, but PIN_CHANGE_CHANGE is 0x02, whereas
     * CHANGE_PIN is 0x00.
     */
    public static final byte PIN_CHANGE_UNBLOCK = 0x01;
    public static final byte PIN_CHANGE_CHANGE = 0x02;

    /**
     * These carry on from PI_TYPE_EXTERNAL after the change pair, so the PIN types run from
     * REGULAR at 0 to EMPTY at 3.
     */
    public static final byte PI_TYPE_CHALLENGE = 0x02;
    public static final byte PI_TYPE_EMPTY = 0x03;

    /**
     * RSSI readings are negative, and a reading nearer zero means a stronger signal, so the
     * default of -75 is 25 above the floor of -100.
     */
    public static final int BLE_MIN_RSSI_LEVEL = -100;
    public static final int BLE_DEF_RSSI_LEVEL = -75;

}
