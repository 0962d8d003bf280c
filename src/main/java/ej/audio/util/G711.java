/*
 * Converts between 16-bit linear samples and 8-bit G.711 codes with integer arithmetic. The
 * encoders add the mu-law bias or divide by 8 for A-law, find the segment with the shared lookup,
 * and pack sign, segment and 4 quantization bits. They then invert the result with a mask. The
 * decoders undo the same packing.
 */
package ej.audio.util;

/**
 * ITU-T G.711 conversions between 16-bit linear samples and 8-bit mu-law and A-law codes.
 */
public class G711 {

	private static final int SIGN_BIT = 0x80;
	private static final int QUANT_MASK = 0x0F;
	private static final int SEG_SHIFT = 4;
	private static final int SEG_MASK = 0x70;
	private static final int ULAW_BIAS = 0x84;
	/**
	 * Upper bounds of the eight segments, for mu-law (biased sample) and A-law (sample divided by 8).
	 */
	private static final int[] ULAW_SEGMENT_ENDS = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };
	private static final int[] ALAW_SEGMENT_ENDS = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	private G711() {
	}

	/**
	 * Returns the 16-bit linear value of a mu-law code.
	 */
	public static int ulaw2linear(byte ulaw) {
		int code = ~ulaw & 0xFF;
		int magnitude = (((code & QUANT_MASK) << 3) + ULAW_BIAS) << ((code & SEG_MASK) >> SEG_SHIFT);
		// Example: 0x00 gives code 0xFF and magnitude (120 + 132) << 7 = 32256; with the sign bit
		// set, 132 - 32256 = -32124. 0xFF gives 0.
		return (code & SIGN_BIT) != 0 ? ULAW_BIAS - magnitude : magnitude - ULAW_BIAS;
	}

	/**
	 * Returns the 16-bit linear value of an A-law code.
	 */
	public static int alaw2linear(byte alaw) {
		int code = (alaw ^ 0x55) & 0xFF;
		int magnitude = (code & QUANT_MASK) << 4;
		int segment = (code & SEG_MASK) >> SEG_SHIFT;
		if (segment == 0) {
			magnitude += 8;
		} else {
			magnitude = (magnitude + 0x108) << (segment - 1);
		}
		// Unlike mu-law, a set sign bit here means a positive value: 0xD5 becomes code 0x80 and
		// decodes to 8.
		return (code & SIGN_BIT) != 0 ? magnitude : -magnitude;
	}

	/**
	 * Returns the mu-law code of a 16-bit linear sample.
	 */
	public static byte linear2ulaw(int sample) {
		int mask;
		int value;
		if (sample < 0) {
			value = ULAW_BIAS - sample;
			mask = 0x7F;
		} else {
			value = sample + ULAW_BIAS;
			mask = 0xFF;
		}
		int segment = segment(value, ULAW_SEGMENT_ENDS);
		if (segment >= 8) {
			// A value past the last segment end saturates to the largest-magnitude code of its
			// sign.
			return (byte) (0x7F ^ mask);
		}
		// Example: 1000 biases to 1132, which is segment 3; the quantization bits are (1132 >> 6)
		// & 15 = 1, the code is 0x31, and inversion gives 0xCE.
		return (byte) (((segment << SEG_SHIFT) | ((value >> (segment + 3)) & QUANT_MASK)) ^ mask);
	}

	/**
	 * Returns the A-law code of a 16-bit linear sample.
	 */
	public static byte linear2alaw(int sample) {
		int mask;
		int value = sample >> 3;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			value = -value - 1;
		}
		int segment = segment(value, ALAW_SEGMENT_ENDS);
		if (segment >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int shift = segment < 2 ? 1 : segment;
		// Example: 1000 >> 3 = 125, which is segment 2; (125 >> 2) & 15 = 15, the code is 0x2F,
		// and xor 0xD5 gives 0xFA.
		return (byte) (((segment << SEG_SHIFT) | ((value >> shift) & QUANT_MASK)) ^ mask);
	}

	/**
	 * Returns 0 to 8, where 8 means the value is above the last end.
	 */
	private static int segment(int value, int[] segmentEnds) {
		int segment = 0;
		while (segment < segmentEnds.length && value > segmentEnds[segment]) {
			segment++;
		}
		return segment;
	}
}
