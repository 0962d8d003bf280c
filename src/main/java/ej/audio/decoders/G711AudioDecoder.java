package ej.audio.decoders;

import com.microej.audiomockdecoder.AudioDecoder;

import ej.audio.util.G711;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import org.jspecify.annotations.Nullable;

/**
 * Handles G711 decoding.
 */
public class G711AudioDecoder implements AudioDecoder {
	private static final String ENCODING = "G711"; //$NON-NLS-1$
	private @Nullable InputStream inputStream;
	private @Nullable AudioFormat outputFormat;
	private int algorithm;
	/**
	 * Up to 512 encoded bytes are read per call, giving at most 1024 output bytes.
	 */
	private final byte[] buffer = new byte[512];

	@Override
	public String getName() {
		return ENCODING;
	}

	/**
	 * Sets the input stream for the decoder.
	 *
	 * @param inputStream
	 *            the input stream containing the encoded data.
	 */
	@Override
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Sets the G711 specific format parameters.
	 * <ol start="0">
	 * <li>number of channels</li>
	 * <li>algorithm (0: mu-law, 1: A-law)</li>
	 * </ol>
	 *
	 * @param params
	 *            the format parameters
	 */
	@Override
	public void setParameters(int[] params) {
		// params needs at least two entries. An unknown algorithm is only rejected when a frame
		// with data is decoded.
		this.algorithm = params[1];
		int channels = params[0];

		// It always decodes at 8KHz with 16 bit samples.
		this.outputFormat = new AudioFormat(8000, 16, channels, true, false);
	}

	/**
	 * Gets the format of audio data that the decoder produces.
	 *
	 * @return the format of data that the decoder produces.
	 */
	@Override
	public AudioFormat getOutputFormat() {
		return this.outputFormat;
	}

	/**
	 * Set the new output format accessible by getOutputFormat.
	 *
	 * @param newAudioFormat
	 *            to be set.
	 *
	 */
	public void setOutputFormat(AudioFormat newAudioFormat) {
		this.outputFormat = newAudioFormat;
	}

	/**
	 * Decodes the next frame.<br/>
	 * Must be called only once the input stream has been set and the decoder has been initialized.<br/>
	 * If no data is available or end of stream has been reached, an empty array is returned.
	 *
	 * @return the decoded frame.
	 * @throws IOException
	 *             thrown if an I/O error occurs.
	 */
	@Override
	public byte[] getNextFrame() throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// At end of stream read returns -1, the loop below is skipped and an empty array is
		// returned.
		int bytesRead = this.inputStream.read(this.buffer, 0, this.buffer.length);

		byte[] b = new byte[2];

		// Each encoded byte yields one 16-bit sample, so the output is twice the bytes read.
		for (int i = 0; i < bytesRead; i++) {
			short pcm;
			// Convert to PCM.
			switch (this.algorithm) {
			case 0:
				pcm = (short) G711.ulaw2linear(this.buffer[i]);
				break;
			case 1:
				pcm = (short) G711.alaw2linear(this.buffer[i]);
				break;
			default:
				throw new IllegalArgumentException("Unknown algorithm " + this.algorithm);
			}

			// Low byte first, matching the signed little-endian output format set in
			// setParameters.
			b[0] = (byte) (pcm & 255);
			b[1] = (byte) ((pcm >> 8) & 255);
			outputStream.write(b);
		}

		outputStream.flush();
		return outputStream.toByteArray();
	}
}
