/*
 * Writes audio into the capture file that the source reads, records it back through the source
 * natives the way the simulator would, and compares the two. The record helper opens with a
 * 1200-byte buffer and reads pieces of at most maxSize bytes with a 100 ms timeout. It stops after
 * 100 reads or once it has enough bytes, then closes the source.
 */
package ej.audio;

import static ej.audio.AudioTestSupport.CAPTURE_FILE;
import static ej.audio.AudioTestSupport.HEAP_SIZE;
import static ej.audio.AudioTestSupport.bytes;
import static ej.audio.AudioTestSupport.encoding;
import static ej.audio.AudioTestSupport.littleEndian;
import static ej.audio.AudioTestSupport.randomBytes;
import static ej.audio.AudioTestSupport.repeat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import ej.sni.NativeIOException;

class AudioSourceNativesTest {

	private static final int[] PCM_MONO = { 8000, 1, 16, 0, 1 };
	/**
	 * Whole frames of 16-bit mono and stereo and of 24-bit stereo.
	 */
	private static final int BUFFER_SIZE = 1200;

	@Test
	void recordsPcmInOrderOverSeveralReads() throws IOException {
		// 4000 bytes in 40-byte reads take exactly 100 reads, the helper's limit.
		byte[] captured = capture(randomBytes(4000));
		long start = System.nanoTime();
		assertArrayEquals(captured, record("PCM", PCM_MONO, 40, captured.length));
		// A read that got data returns at once: a 5 ms sleep after each of the 100 reads would take 500 ms.
		long elapsedMs = (System.nanoTime() - start) / 1000000;
		assertTrue(elapsedMs < 250, elapsedMs + " ms");
	}

	@Test
	void recordsG711() throws IOException {
		// ITU-T G.711: mu-law of 0 is 0xFF and of 1000 is 0xCE; A-law of 0 is 0xD5 and of 1000 is 0xFA.
		capture(littleEndian(repeat(1000, (short) 0, (short) 1000)));
		// 1000 G.711 bytes encode the first 1000 samples, alternating 0 and 1000, read 300 bytes
		// at a time.
		assertArrayEquals(bytes(500, 0xFF, 0xCE), record("G711", new int[] { 1, 0 }, 300, 1000));
		assertArrayEquals(bytes(500, 0xD5, 0xFA), record("G711", new int[] { 1, 1 }, 300, 1000));
	}

	@Test
	void recordsBase64Text() throws IOException {
		byte[] captured = capture(randomBytes(3000));
		// 3200 characters decode to 3200 / 4 * 3 = 2400 bytes, so only the first 2400 captured
		// bytes are compared.
		assertArrayEquals(Arrays.copyOf(captured, 2400),
				Base64.getDecoder().decode(record("Base64(PCM)", PCM_MONO, 300, 3200)));

		capture(littleEndian(repeat(1000, (short) 0, (short) 1000)));
		// 800 characters decode to 600 G.711 bytes.
		assertArrayEquals(bytes(300, 0xFF, 0xCE),
				Base64.getDecoder().decode(record("Base64(G711)", new int[] { 1, 0 }, 300, 800)));
	}

	@Test
	void records24BitStereoInReadsOfAnyWholeFrames() throws IOException {
		byte[] captured = capture(randomBytes(3000));
		// Frames are 6 bytes, so each 600-byte read is 100 frames and 3000 bytes take five reads.
		assertArrayEquals(captured, record("PCM", new int[] { 8000, 2, 24, 0, 1 }, 600, captured.length));
	}

	@Test
	void openRejectsWhatItChecks() throws IOException {
		int handle = AudioSourceNatives.open(encoding("PCM"), PCM_MONO, HEAP_SIZE);
		// A second open while one source is open fails with -1.
		assertOpenFails(-1, "PCM", PCM_MONO, BUFFER_SIZE);
		AudioSourceNatives.close(handle);
		// Four parameters instead of five, and G711 given PCM's five, are both rejected as
		// unsupported formats.
		assertOpenFails(AudioExceptionConstants.UNSUPPORTED_FORMAT, "PCM", new int[] { 8000, 1, 16, 0 }, BUFFER_SIZE);
		assertOpenFails(AudioExceptionConstants.UNSUPPORTED_FORMAT, "G711", PCM_MONO, BUFFER_SIZE);
		assertOpenFails(AudioExceptionConstants.UNSUPPORTED_FORMAT, "MP3", PCM_MONO, BUFFER_SIZE);
		// 1202 bytes is not a whole number of 4-byte 16-bit stereo frames.
		assertOpenFails(AudioExceptionConstants.UNSPECIFIED_OPEN_ERROR, "PCM", new int[] { 8000, 2, 16, 0, 1 },
				BUFFER_SIZE + 2);
		assertOpenFails(AudioExceptionConstants.OUT_OF_MEMORY, "PCM", PCM_MONO, HEAP_SIZE + 2);
		// After the failures, the whole heap can be opened again.
		AudioSourceNatives.close(AudioSourceNatives.open(encoding("PCM"), PCM_MONO, HEAP_SIZE));
	}

	@Test
	void tracesOverrunWhenTheLineBufferIsFull() throws IOException {
		// One buffer's worth is captured but only 100 bytes are read, so the source is left
		// holding more than it hands out.
		capture(randomBytes(BUFFER_SIZE));
		record("PCM", PCM_MONO, 100, 100);
		assertTrue(AudioTestSupport.tracedEvents().contains(AudioTracing.SOURCE_OVERRUN_EVENT));
	}

	private static byte[] capture(byte[] audio) throws IOException {
		// Creates the capture file's folder first, in case it does not exist yet.
		Files.createDirectories(CAPTURE_FILE.getParent());
		Files.write(CAPTURE_FILE, audio);
		return audio;
	}

	/**
	 * Records as the simulator would, reading at most maxSize bytes at a time.
	 */
	private static byte[] record(String encoding, int[] parameters, int maxSize, int size) throws IOException {
		int handle = AudioSourceNatives.open(encoding(encoding), parameters, BUFFER_SIZE);
		ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		byte[] buffer = new byte[maxSize];
		for (int reads = 0; recorded.size() < size && reads < 100; reads++) {
			// Asks for at most what is still missing; a read may return fewer bytes.
			int read = AudioSourceNatives.readBuffer(handle, buffer, 0, Math.min(maxSize, size - recorded.size()), 100);
			recorded.write(buffer, 0, read);
		}
		AudioSourceNatives.close(handle);
		return recorded.toByteArray();
	}

	private static void assertOpenFails(int errorCode, String encoding, int[] parameters, int bufferSize) {
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> AudioSourceNatives.open(encoding(encoding), parameters, bufferSize));
		assertEquals(errorCode, e.getErrorCode());
	}
}
