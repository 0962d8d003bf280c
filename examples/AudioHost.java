/*
 * Does the device simulator's part for a try of the audio mock: calls the natives as an application's native calls
 * would reach them. Run after the build, with the sound-card stand-in (see README.md):
 *   java -cp target/classes examples/AudioHost.java play ENCODING PARAMS BUFFER_SIZE FILE [GAIN]
 *   java -cp target/classes examples/AudioHost.java record ENCODING PARAMS BUFFER_SIZE BYTES FILE
 * PARAMS are the format parameters, comma-separated.
 */

import ej.audio.AudioSinkNatives;
import ej.audio.AudioSourceNatives;
import ej.sni.NativeIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class AudioHost {

	private static final int TIMEOUT_MS = 10000;

	public static void main(String[] args) throws IOException {
		try {
			if (args.length >= 5 && args[0].equals("play")) {
				play(args[1], args[2], Integer.parseInt(args[3]), Path.of(args[4]), args.length > 5 ? args[5] : null);
			} else if (args.length == 6 && args[0].equals("record")) {
				record(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), Path.of(args[5]));
			} else {
				System.err.println("Usage: play ENCODING PARAMS BUFFER_SIZE FILE [GAIN]");
				System.err.println("       record ENCODING PARAMS BUFFER_SIZE BYTES FILE");
				System.exit(2);
			}
		} catch (NativeIOException e) {
			System.err.println("NativeIOException " + e.getErrorCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	private static void play(String encoding, String parameters, int bufferSize, Path file, String gain)
			throws IOException {
		byte[] data = Files.readAllBytes(file);
		int handle = AudioSinkNatives.open(encoding(encoding), parameters(parameters), bufferSize);
		System.out.println("Sink handle: " + handle);
		int written = 0;
		boolean volumeToSet = gain != null;
		while (written < data.length) {
			written += AudioSinkNatives.writeBuffer(handle, data, written, Math.min(bufferSize, data.length - written),
					TIMEOUT_MS);
			if (volumeToSet && written >= Math.min(bufferSize, data.length)) {
				AudioSinkNatives.setVolume(handle, Float.parseFloat(gain));
				volumeToSet = false;
			}
		}
		boolean flushed = AudioSinkNatives.waitForBufferFlushed(handle, TIMEOUT_MS);
		AudioSinkNatives.close(handle);
		System.out.println("Bytes written: " + written + ", buffer flushed: " + flushed);
	}

	private static void record(String encoding, String parameters, int bufferSize, int bytes, Path file)
			throws IOException {
		int handle = AudioSourceNatives.open(encoding(encoding), parameters(parameters), bufferSize);
		System.out.println("Source handle: " + handle);
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		while (recorded.size() < bytes) {
			int read = AudioSourceNatives.readBuffer(handle, buffer, 0, Math.min(bufferSize, bytes - recorded.size()),
					TIMEOUT_MS);
			recorded.write(buffer, 0, read);
		}
		AudioSourceNatives.close(handle);
		Files.write(file, recorded.toByteArray());
		System.out.println("Bytes read: " + recorded.size() + " into " + file);
	}

	/**
	 * The application hands strings over as 0-terminated bytes.
	 */
	private static byte[] encoding(String name) {
		return (name + '\0').getBytes(StandardCharsets.UTF_8);
	}

	private static int[] parameters(String list) {
		return Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
	}
}
