package ej.audio.decoders;

import com.microej.audiomockdecoder.AudioDecoder;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import org.jspecify.annotations.Nullable;

/**
 * Handles PCM decoding. It is a pass-through decoder that does some optional format conversion.
 */
public class PcmAudioDecoder implements AudioDecoder {
	private static final String ENCODING = "PCM"; //$NON-NLS-1$
	private static final int MAX_FRAMES = 200;
	private @Nullable InputStream inputStream;
	private @Nullable AudioFormat outputFormat;

	/**
	 * Bytes read but not yet converted; a partial sample block left by one call stays at the start
	 * for the next.
	 */
	private byte[] buffer = new byte[0];
	private int bufferedSize = 0;
	private int bitDepth = 0;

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
	 * Sets the PCM specific format parameters.
	 * <ol start="0">
	 * <li>sample rate</li>
	 * <li>number of channels</li>
	 * <li>size in bits per sample (the output is always 16 bits per sample)</li>
	 * <li>endianess (1: big endian)</li>
	 * <li>signed parameter (1: signed)</li>
	 * </ol>
	 *
	 * @param params
	 *            the format parameters
	 */
	@Override
	public void setParameters(int[] params) {
		int sampleRate = params[0];
		this.bitDepth = params[2];
		int channels = params[1];
		boolean signed = params[4] == 1;
		boolean bigEndian = params[3] == 1;

		// Output frames are 16-bit, so for stereo the buffer below is 200 * 4 = 800 bytes. 8-bit input is converted
		// to signed samples.
		this.outputFormat = new AudioFormat(sampleRate, 16, channels, signed || this.bitDepth == 8, bigEndian);

		// Allocate an array big enough to hold MAX_FRAMES frames of data.
		// This is needed to account for the frame size reduction due to
		// reducing bitDepth from multiples of 8 to 16.
		this.buffer = new byte[MAX_FRAMES * this.outputFormat.getFrameSize()];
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

		InputStream inputStream = this.inputStream;
		byte[] buffer = this.buffer;
		int bufferedSize = this.bufferedSize;
		// Block size in bytes used for conversion; for 16-bit stereo it is (16 / 4) * 2 = 8.
		int bytesPerSample = (this.bitDepth / 4) * this.outputFormat.getChannels();

		// Read until at least one sample block is buffered or the stream ends.
		while (true) {
			// Reads after the bytes kept from the previous call. On -1 the loop stops even with
			// less than a block buffered, and this call then returns an empty array.
			int bytesRead = inputStream.read(buffer, bufferedSize, buffer.length - bufferedSize);
			if (bytesRead == -1) {
				break;
			}
			bufferedSize += bytesRead;
			if (bufferedSize < bytesPerSample) {
				continue;
			}
			break;
		}

		// We only handle LE signed.
		int dataSize_in = (bufferedSize / bytesPerSample) * bytesPerSample;
		// Output is 16 bits per sample: 300 bytes of 24-bit input give 300 * 16 / 24 = 200 bytes.
		int dataSize_out = (dataSize_in * 16) / this.bitDepth;
		byte[] data = new byte[dataSize_out];
		int destIdx = 0;

		switch (this.bitDepth) {
		case 8:
			for (int i = 0; i < dataSize_in; i++) {
				// Unsigned 8-bit is centred and scaled to signed 16-bit: 0x80 gives 0, 0xFF gives
				// 127 << 8 = 32512.
				int sample = ((buffer[i] & 0xFF) - 128) << 8;

				data[destIdx++] = (byte) (sample & 0xFF);
				data[destIdx++] = (byte) ((sample >> 8) & 0xFF);
			}
			break;
		case 16:
			System.arraycopy(buffer, 0, data, 0, dataSize_in);
			break;
		case 24:
			for (int i = 0; i < dataSize_in; i += 3) {
				// Keep only MSB.
				data[destIdx++] = buffer[i + 1];
				data[destIdx++] = buffer[i + 2];
			}
			break;
		case 32:
			for (int i = 0; i < dataSize_in; i += 4) {
				// Keep only MSB.
				data[destIdx++] = buffer[i + 2];
				data[destIdx++] = buffer[i + 3];
			}
			break;
		default:
			// Only bit depths 8, 16, 24 and 32 are accepted.
			throw new IllegalArgumentException();
		}

		// Trailing bytes that do not fill a block move to the start of the buffer and are counted
		// in bufferedSize for the next call.
		int pushbackSize = bufferedSize - dataSize_in;
		System.arraycopy(buffer, dataSize_in, buffer, 0, pushbackSize);
		this.bufferedSize = pushbackSize;

		return data;
	}
}
