/*
 * Helpers shared by the audio tests: the sound-card file paths and heap size come from the
 * environment and system properties, and the rest convert between shorts and little-endian bytes,
 * write a whole buffer to a sink, and drain, close and read back what a sink played. A static
 * initializer creates the playback file's directory and hooks a handler onto the Tracer logger
 * that collects every traced event id into one shared list, which tracedEvents copies under the
 * same lock.
 */
package ej.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ej.sni.NativeIOException;
import ej.trace.Tracer;

/**
 * What the audio tests share: the files of the sound-card stand-in, the application's strings, writing to and
 * flushing a sink, and the trace events.
 */
final class AudioTestSupport {

	/**
	 * If the variable is unset, Path.of gets null and throws, so class initialization fails and
	 * every test that uses these helpers fails with it.
	 */
	static final Path PLAYBACK_FILE = Path.of(System.getenv("AUDIO_PLAYBACK_FILE"));
	static final Path CAPTURE_FILE = Path.of(System.getenv("AUDIO_CAPTURE_FILE"));
	/**
	 * A missing property makes Integer.getInteger return null, and unboxing it to int throws
	 * during class initialization.
	 */
	static final int HEAP_SIZE = Integer.getInteger("s3.audio.heap.size");
	static final int TIMEOUT_MS = 5000;

	/**
	 * Kept in a static field so that the logger, with the level and handler set below, stays
	 * reachable and is not collected and replaced by a fresh one.
	 */
	private static final Logger TRACER_LOGGER = Logger.getLogger(Tracer.class.getName());
	private static final List<Integer> EVENTS = new ArrayList<>();

	static {
		try {
			Files.createDirectories(PLAYBACK_FILE.getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The Tracer stub logs at FINE, which the default INFO level would drop before it reaches
		// the handler.
		TRACER_LOGGER.setLevel(Level.FINE);
		TRACER_LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// publish runs on whatever thread records an event, so the list is guarded by its
				// own lock, the same one tracedEvents takes.
				synchronized (EVENTS) {
					// The Tracer stub passes its group and then the event id as parameters, so
					// index 1 is the id; the group is dropped, and events of all groups end up in
					// one list.
					EVENTS.add((Integer) record.getParameters()[1]);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private AudioTestSupport() {
	}

	/**
	 * The application hands strings over as 0-terminated bytes.
	 */
	static byte[] encoding(String name) {
		// For example, "PCM" gives the four bytes 'P', 'C', 'M' and 0.
		return (name + '\0').getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seeding with the size makes a given size give the same bytes on every run.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	static byte[] littleEndian(short... samples) {
		// For example, the single sample 0x1234 gives the bytes 0x34 and 0x12.
		ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		buffer.asShortBuffer().put(samples);
		return buffer.array();
	}

	static short[] samples(byte[] littleEndian) {
		// An odd trailing byte is dropped.
		short[] samples = new short[littleEndian.length / 2];
		ByteBuffer.wrap(littleEndian).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	static byte[] bytes(int times, int... values) {
		byte[] bytes = new byte[times * values.length];
		for (int i = 0; i < bytes.length; i++) {
			// For example, bytes(2, 1, 2) gives 1, 2, 1, 2; each value keeps only its low 8 bits.
			bytes[i] = (byte) values[i % values.length];
		}
		return bytes;
	}

	static short[] repeat(int times, short... samples) {
		short[] repeated = new short[times * samples.length];
		for (int i = 0; i < repeated.length; i++) {
			repeated[i] = samples[i % samples.length];
		}
		return repeated;
	}

	static void write(int handle, byte[] buffer) throws NativeIOException {
		for (int offset = 0; offset < buffer.length;) {
			// writeBuffer returns how many bytes it took, which can be fewer than asked, so the
			// offset advances by that count until the whole buffer is written.
			offset += AudioSinkNatives.writeBuffer(handle, buffer, offset, buffer.length - offset, TIMEOUT_MS);
		}
	}

	static byte[] flushAndClose(int handle, int frameSize) throws IOException {
		// Waits up to TIMEOUT_MS for the sink to drain and fails the test otherwise; this has to
		// come before close so the file holds everything written.
		assertTrue(AudioSinkNatives.waitForBufferFlushed(handle, TIMEOUT_MS));
		AudioSinkNatives.close(handle);
		byte[] played = Files.readAllBytes(PLAYBACK_FILE);
		// The playback file must begin with frameSize zero bytes; they are checked here and left
		// out of the result, so for frameSize 2 the result starts at byte 2.
		assertArrayEquals(new byte[frameSize], Arrays.copyOf(played, frameSize));
		return Arrays.copyOfRange(played, frameSize, played.length);
	}

	static List<Integer> tracedEvents() {
		synchronized (EVENTS) {
			// A copy, so that callers can read it while further events are added.
			return new ArrayList<>(EVENTS);
		}
	}
}
