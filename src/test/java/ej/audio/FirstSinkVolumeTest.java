/*
 * Checks that a volume set on a newly opened sink, before anything is written, scales the 16-bit
 * samples that reach the playback file.
 */
package ej.audio;

import static ej.audio.AudioTestSupport.encoding;
import static ej.audio.AudioTestSupport.flushAndClose;
import static ej.audio.AudioTestSupport.littleEndian;
import static ej.audio.AudioTestSupport.repeat;
import static ej.audio.AudioTestSupport.samples;
import static ej.audio.AudioTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own: the first sink finds the shared output line never opened.
 */
class FirstSinkVolumeTest {

	@Test
	void volumeSetBeforeTheLineOpensScalesWhatIsPlayed() throws IOException {
		int handle = AudioSinkNatives.open(encoding("PCM"), new int[] { 8000, 1, 16, 0, 1 }, 4096);
		AudioSinkNatives.setVolume(handle, 0.5f);
		// 4000 copies of the sample 10000 give 8000 bytes, which write pushes through in as many
		// partial writes as the sink needs.
		write(handle, littleEndian(repeat(4000, (short) 10000)));
		// Only the last sample is checked: 10000 × 10^(-15/20) ≈ 1778, allowing a difference of 1.
		short[] played = samples(flushAndClose(handle, 2));
		// 0.5 is -15 dB.
		assertEquals(1778, played[played.length - 1], 1);
	}
}
