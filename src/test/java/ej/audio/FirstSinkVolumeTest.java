package ej.audio;

import static ej.audio.AudioTestSupport.PLAYBACK_FILE;
import static ej.audio.AudioTestSupport.encoding;
import static ej.audio.AudioTestSupport.littleEndian;
import static ej.audio.AudioTestSupport.repeat;
import static ej.audio.AudioTestSupport.samples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own: the first sink finds the shared output line never opened.
 */
class FirstSinkVolumeTest {

	@Test
	void volumeSetBeforeTheLineOpensScalesWhatIsPlayed() throws IOException {
		int handle = AudioSinkNatives.open(encoding("PCM"), new int[] { 8000, 1, 16, 0, 1 }, 4096);
		AudioSinkNatives.setVolume(handle, 0.5f);
		byte[] loud = littleEndian(repeat(4000, (short) 10000));
		for (int offset = 0; offset < loud.length;) {
			offset += AudioSinkNatives.writeBuffer(handle, loud, offset, loud.length - offset, 5000);
		}
		assertTrue(AudioSinkNatives.waitForBufferFlushed(handle, 5000));
		AudioSinkNatives.close(handle);
		short[] played = samples(Files.readAllBytes(PLAYBACK_FILE));
		// 0.5 is -15 dB.
		assertEquals(1778, played[played.length - 1], 1);
	}
}
