/*
 * Wraps a byte stream and yields its Base64 encoding without line breaks, one chunk at a time, so
 * the output is one unbroken text whose only padding comes at the source's end. Each refill reads
 * up to 768 source bytes behind any leftover bytes. It encodes only the whole 3-byte groups and
 * keeps the 0 to 2 remaining bytes at the front for the next refill. Reads then copy from the
 * encoded chunk until it is used up.
 */
package android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Gives the Base64 text of what it reads from its source, as one continuous text padded only at the source's end.
 * <p>
 * Only encoding without line wrapping, the mode that the audio source uses, is implemented.
 */
public class Base64InputStream extends InputStream {

	/**
	 * Size of each read from the source. The target line stream accepts any read of at least 512 bytes.
	 */
	private static final int SOURCE_CHUNK_SIZE = 768;

	private final InputStream in;

	/**
	 * Bytes read from the source; those that do not fill a 3-byte group stay at the start for the next read.
	 */
	private final byte[] source = new byte[SOURCE_CHUNK_SIZE + 2];
	private int sourceSize;
	private byte[] encoded = new byte[0];
	private int encodedIndex;
	private boolean endOfSource;

	/**
	 * @param in
	 *            the stream to encode.
	 * @param flags
	 *            the Base64 flags; the text is never wrapped.
	 * @param encode
	 *            <code>true</code> to encode.
	 */
	public Base64InputStream(InputStream in, int flags, boolean encode) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads are not supported; callers must use the array form.
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] array, int offset, int length) throws IOException {
		while (this.encodedIndex == this.encoded.length) {
			if (this.endOfSource) {
				return -1;
			}
			// The leftover sits at index sourceSize (0 to 2), so the array's two spare bytes keep
			// this read inside it.
			int bytesRead = this.in.read(this.source, this.sourceSize, SOURCE_CHUNK_SIZE);
			int wholeSize;
			// At the end, the 0 to 2 leftover bytes are encoded with padding. If none are left,
			// the encoded chunk is empty and the loop returns -1 on its next turn.
			if (bytesRead == -1) {
				this.endOfSource = true;
				wholeSize = this.sourceSize;
			} else {
				this.sourceSize += bytesRead;
				// Example: 1 leftover byte plus 1000 read makes 1001; 999 of them are encoded to
				// 1332 characters and 2 are carried over.
				wholeSize = this.sourceSize - this.sourceSize % 3;
			}
			this.encoded = Base64.getEncoder().encode(Arrays.copyOf(this.source, wholeSize));
			this.encodedIndex = 0;
			System.arraycopy(this.source, wholeSize, this.source, 0, this.sourceSize - wholeSize);
			this.sourceSize -= wholeSize;
		}
		int count = Math.min(length, this.encoded.length - this.encodedIndex);
		System.arraycopy(this.encoded, this.encodedIndex, array, offset, count);
		this.encodedIndex += count;
		return count;
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}
}
