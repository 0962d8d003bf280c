/*
 * Round-trips each of the 256 mu-law and A-law codes through G711's decoder and encoder, and
 * checks that the 16-bit extremes clip to the outermost mu-law codes.
 */
package ej.audio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class G711Test {

	@Test
	void encodingTheValueOfEachCodeGivesTheCodeBack() {
		for (int code = 0; code < 256; code++) {
			// Codes 128 to 255 become the negative bytes -128 to -1, so every byte value is
			// covered.
			byte g711 = (byte) code;
			// mu-law 0x7F is the negative zero, which encodes as the positive one.
			assertEquals(code == 0x7F ? (byte) 0xFF : g711, G711.linear2ulaw(G711.ulaw2linear(g711)), "mu-law " + code);
			assertEquals(g711, G711.linear2alaw(G711.alaw2linear(g711)), "A-law " + code);
		}
		// Beyond the largest mu-law value: clipped to it.
		assertEquals((byte) 0x80, G711.linear2ulaw(Short.MAX_VALUE));
		// Short.MIN_VALUE is beyond the most negative mu-law value, which has code 0x00.
		assertEquals((byte) 0x00, G711.linear2ulaw(Short.MIN_VALUE));
	}
}
