/*
 * Defines the SDK's integer error codes in numeric ranges and maps each to an English message
 * through a static switch. Codes 0 to 18 are generic, 0x14 to 0x1D cover PIN policy, and the
 * hundreds are grouped by area from UI at 100 up to Bluetooth at 500, with 1000 as unknown.
 * IDGoException stores one of these codes and calls getErrorMessage when it carries no explicit
 * message.
 */
package com.welrotec.idgo800;

/**
 * The class has only static members, and the codes are plain ints rather than an enum, so any int
 * value can be passed to getErrorMessage.
 */
public class IDGoErrors {
    // Generic errors
    public static final int GE_OK = 0;
    public static final int GE_NO_SERVICE = 1;
    public static final int GE_BAD_ARGUMENT = 2;
    public static final int GE_NULL_ARGUMENT = 3;
    public static final int GE_INVALID_CONTAINER_INDEX = 4;
    public static final int GE_OUT_OF_RANGE_ARGUMENT = 5;
    public static final int GE_DIRECTORY_NOT_FOUND = 6;
    public static final int GE_FILE_NOT_FOUND = 7;
    public static final int GE_DIRECTORY_EXISTS = 8;
    public static final int GE_FILE_EXISTS = 9;
    public static final int GE_NOT_SUPPORTED = 10;
    public static final int GE_UNAUTHORIZED_ACCESS = 11;
    public static final int GE_BUFFER_TOO_SMALL = 12;
    public static final int GE_UNEXPECTED_CARD_RESPONSE = 13;
    public static final int GE_DEVICE_ERROR = 14;
    public static final int GE_RUNTIME_ERROR = 15;
    public static final int GE_NOT_CONNECTED = 16;
    public static final int GE_INVALID_STATE = 17;
    /**
     * The generic range ends at 18, and the PIN policy codes start at 0x14 (20), so 19 has no
     * code.
     */
    public static final int GE_DEVICE_NOT_FOUND = 18;
    // Errors related to PIN or policy
    public static final int GE_PIN_POLICY_1 = 0x14;  // New PIN is too short
    public static final int GE_PIN_POLICY_2 = 0x15;  // New PIN is too long
    public static final int GE_PIN_POLICY_3 = 0x16;  // New PIN has invalid character
    public static final int GE_PIN_POLICY_4 = 0x17;  // New PIN does not have mandatory character
    public static final int GE_PIN_POLICY_5 = 0x18;  // New PIN has too many repeated characters
    public static final int GE_PIN_POLICY_6 = 0x19;  // New PIN has too many repetition of same character
    public static final int GE_PIN_POLICY_7 = 0x1A;  // New PIN has adjacent repetition of same character
    public static final int GE_PIN_POLICY_8 = 0x1B;  // New PIN is already used
    public static final int GE_PIN_POLICY_9 = 0x1C;  // New PIN has a too long sequence
    public static final int GE_PIN_POLICY_10 = 0x1D; // New PIN has too many consecutive repeated char
    // User Interface (UI) related errors
    public static final int GE_UI_CANCELLED_BY_USER = 100;
    public static final int GE_UI_PIN_CONF_WRONG = 101;
    public static final int GE_UI_TIMEOUT = 102;
    // APDU Custom related errors
    public static final int GE_TRANSACTION_LOCKED = 200;
    public static final int GE_TRANSACTION_INVALID_ID = 201;
    // SDK Custom related errors
    public static final int GE_WRONG_APP_SIGNATURE = 300;
    public static final int GE_INVALID_SESSION_ID = 301;
    public static final int GE_NO_SESSION_AVAILABLE = 302;
    // License related errors
    public static final int GE_NO_LICENSE = 400;
    public static final int GE_PERMISSION_NOT_GRANTED = 401;
    /**
     * The Bluetooth codes begin the 500 range, after the two license codes.
     */
    public static final int GE_BT_ADAPTER_DISABLED = 500;
    public static final int GE_BLE_PAIRING_FAILED = 501;
    public static final int GE_BLE_ERROR = 502;
    // Unknown
    public static final int GE_UNKNOWN = 1000;

    /**
     * Returns the error message for the global GE error code.
     *
     * @param error_code Global error code defined in IDGoErrors class.
     *
     * @return This method returns a string for the global error code.
     */
    public static String getErrorMessage(int error_code) {
        // Each case label must be a distinct constant, so if a new code reuses an existing value,
        // the switch fails to compile once that code gets its own case. GE_INVALID_STATE,
        // GE_DEVICE_NOT_FOUND, GE_BLE_ERROR and GE_UNKNOWN have no case and end in the default
        // branch.
        switch(error_code) {
            case GE_OK:
                return "Operation succeeded";
            // IDGoMain.registerEventsListener throws this code when the SDK has not been
            // initialized.
            case GE_NO_SERVICE:
                return "IDGo 800 service is not present";
            case GE_BAD_ARGUMENT:
                return "Invalid function parameter";
            case GE_NULL_ARGUMENT:
                return "Invalid null value function parameter";
            case GE_INVALID_CONTAINER_INDEX:
                return "Invalid card container index value";
            case GE_OUT_OF_RANGE_ARGUMENT:
                return "Parameter value is out of a valid range";
            case GE_DIRECTORY_NOT_FOUND:
                return "Directory is not found on the card";
            case GE_FILE_NOT_FOUND:
                return "File is not found on the card";
            case GE_DIRECTORY_EXISTS:
                return "Directory already exists on the card";
            case GE_FILE_EXISTS:
                return "File already exists on the card";
            case GE_NOT_SUPPORTED:
                return "Operation is not supported";
            case GE_UNAUTHORIZED_ACCESS:
                return "Unauthorized access. Is the PIN correct?";
            case GE_BUFFER_TOO_SMALL:
                return "Buffer is too small";
            case GE_UNEXPECTED_CARD_RESPONSE:
                return "Unexpected card response is received";
            case GE_DEVICE_ERROR:
                return "Device IO operation failed";
            case GE_RUNTIME_ERROR:
                return "Unexpected runtime error occurred";
            case GE_NOT_CONNECTED:
                return "Secure element is not connected";
            // The labels use the constant names, so these cases match the values 20 to 29 even
            // though the constants are written in hexadecimal.
            case GE_PIN_POLICY_1:
                return "New PIN is too short";
            case GE_PIN_POLICY_2:
                return "New PIN is too long";
            case GE_PIN_POLICY_3:
                return "New PIN has invalid character(s)";
            case GE_PIN_POLICY_4:
                return "New PIN does not have mandatory character(s)";
            case GE_PIN_POLICY_5:
                return "New PIN has too many repeated characters";
            case GE_PIN_POLICY_6:
                return "New PIN has too many repetition of a character";
            case GE_PIN_POLICY_7:
                return "New PIN has adjacent repetition of a character";
            case GE_PIN_POLICY_8:
                return "New PIN is already used";
            case GE_PIN_POLICY_9:
                return "New PIN has a too long sequence of characters";
            case GE_PIN_POLICY_10:
                return "New PIN has too many consecutive repeated characters";
            case GE_UI_CANCELLED_BY_USER:
                return "Operation is canceled";
            case GE_UI_PIN_CONF_WRONG:
                return "PIN confirmation is wrong";
            case GE_UI_TIMEOUT:
                return "Operation time out";
            // Code 300 concerns the license signature that IDGoMain stores during initialize.
            case GE_WRONG_APP_SIGNATURE:
                return "IDGo license signature is invalid";
            case GE_INVALID_SESSION_ID:
                return "Session identifier is invalid";
            case GE_NO_SESSION_AVAILABLE:
                return "No session is available";
            case GE_TRANSACTION_LOCKED:
                return "A transaction is currently being locked";
            case GE_TRANSACTION_INVALID_ID:
                return "Transaction identifier is invalid";
            case GE_NO_LICENSE:
                return "Operation is not allowed in the current IDGo license";
            case GE_PERMISSION_NOT_GRANTED:
                return "Required permission is not granted";
            case GE_BT_ADAPTER_DISABLED:
                return "Bluetooth adapter is disabled";
            case GE_BLE_PAIRING_FAILED:
                return "Pairing with BLE reader has failed";
            // Any value without a case, including a negative one, gets the code appended:
            // getErrorMessage(17) returns "Unknown error: 17" and getErrorMessage(-5) returns
            // "Unknown error: -5".
            default:
                return "Unknown error: " + error_code;
        }

    }
}
