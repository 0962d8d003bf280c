/*
 * Checks that opening a source or a sink fails with an error code when the device property names a
 * mixer that does not exist. Each test sets its property and leaves it set.
 */
package ej.audio;

import static ej.audio.AudioTestSupport.HEAP_SIZE;
import static ej.audio.AudioTestSupport.encoding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ej.sni.NativeIOException;

/**
 * In a JVM of its own: AudioLines keeps its first lookup for the JVM's life.
 */
class AudioDeviceTest {

	@Test
	void unknownInputDeviceListsTheMixersThatExist() {
		System.setProperty("s3.audio.input.device", "No such mixer");
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> AudioSourceNatives.open(encoding("PCM"), new int[] { 8000, 1, 16, 0, 1 }, 1024));
		assertEquals(AudioExceptionConstants.UNAVAILABLE_DEVICE, e.getErrorCode());
		// The message must list the names of the mixers that exist, including the default one.
		assertTrue(e.getMessage().contains("[\"null [default]\"]"), e.getMessage());
	}

	@Test
	void unknownOutputDeviceFailsEveryOpenAlike() {
		System.setProperty("s3.audio.output.device", "No such mixer");
		// A failed open gives its heap block back, so a second open of the whole heap fails for the device too.
		for (int i = 0; i < 2; i++) {
			NativeIOException e = assertThrows(NativeIOException.class,
					() -> AudioSinkNatives.open(encoding("PCM"), new int[] { 8000, 1, 16, 0, 1 }, HEAP_SIZE));
			assertEquals(-1, e.getErrorCode());
		}
	}
}
