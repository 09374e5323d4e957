/*
 * Checks that Settings2's setters reject out-of-range values and that setCharacters drops repeats.
 */
package com.welrotec.idgo800.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class Settings2Test {

	@Test
	public void settersRefuseValuesOutOfBounds() throws Exception {
		// Settings2 is a singleton, so the values set here stay in place for any later test.
		Settings2 s = Settings2.getInstance();
		assertThrows(IllegalArgumentException.class, () -> s.setRows(0));
		assertThrows(IllegalArgumentException.class, () -> s.setKeypadWidth(0));
		assertThrows(IllegalArgumentException.class, () -> s.setKeypadHeight(-1));
		assertThrows(IllegalArgumentException.class, () -> s.setTitle(null));
		assertThrows(Exception.class, () -> s.setDuration(10000));
		// 10000 is refused but 9999 is accepted, so 9999 is the largest duration allowed.
		s.setDuration(9999);
		assertThrows(IllegalArgumentException.class, () -> s.setCharacters(new ArrayList<>()));
		assertThrows(IllegalArgumentException.class, () -> s.setCharacters(new ArrayList<>(Collections.nCopies(37, 'A'))));
		s.setCharacters(new ArrayList<>(Arrays.asList('1', '2', '1')));
		// Duplicates are dropped, and first occurrences keep their order.
		assertEquals(Arrays.asList('1', '2'), s.characters);
		assertThrows(IllegalArgumentException.class, () -> s.setMinDigits(-1));
		s.maxDigits = 17;
		// With maxDigits written directly as 17, even a minimum of 1 is refused, so setMinDigits
		// also checks the current maxDigits.
		assertThrows(IllegalArgumentException.class, () -> s.setMinDigits(1));
	}
}
