/*
 * Turns a stream of 16-bit little-endian PCM into G.711 bytes, halving the byte count. Each read
 * asks the source for twice the requested length into a reused scratch array. It rebuilds each
 * sample and encodes it with G711 as mu-law or A-law.
 */
package ej.audio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit signed little-endian samples and gives one G711 byte for each.
 */
public class G711InputStream extends InputStream {

	private final InputStream in;
	/**
	 * 0: mu-law, 1: A-law.
	 */
	private final int algorithm;
	/**
	 * Grows to twice the largest requested length and is then reused.
	 */
	private byte[] samples = new byte[0];

	/**
	 * @param in
	 *            the stream of 16-bit signed little-endian samples.
	 * @param algorithm
	 *            the G711 algorithm (0: mu-law, 1: A-law).
	 */
	public G711InputStream(InputStream in, int algorithm) {
		this.in = in;
		this.algorithm = algorithm;
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads are not supported; callers must use the array form.
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] array, int offset, int length) throws IOException {
		if (this.samples.length < length * 2) {
			this.samples = new byte[length * 2];
		}
		int bytesRead = this.in.read(this.samples, 0, length * 2);
		// Passes -1 at the end of the source, and 0 for a zero-length read, straight through.
		if (bytesRead <= 0) {
			return bytesRead;
		}
		int count = bytesRead / 2;
		for (int i = 0; i < count; i++) {
			// Bytes 0xE8, 0x03 give 1000. The high byte is sign-extended, so 0x18, 0xFC give
			// -1000.
			int sample = (short) ((this.samples[2 * i] & 0xFF) | (this.samples[2 * i + 1] << 8));
			switch (this.algorithm) {
			case 0:
				array[offset + i] = G711.linear2ulaw(sample);
				break;
			case 1:
				array[offset + i] = G711.linear2alaw(sample);
				break;
			default:
				throw new IllegalArgumentException("Unknown algorithm " + this.algorithm);
			}
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}
}
