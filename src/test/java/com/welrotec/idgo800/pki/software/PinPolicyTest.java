/*
 * Checks the result codes of PinPolicy.CheckPinPolicy. Each step switches on one rule of a default
 * policy and resets it before the next, so every code comes from a single rule.
 */
package com.welrotec.idgo800.pki.software;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinPolicyTest {

	private static int check(PinPolicy p, String pin) {
		return p.CheckPinPolicy(pin.getBytes(), true);
	}

	@Test
	public void defaultPolicyTakesTheDefaultPinAndChecksTheLength() {
		// Under the default policy four characters pass, three give 1, seventeen give 2, and
		// letters and symbols are accepted.
		PinPolicy p = new PinPolicy((byte) 1, true);
		assertEquals(0, check(p, "0000"));
		assertEquals(1, check(p, "000"));
		assertEquals(2, check(p, "00000000000000000"));
		assertEquals(0, check(p, "aB3$"));
	}

	@Test
	public void eachRuleGivesItsNumber() {
		PinPolicy p = new PinPolicy((byte) 1, true);
		p._charSet = 1;
		assertEquals(3, check(p, "12a4"));
		p._charSet = 0x1F;
		p._complexity1 = 2;
		// With _complexity1 at 2, a PIN made only of digits gives 4, while adding a letter makes
		// it pass.
		assertEquals(4, check(p, "1357"));
		assertEquals(0, check(p, "135a"));
		p._complexity1 = 0;
		p._complexity2 = 4;
		assertEquals(5, check(p, "1351"));
		p._complexity2 = 0;
		p._isAdjacentAllowed = false;
		assertEquals(6, check(p, "1137"));
		p._isAdjacentAllowed = true;
		p._maxAdjacent = 2;
		// Three equal characters in a row exceed a _maxAdjacent of 2.
		assertEquals(6, check(p, "1117"));
		p._maxAdjacent = 0;
		p._maxSequence = 3;
		// A rising run of three digits fits a _maxSequence of 3; four falling digits give 7, so
		// falling runs count too.
		assertEquals(0, check(p, "1239"));
		assertEquals(7, check(p, "9876"));
		p._maxSequence = 0;
		p._charSet = 3;
		p._oneOfEachCharSet = true;
		// With _oneOfEachCharSet on, a PIN of digits only gives 9, and adding an uppercase letter
		// passes.
		assertEquals(9, check(p, "1357"));
		assertEquals(0, check(p, "13A7"));
		p._oneOfEachCharSet = false;
		p._mandatoryCharSet = 2;
		assertEquals(10, check(p, "1357"));
	}
}
