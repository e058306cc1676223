/*
 * Checks CssColor.parseColor on case-insensitive names and on three- and six-digit hex, which get
 * full alpha. It must throw IllegalArgumentException for null, unknown names, wrong length and
 * non-hex digits.
 */
package com.renvetro.everio_sync_v2.platform.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CssColorTest {

	@Test
	public void parsesNamesAndHexAndRejectsTheRest() {
		assertEquals(0xffff0000, CssColor.parseColor("Red"));
		assertEquals(0xff000000, CssColor.parseColor("black"));
		// Each short hex digit is doubled: 0, f, 0 become 00, ff, 00, giving 0xff00ff00.
		assertEquals(0xff00ff00, CssColor.parseColor("#0f0"));
		assertEquals(0xff123456, CssColor.parseColor("#123456"));
		for (String bad : new String[] {null, "nosuchcolor", "#12", "#ggg"}) {
			try {
				CssColor.parseColor(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
