/*
 * Maps status words through BaseCardModule.checkStatusWord to the module's CardException2 error
 * codes and error numbers, and checks StatusWord.fromCode lookups.
 */
package com.welrotec.card.core.cardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrotec.card.core.StatusWord;

import org.junit.Test;

public class BaseCardModuleTest {

    /**
     * Returns null when the word passes and the thrown error code otherwise. The short cast keeps
     * words such as 0xFFF2 as their 16-bit pattern.
     */
    private static CardException2.ErrorCode errorOf(int sw) {
        try {
            BaseCardModule.checkStatusWord((short) sw);
            return null;
        } catch (CardException2 e) {
            return e.errorCode;
        }
    }

    @Test
    public void statusWordsMapToModuleErrors() {
        assertNull(errorOf(0x9000));
        assertEquals(CardException2.ErrorCode.UnauthorizedAccess, errorOf(0x6982));
        // 63C2 maps to the same error as 6982.
        assertEquals(CardException2.ErrorCode.UnauthorizedAccess, errorOf(0x63C2));
        assertEquals(CardException2.ErrorCode.BadArgument, errorOf(0x6A86));
        assertEquals(CardException2.ErrorCode.InvalidContainerIndex, errorOf(0x6A82));
        assertEquals(CardException2.ErrorCode.PinPolicy3, errorOf(0xFFF2));
        assertEquals(CardException2.ErrorCode.CanceledByUser, errorOf(0xFFEF));
        assertEquals(CardException2.ErrorCode.Timeout, errorOf(0xFFF0));
        // A word with no mapping falls back to Unknown.
        assertEquals(CardException2.ErrorCode.Unknown, errorOf(0x6A84));
        // PinPolicy3 carries the error number 22.
        assertEquals(22, CardException2.errorNumberOf(new CardException2(errorOf(0xFFF2))));
        // The core CardException2, built from the raw word 6A82, reports CardError's code instead
        // of the module mapping.
        assertEquals(CardException2.ErrorCode.CardError.code,
                CardException2.errorNumberOf(new com.welrotec.card.core.CardException2((short) 0x6A82)));

        assertEquals(StatusWord.SW_NOT_SATISFIED_SECURITY, StatusWord.fromCode((short) 0x6982));
        assertEquals(StatusWord.SW_NOT_FOUND_DATA_OBJECT, StatusWord.fromCode((short) 0x6A82));
        // A code without a constant gives SW_UNKNOWN.
        assertEquals(StatusWord.SW_UNKNOWN, StatusWord.fromCode((short) 0x6F00));
    }
}
