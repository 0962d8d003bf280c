/*
 * Decodes a stream of Base64 text that may hold several separately padded texts back to back. Each
 * read fills a 512-byte text buffer after any partial group left over. decodeWholeGroups then
 * decodes every whole 4-character group, starting a new decoding after each group that ends in =.
 * read hands out the decoded bytes until they run out, then refills.
 */
package ej.audio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes Base64 text made of several Base64 texts one after another, each with its own <code>=</code> padding.
 */
public class ConcatenatedBase64InputStream extends InputStream {

	private static final int TEXT_CHUNK_SIZE = 512;

	private final InputStream in;
	/**
	 * Text read from the source; characters that do not fill a 4-character group stay at the start.
	 */
	private final byte[] text = new byte[TEXT_CHUNK_SIZE];
	private int textSize;
	private byte[] decoded = new byte[0];
	private int decodedIndex;

	/**
	 * @param in
	 *            the stream of Base64 text.
	 */
	public ConcatenatedBase64InputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads are not supported; callers must use the array form.
		throw new UnsupportedOperationException();
	}

	/**
	 * Blocks until at least one decoded byte can be given; returns -1 at the end of the source.
	 */
	@Override
	public int read(byte[] array, int offset, int length) throws IOException {
		while (this.decodedIndex == this.decoded.length) {
			int bytesRead = this.in.read(this.text, this.textSize, this.text.length - this.textSize);
			if (bytesRead == -1) {
				// Fewer than 4 characters still held when the source ends are not decoded.
				return -1;
			}
			this.textSize += bytesRead;
			decodeWholeGroups();
		}
		int count = Math.min(length, this.decoded.length - this.decodedIndex);
		System.arraycopy(this.decoded, this.decodedIndex, array, offset, count);
		this.decodedIndex += count;
		return count;
	}

	/**
	 * Decodes the whole 4-character groups of the text, one Base64 text at a time: a group that holds padding ends
	 * one.
	 */
	private void decodeWholeGroups() throws IOException {
		// Example: "QUI=QUJD" is decoded as "QUI=" then "QUJD", giving AB then ABC, so no piece
		// handed to the decoder has text after its padding.
		int wholeSize = this.textSize - this.textSize % 4;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int start = 0;
		for (int end = 4; end <= wholeSize; end += 4) {
			// Both one and two padding characters put = in a group's last place, so checking that
			// one character finds every padded group.
			if (end == wholeSize || this.text[end - 1] == '=') {
				try {
					output.writeBytes(Base64.getDecoder().decode(Arrays.copyOfRange(this.text, start, end)));
				} catch (IllegalArgumentException e) {
					throw new IOException("Invalid Base64 text", e);
				}
				start = end;
			}
		}
		// At most 3 characters move to the front, so the buffer always has room for the next read.
		System.arraycopy(this.text, wholeSize, this.text, 0, this.textSize - wholeSize);
		this.textSize -= wholeSize;
		// This can be empty, for example when fewer than 4 characters have arrived; read then
		// reads again.
		this.decoded = output.toByteArray();
		this.decodedIndex = 0;
	}
}
