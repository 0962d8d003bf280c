/*
 * Drives the sink natives the way the simulator would and compares what reaches the output with
 * what was written. Most tests go through play, which opens a sink with a 4096-byte buffer, writes
 * each array whole and returns what flushAndClose collected. Writing, flushing and sample
 * conversion come from AudioTestSupport. Every sink's TCP copy goes to a port with no listener,
 * except in the one test that checks that copy.
 */
package ej.audio;

import static ej.audio.AudioTestSupport.HEAP_SIZE;
import static ej.audio.AudioTestSupport.TIMEOUT_MS;
import static ej.audio.AudioTestSupport.bytes;
import static ej.audio.AudioTestSupport.encoding;
import static ej.audio.AudioTestSupport.flushAndClose;
import static ej.audio.AudioTestSupport.littleEndian;
import static ej.audio.AudioTestSupport.randomBytes;
import static ej.audio.AudioTestSupport.repeat;
import static ej.audio.AudioTestSupport.samples;
import static ej.audio.AudioTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import ej.audio.sink.MockAudioSink;
import ej.audio.sink.MockAudioSinkFactory;
import ej.sni.NativeIOException;

class AudioSinkNativesTest {

	private static final String TCP_PORT_PROPERTY = "com.microej.pack.audio.mock.tcp.port";
	private static final int[] PCM_MONO = { 8000, 1, 16, 0, 1 };
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Port of a server socket that was opened and then closed, so nothing listens on it; it is
	 * restored after the TCP test.
	 */
	private static String noListenerPort;

	@BeforeAll
	static void sendToAPortWithNoListener() throws IOException {
		// Port 0 lets the system pick a free port.
		try (ServerSocket socket = new ServerSocket(0)) {
			noListenerPort = String.valueOf(socket.getLocalPort());
		}
		System.setProperty(TCP_PORT_PROPERTY, noListenerPort);
	}

	@Test
	void playsPcm16InSeveralBuffers() throws IOException {
		byte[] first = randomBytes(2000);
		byte[] second = randomBytes(4000);
		// Frame size 4 is for 16-bit stereo. The first buffer is smaller than the sink's 4096
		// bytes and the second is larger.
		byte[] played = play("PCM", new int[] { 44100, 2, 16, 0, 1 }, 4, first, second);
		assertArrayEquals(ByteBuffer.allocate(6000).put(first).put(second).array(), played);
	}

	@ParameterizedTest
	@ValueSource(ints = { 8, 24, 32 })
	void playsOtherSampleLengthsAs16Bit(int bits) throws IOException {
		short[] samples = samples(randomBytes(2000));
		// Each sample takes bits / 8 bytes. For 24 bits, one zero low byte comes before the
		// little-endian sample, so its top 16 bits are the sample itself.
		ByteBuffer input = ByteBuffer.allocate(samples.length * bits / 8).order(ByteOrder.LITTLE_ENDIAN);
		short[] expected = samples.clone();
		for (int i = 0; i < samples.length; i++) {
			if (bits == 8) {
				// Unsigned 8-bit input: its byte is the high byte of the sample, offset by 128.
				input.put((byte) ((samples[i] >> 8) + 128));
				// Example: 0x1234 is written as 0x92 and expected back as 0x1200.
				expected[i] = (short) (samples[i] & 0xFF00);
			} else {
				// The low bytes that do not fit in 16 bits are dropped.
				input.put(new byte[bits / 8 - 2]).putShort(samples[i]);
			}
		}
		// The last parameter is 0 only for the unsigned 8-bit input. Frame size 2 is used because
		// what is compared is 16-bit mono.
		int[] parameters = { 8000, 1, bits, 0, bits == 8 ? 0 : 1 };
		assertArrayEquals(expected, samples(play("PCM", parameters, 2, input.array())));
	}

	@Test
	void playsG711AsDecodedSamples() throws IOException {
		// ITU-T G.711: mu-law 0xFF is 0 and 0x00 is -32124; A-law 0xD5 is 8 and 0xAA is 32256.
		assertArrayEquals(repeat(600, (short) 0, (short) -32124),
				samples(play("G711", new int[] { 1, 0 }, 2, bytes(600, 0xFF, 0x00))));
		assertArrayEquals(repeat(600, (short) 8, (short) 32256),
				samples(play("G711", new int[] { 1, 1 }, 2, bytes(600, 0xD5, 0xAA))));
	}

	@Test
	void playsBase64TextsOneAfterAnother() throws IOException {
		// Each text has its own padding: 1001 bytes end with "=", 1000 bytes with "==".
		byte[] first = randomBytes(1001);
		// 999 is a multiple of 3, so the second text has no padding; only the first text's = group
		// marks a split.
		byte[] second = randomBytes(999);
		byte[] third = randomBytes(1000);
		byte[] played = play("Base64(PCM)", PCM_MONO, 2, base64(first), base64(second), base64(third));
		assertArrayEquals(ByteBuffer.allocate(3000).put(first).put(second).put(third).array(), played);

		byte[] ulaw = bytes(301, 0xFF, 0x00);
		// 601 % 3 = 1 and the single remaining byte both give texts ending in ==, so a split falls
		// after an odd byte count.
		byte[] g711 = play("Base64(G711)", new int[] { 1, 0 }, 2, base64(Arrays.copyOf(ulaw, 601)),
				base64(Arrays.copyOfRange(ulaw, 601, 602)));
		assertArrayEquals(repeat(301, (short) 0, (short) -32124), samples(g711));
	}

	@ParameterizedTest
	@CsvSource({ "0.5, 16, 1778", "0, 16, 1", "0.5, 8, 1775" })
	void setVolumeScalesWhatIsPlayedAfterIt(float gain, int bits, int expected) throws IOException {
		// Samples of 10000, or unsigned 8-bit ones of 9984.
		byte[] loud = bits == 8 ? bytes(8000, 167) : littleEndian(repeat(8000, (short) 10000));
		// bits / 16 gives the last parameter: 1 for 16-bit and 0 for unsigned 8-bit.
		int handle = AudioSinkNatives.open(encoding("PCM"), new int[] { 8000, 1, bits, 0, bits / 16 }, BUFFER_SIZE);
		// The line opens on the writer thread: once more than the pipe holds is written, it is open.
		write(handle, Arrays.copyOf(loud, BUFFER_SIZE));
		AudioSinkNatives.setVolume(handle, gain);
		write(handle, Arrays.copyOfRange(loud, BUFFER_SIZE, loud.length));
		assertTrue(AudioSinkNatives.waitForBufferFlushed(handle, TIMEOUT_MS));
		// The line serves every sink: give the next ones their full volume back.
		AudioSinkNatives.setVolume(handle, 1);
		short[] played = samples(flushAndClose(handle, 2));
		// 0.5 is -15 dB; 0 is the control's minimum, -80 dB.
		assertEquals(expected, played[played.length - 1], 1);
	}

	@Test
	void copiesTheAudioToTcpAs44kStereo() throws Exception {
		// Backlog 1 on the loopback address, since one connection from the sink is expected.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty(TCP_PORT_PROPERTY, String.valueOf(listener.getLocalPort()));
			CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = listener.accept(); InputStream in = socket.getInputStream()) {
					// readAllBytes returns only once the sink closes the connection, so the future
					// completes after close.
					return in.readAllBytes();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			// What reached the device is ignored here; only the TCP copy is checked.
			play("PCM", PCM_MONO, 2, littleEndian(repeat(800, (short) 1000)));
			short[] copied = samples(received.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
			// The silent sample and 800 samples at 8 kHz give about 801 * 5.5125 stereo samples.
			assertEquals(2 * 801 * 44100 / 8000, copied.length, 20);
			// The last 100 shorts, 50 stereo frames, must all still be 1000.
			assertArrayEquals(repeat(100, (short) 1000), Arrays.copyOfRange(copied, copied.length - 100, copied.length));
		} finally {
			// Restores the port with no listener for the tests that follow.
			System.setProperty(TCP_PORT_PROPERTY, noListenerPort);
		}
	}

	@Test
	void sinkImplementationPropertyChoosesTheSinkClass() throws IOException {
		try {
			System.setProperty(MockAudioSinkFactory.MOCK_AUDIO_SINK_IMPL, CustomSink.class.getName());
			int handle = AudioSinkNatives.open(encoding("PCM"), PCM_MONO, BUFFER_SIZE);
			// The default sink takes at most what its pipe holds.
			assertEquals(BUFFER_SIZE, AudioSinkNatives.writeBuffer(handle, new byte[BUFFER_SIZE], 0, BUFFER_SIZE, 0));
			AudioSinkNatives.close(handle);

			// An unknown class name must fall back to the default sink, which then plays the audio
			// normally.
			System.setProperty(MockAudioSinkFactory.MOCK_AUDIO_SINK_IMPL, "ej.audio.NoSuchSink");
			byte[] audio = randomBytes(2000);
			assertArrayEquals(audio, play("PCM", PCM_MONO, 2, audio));
		} finally {
			// Cleared so that other tests get the default sink.
			System.clearProperty(MockAudioSinkFactory.MOCK_AUDIO_SINK_IMPL);
		}
	}

	@Test
	void closeFreesTheHandleAndTheHeapForANewSinkThatFlushesWhatItPlays() throws IOException {
		// Closed before its writer thread has opened the line.
		int handle = AudioSinkNatives.open(encoding("PCM"), PCM_MONO, HEAP_SIZE);
		AudioSinkNatives.close(handle);
		// Opening the whole heap again succeeds only if close gave the block back.
		int next = AudioSinkNatives.open(encoding("PCM"), PCM_MONO, HEAP_SIZE);
		// The closed handle is not given out again.
		assertNotEquals(handle, next);
		// Less than the pipe holds: written before the line opens.
		byte[] audio = randomBytes(400);
		write(next, audio);
		assertArrayEquals(audio, flushAndClose(next, 2));
	}

	@Test
	void openRejectsWhatItChecks() throws IOException {
		int handle = AudioSinkNatives.open(encoding("PCM"), PCM_MONO, BUFFER_SIZE);
		// A second open while one sink is open fails with -1.
		assertOpenFails(-1, "PCM", BUFFER_SIZE);
		AudioSinkNatives.close(handle);
		assertOpenFails(AudioExceptionConstants.UNSPECIFIED_OPEN_ERROR, "PCM", BUFFER_SIZE + 2);
		// Four bytes more than the heap holds.
		assertOpenFails(AudioExceptionConstants.OUT_OF_MEMORY, "PCM", HEAP_SIZE + 4);
		assertEquals("Encoding not supported",
				assertOpenFails(AudioExceptionConstants.UNSUPPORTED_FORMAT, "MP3", BUFFER_SIZE).getMessage());
		// After all the failures, a plain open and close still succeed, so a failed open keeps
		// nothing.
		AudioSinkNatives.close(AudioSinkNatives.open(encoding("PCM"), PCM_MONO, BUFFER_SIZE));
	}

	@Test
	void aDecodingErrorClosesTheSink() throws IOException {
		int handle = AudioSinkNatives.open(encoding("Base64(PCM)"), PCM_MONO, BUFFER_SIZE);
		byte[] notBase64 = "!!!!".getBytes(StandardCharsets.US_ASCII);
		// The error may come from a later write rather than the first. The loop writes every 10 ms
		// until one throws, and the preemptive timeout ends the test if none does within
		// TIMEOUT_MS.
		assertTimeoutPreemptively(Duration.ofMillis(TIMEOUT_MS), () -> assertThrows(NativeIOException.class, () -> {
			for (;;) {
				AudioSinkNatives.writeBuffer(handle, notBase64, 0, notBase64.length, 10);
				Thread.sleep(10);
			}
		}));
		AudioSinkNatives.close(handle);
	}

	@Test
	void tracesUnderrunWhenTheLineRanDry() throws IOException {
		play("PCM", PCM_MONO, 2, randomBytes(2000));
		assertTrue(AudioTestSupport.tracedEvents().contains(AudioTracing.SINK_UNDERRUN_EVENT));
	}

	/**
	 * Plays the buffers as the simulator would and returns what reached the device after the silent frame.
	 */
	private static byte[] play(String encoding, int[] parameters, int frameSize, byte[]... buffers)
			throws IOException {
		int handle = AudioSinkNatives.open(encoding(encoding), parameters, BUFFER_SIZE);
		for (byte[] buffer : buffers) {
			write(handle, buffer);
		}
		return flushAndClose(handle, frameSize);
	}

	private static NativeIOException assertOpenFails(int errorCode, String encoding, int bufferSize) {
		// Returns the exception so that callers can check its message too.
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> AudioSinkNatives.open(encoding(encoding), PCM_MONO, bufferSize));
		assertEquals(errorCode, e.getErrorCode());
		return e;
	}

	private static byte[] base64(byte[] bytes) {
		return Base64.getEncoder().encode(bytes);
	}

	/**
	 * A sink that takes every write whole.
	 */
	public static class CustomSink implements MockAudioSink {

		private final int resourceId;
		private final int bufferSize;

		/**
		 * The encoding and parameters are ignored.
		 */
		public CustomSink(int resourceId, byte[] formatEncoding, int[] formatParameters, int bufferSize) {
			this.resourceId = resourceId;
			this.bufferSize = bufferSize;
		}

		@Override
		public int getResourceId() {
			return this.resourceId;
		}

		@Override
		public int getBufferSize() {
			return this.bufferSize;
		}

		@Override
		public void setVolume(float gain) {
		}

		@Override
		public void start() {
		}

		@Override
		public void close() {
		}

		@Override
		public int writeBuffer(byte[] array, int offset, int size, int timeout) {
			// Reports the whole size as taken even with a zero timeout; the first assertion of the
			// property test relies on this.
			return size;
		}

		@Override
		public boolean waitForBufferFlushed(int timeout) {
			return true;
		}
	}
}
