/*
 * Stand-in for the decoder service interface that the audio mock finds through ServiceLoader: a decoder reads
 * encoded audio from a stream and gives it back as PCM frames.
 */
package com.microej.audiomockdecoder;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import org.jspecify.annotations.Nullable;

public interface AudioDecoder {

	/**
	 * Returns the name of the encoding that this decoder reads.
	 */
	String getName();

	void setInputStream(InputStream inputStream);

	void setParameters(int[] parameters);

	/**
	 * Returns the format of the frames given by {@link #getNextFrame()}, or null before the parameters are set.
	 */
	@Nullable
	AudioFormat getOutputFormat();

	/**
	 * Returns the next decoded frame, empty when no data is left.
	 */
	byte[] getNextFrame() throws IOException;
}
