/*
 * Holds the user-facing texts as public static Strings with no logic. The fields are not final, so
 * assigning one replaces the text for every later reader in the process.
 */
package com.welrotec.idgo800.internal.common;

public final class Messages {
    /**
     * The limits named in these texts, such as 36 keys, 16 characters, a seed of 0 to 9999 or a
     * button space of 1 to 8, exist here only as wording; nothing in this class enforces them.
     */
    public static String dialogWidthRatioError = "Dialog width to screen ratio must be greater than 0";
    public static String dialogHeightRatioError = "Dialog height to Screen ratio must be greater than 0";
    public static String okButtonLabel = "OK";
    public static String libraryName = "ExampleSecureKeypadLibrary";
    public static String enterKeysPrompt= "Please enter the keys.";
    public static String tooManyCharactersError = "There are more character keys than keypad buttons. Please make sure to configure enough keypad buttons to associate with all the characters.";
    public static String maxLessThanMinError = "Maximum input value should be greater than or equal to minimum input value.";
    public static String noCharactersError = "No characters to display.";
    public static String columnsCannotBeZeroError= "Columns cannot be zero.";
    /**
     * Row and column rules each appear in more than one text: rowsCannotBeZeroError matches
     * rowCountError, and columnsMinError matches columnCountError apart from wording, so a change
     * to one text may call for the same change to its twin.
     */
    public static String rowsCannotBeZeroError= "Rows cannot be zero.";
    public static String columnsMinError = "Number of columns. should be greater than 1.";
    public static String keysLimitError = "Keys cannot be more than 36.";
    public static String buttonSpacingError = "Button spacing should be less than 10.";
    public static String maxInputLengthError = "Maximum input length is more than 16.";
    public static String maxInputValueMinError = "Maximum input value should be greater than or equal to 1.";
    public static String buttonSizeError = "Button size is less than standard size.";
    public static String keypadInterruptedError = "Keypad interrupted.";
    public static String keyboardDisplayError = "Keyboard cannot be displayed." ;
    public static String seedValueError = "Seed value cannot be less than zero or greater than 9999." ;
    public static String buttonSpaceRangeError = "Button space value can't be less than one or greater than eight.";
    public static String labelTextNullError = "Label text cannot be null.";
    public static String rowCountError = "Number of rows can't be zero.";
    public static String columnCountError = "Number of columns should be greater than 1.";
    /**
     * Unlike maxInputLengthError, which names only an upper bound, this text states a closed range
     * of 0 to 16 for the minimum length.
     */
    public static String minInputLengthError = "Minimum input length can't be less than zero or greater than sixteen.";
    public static String labelFontSizeError = "Label font size can't be zero  or less.";
    public static String textFontSizeError = "Text font size can't be zero  or less.";
    public static String keypadWidthError = "Keypad width can't be less than or equal to zero.";
    public static String keypadHeightError = "Keypad height can't be less than or equal to zero.";
    public static String invalidColorError = "Invalid color integer value.";
}
