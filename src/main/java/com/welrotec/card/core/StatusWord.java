package com.welrotec.card.core;

/**
 * Enumerates the status words used by Cards.
 *
 */
public enum StatusWord {

    /**
     * The instruction was executed and completed successfully.
     */
    SW_NO_ERROR             ((short)0x9000, "Command processed without error."),

    /**
     * The class is not supported.
     */
    SW_NOT_SUPPORTED_CLA    ((short)0x6E00, "Class not supported"),

    /**
     * Instruction code not supported or invalid.
     */
    SW_NOT_SUPPORTED_INS    ((short)0x6D00, "Instruction not supported"),

    /**
     * The function is not supported.
     */
    SW_NOT_SUPPORTED_FUNCTION     ((short)0x6A81, "Function not supported."),

    /**
     * Coded incorrect length.
     */
    SW_INCORRECT_LENGTH     ((short)0x6700, "Incorrect length"),

    /**
     * Coded incorrect reference control parameters.
     */
    SW_INCORRECT_P1P2    ((short)0x6A86, "Incorrect P1, P2"),

    /**
     * The provided data has an incorrect format.
     */
    SW_INCORRECT_DATA       ((short)0x6A80, "Incorrect data"),

    /**
     * The requested reference data is not found.
     */
    SW_NOT_FOUND_REFERENCE_DATA    ((short)0x6A88, "Reference data not found"),

    /**
     * The requested data object is not found.
     */
    SW_NOT_FOUND_DATA_OBJECT     ((short)0x6A82, "Oject not found"),

    /**
     * Not enough memory space in the file.
     */
    SW_INSUFFICIENT_MEMORY  ((short)0x6A84, "Insufficient memory"),

    /**
     * The command is not allowed.
     */
    SW_COMMAND_NOT_ALLOW      ((short)0x6986, "Command not allowed"),

    /**
     * The requested operation failed because its present state
     * doesn't satisfy the required conditions of use (it may be done
     * an authentication).
     */
    SW_NOT_SATISFIED_CONDITIONS      ((short)0x6985, "Conditions of use not satisfied"),

    /**
     * The requested operation failed because the security state is
     * not satisfied (it is necessary generally to perform an
     * Authentication primitive to satisfy the access contained in
     * the markers associated to the command to be executed to test
     * an authentication).
     */
    SW_NOT_SATISFIED_SECURITY ((short)0x6982, "Security not satisfied"),

    /**
     * The received message is not valid.
     */
    SW_WRONG_MESSAGE        ((short)0x6984, "Wrong message (the message value must be less than the modulus value)"),
    
    /**
     * The PIN is blocked.
     */
    SW_PIN_BLOCK        	((short)0x6983, "PIN blocked"),

    /**
     * Use counter reached 0.
     */
    SW_PIN_BLOCKED        	((short)0x6283, "Usage counter reached zero so key or PIN can no longer be used."),

    /**
    * Command chaining is not available.
    */
   SW_CHAINING_NOT_AVAILABLE ((short)0x6884, "The chaining mechanism is not available for the command"),

   /**
   * Command chaining sequence is inconsistent.
   */
  SW_CHAINING_ERROR ((short)0x6883,"Command chaining error. A chaining sequence has been started," +
		  " and the command generating this error is inconsistent with the earlier commands in the" +
	      " chain (that is, inconsistent INS, P1 or P2)."),

    /**
     * The instruction cannot execute correctly, due a failed
     * authentication, execution error or due the raised exception of
     * internal error.
     */
    SW_EXECUTION_ERROR 		  ((short)0x6400, "Execution error, such as corrupt data, EEPROM checksum verification error"),

    /**
     * Reached only by the exact value 0x6300; codes such as 0x63C2 fall through to SW_UNKNOWN.
     */
    SW_AUTHENTICATION_BLOCKED ((short)0x6300, "Authentication process blocked—too many failed attempts"),

    /**
     * Status byte unknown.
     */
    SW_UNKNOWN              ((short)0x0, "Unknown status byte");

    /**
     * Values associated to the StatusWord enum.
     *
     */
    public short code;
    /**
     * Both fields are public and not final, so any caller can change the shared constant for the
     * whole process.
     */
    public String description;

    /**
     * Constructor for StatusWord enum.
     *
     * @param code
     * @param description
     */
    private StatusWord(final short code, final String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Retrieves a valid instance of {@link StatusWord} enum, based on a status word value.
     *
     * @param code Card response code to be translated to {@link StatusWord} enum instance.
     * @return the calculated {@link StatusWord} result for this {@code code} parameter.
     */
    public static final StatusWord fromCode(final short code) {
        // Cases must be kept in step with the constants above by hand; a status added to the enum
        // but not here maps to SW_UNKNOWN.
        switch (code) {
            // The casts are needed because literals from 0x8000 up overflow short; 0x9000 becomes
            // a negative value that still matches the cast code.
            case (short)0x9000:
                return SW_NO_ERROR;
            case (short)0x6700:
                return SW_INCORRECT_LENGTH;
            case (short)0x6A86:
                return SW_INCORRECT_P1P2;
            case (short)0x6E00:
                return SW_NOT_SUPPORTED_CLA;
            case (short)0x6D00:
                return SW_NOT_SUPPORTED_INS;
            case (short)0x6A81:
            	return SW_NOT_SUPPORTED_FUNCTION;
            case (short)0x6A80:
                return SW_INCORRECT_DATA;
            case (short)0x6A88:
                return SW_NOT_FOUND_REFERENCE_DATA;
            case (short)0x6A82:
                return SW_NOT_FOUND_DATA_OBJECT;
            case (short)0x6A84:
                return SW_INSUFFICIENT_MEMORY;
            case (short)0x6984:
                return SW_WRONG_MESSAGE;
            case (short)0x6985:
                return SW_NOT_SATISFIED_CONDITIONS;
            case (short)0x6983:
                return SW_PIN_BLOCK;
            case (short)0x6986:
                return SW_COMMAND_NOT_ALLOW;
            case (short)0x6982:
                return SW_NOT_SATISFIED_SECURITY;
            case (short)0x6283:
            	return SW_PIN_BLOCKED;
            case (short)0x6884:
            	return SW_CHAINING_NOT_AVAILABLE;
            case (short)0x6883:
            	return SW_CHAINING_ERROR;
            case (short)0x6400:
            	return SW_EXECUTION_ERROR;
            case (short)0x6300:
            	return SW_AUTHENTICATION_BLOCKED;
            // Any unlisted code, including 0, returns SW_UNKNOWN, so callers cannot tell an
            // unlisted code from a real 0.
            default:
                return SW_UNKNOWN;
        } // switch
    } // fromCode

} // StatusWord
// EOF
