package ej.audio;

import static ej.audio.AudioTestSupport.encoding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ej.sni.NativeIOException;

/**
 * In a JVM of its own: AudioLines keeps its first lookup for the JVM's life.
 */
class AudioInputDeviceTest {

	@Test
	void unknownInputDeviceListsTheMixersThatExist() {
		System.setProperty("s3.audio.input.device", "No such mixer");
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> AudioSourceNatives.open(encoding("PCM"), new int[] { 8000, 1, 16, 0, 1 }, 1024));
		assertEquals(AudioExceptionConstants.UNAVAILABLE_DEVICE, e.getErrorCode());
		assertTrue(e.getMessage().contains("[\"null [default]\"]"), e.getMessage());
	}
}
