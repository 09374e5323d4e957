/*
 * Checks that StatusWord.fromCode returns the shared constants for known codes and keeps the value
 * of an unlisted code.
 */
package com.welrotec.idgo800.internal.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StatusWordTest {

	@Test
	public void fromCodeKeepsTheCardsCode() {
		// assertSame requires the lookup to hand back the constant itself, not an equal copy.
		assertSame(StatusWord.SW_NO_ERROR, StatusWord.fromCode((short) 0x9000));
		assertSame(StatusWord.SW_SECURITY_STATUS_NOT_SATISFIED, StatusWord.fromCode((short) 0x6982));
		// wrong PIN with two tries left: OtpAPI returns these bytes and maps them to error 11
		assertEquals((short) 0x63C2, StatusWord.fromCode((short) 0x63C2).code);
	}
}
