package ej.audio.sink;

import com.microej.audiomockdecoder.AudioDecoder;

import ej.audio.AudioExceptionConstants;
import ej.audio.AudioLines;
import ej.audio.AudioTracing;
import ej.audio.decoders.AudioDecoderFactory;
import ej.audio.util.Pipe;
import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Mock audio sink implementation.
 *
 * Plays the decoded audio on a {@link SourceDataLine} and also sends it, resampled, to a local TCP audio sender.
 */
public class MockDefaultAudioSink implements MockAudioSink {
	private static final Logger LOGGER = Logger.getLogger(MockDefaultAudioSink.class.getName());
	private static final int PIPE_SIZE = 1024;

	private static final int DEFAULT_TCP_AUDIO_PORT = 9090;
	private static final String PROPERTY_TCP_AUDIO_PORT = "com.microej.pack.audio.mock.tcp.port";
	private final int resourceId;
	protected final byte[] formatEncoding;
	protected final int[] formatParameters;
	private final int bufferSize;
	private final SourceDataLine line;
	private final Pipe pipe;
	/**
	 * Stays null when the TCP connection fails in start. Every use copies it to a local and checks
	 * for null.
	 */
	private TcpAudioSender tcpSender;
	/**
	 * close can run on the caller's thread and on the writer thread after a decoding error.
	 */
	private volatile boolean isClosed = false;
	/**
	 * The gain set before the writer thread opened the line, or null; applied once the line is open.
	 */
	private Float pendingGain;

	/**
	 * Common format for every TCP stream.
	 *
	 * Audio is resampled on this format.
	 */
	private static final AudioFormat TCP_FORMAT = new AudioFormat(44100.0f, 16, 2, true, false);

	/**
	 *
	 * @param resourceId
	 *            Returns the resource id associated to this audio stream. All requests done with the same resource have
	 *            to be stopped when the stream is closed.
	 * @param formatEncoding
	 *            This is the byte array, UTF-8 encoded string of the format encoding.
	 * @param formatParameters
	 *            The format parameters.
	 * @param bufferSize
	 *            The buffer size of this audio sink. This buffer size defines the number of bytes required in order to
	 *            close to underflow risk.
	 * @throws NativeIOException
	 *             thrown if invalid audio output device
	 */
	public MockDefaultAudioSink(int resourceId, byte[] formatEncoding, int[] formatParameters, int bufferSize)
			throws NativeIOException {
		this.resourceId = resourceId;
		this.formatEncoding = formatEncoding;
		this.formatParameters = formatParameters;
		this.bufferSize = bufferSize;
		this.pipe = new Pipe(PIPE_SIZE);
		try {
			// Only obtained here; the line is opened later on the writer thread.
			this.line = AudioLines.getSourceLine();
		} catch (IOException e) {
			throw new NativeIOException(AudioExceptionConstants.UNAVAILABLE_DEVICE,
					"Invalid audio output device " + e.getMessage());
		}
	}

	@Override
	public int getResourceId() {
		return this.resourceId;
	}

	@Override
	public int getBufferSize() {
		return this.bufferSize;
	}

	public Pipe getPipe() {
		return this.pipe;
	}

	public SourceDataLine getLine() {
		return this.line;
	}

	@Override
	public void setVolume(float gain) {
		// The line has no gain control before it is open: the writer thread applies the gain when it opens the line.
		synchronized (this.line) {
			if (!this.line.isOpen()) {
				this.pendingGain = Float.valueOf(gain);
				return;
			}
		}
		FloatControl gainControl = (FloatControl) this.line.getControl(FloatControl.Type.MASTER_GAIN);

		// Converts 0-1 to dB values over a logarithmic scale.
		float gainDb;
		// Gain 1 gives 0 dB and 0.5 gives -15 dB. Exactly 0 uses the control minimum instead of
		// -30 dB.
		if (gain == 0) {
			// Mute.
			gainDb = gainControl.getMinimum();
		} else {
			// dB varies from -30 to 0.
			gainDb = -30 * (1.0f - gain);
		}

		gainControl.setValue(gainDb);
	}

	/**
	 * Writes at most <code>size</code> bytes from the given byte array starting from the given offset.
	 *
	 * Pushes the bytes on a Pipe read by the decoder feeding the {@link SourceDataLine}.
	 *
	 * @param array
	 *            the byte array containing the bytes to write.
	 * @param offset
	 *            the offset within the array of the first byte to be written; must be non-negative and no larger than
	 *            <code>array.length()</code>.
	 * @param size
	 *            the maximum number of bytes to write.
	 * @param timeout
	 *            the maximum time to wait, in milliseconds.
	 * @return the number of bytes written.
	 * @throws NativeIOException
	 *             thrown if an error occurred.
	 */
	@Override
	public int writeBuffer(byte[] array, int offset, int size, int timeout) throws NativeIOException {
		try {
			// Waits up to timeout for at least one free byte. If none frees, 0 is returned. An
			// interrupt is re-flagged, and the write still uses whatever space is free.
			this.pipe.waitFreeSpace(1, timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int bytesWritten = 0;
		int bytesAvailable = this.pipe.getFreeSize();
		if (bytesAvailable > 0) {
			// Partial writes are allowed; the return value tells the caller how many bytes were
			// taken.
			int bytesToWrite = Math.min(size, bytesAvailable);
			try {
				this.pipe.write(array, offset, bytesToWrite);
				bytesWritten = bytesToWrite;
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Pipe closed due to decoding error", e);
				throw new NativeIOException(-1, e.getMessage());
			}
		}
		return bytesWritten;
	}

	@Override
	public boolean waitForBufferFlushed(int timeout) {
		boolean flushed = false;
		// Long arithmetic: 3000 ms is 3e9 ns, beyond int range.
		long endTime = System.nanoTime() + timeout * 1000000L;

		for (;;) {
			// Read on each pass: the writer thread may open the line after this method is called.
			int bufferSize = this.line.getBufferSize();
			// Everything written must have gone through the pipe and the decoder, and the line buffer must be empty
			// unless the line is stopped. The pipe is checked first, so that what the writer thread handed on before
			// it waited for more is in the line when the line is checked.
			if (this.pipe.isDrained() && (!this.line.isRunning() || this.line.available() >= bufferSize)) {
				flushed = true;
				break;
			}

			final long remainingTime = endTime - System.nanoTime();
			if (remainingTime <= 0) {
				break;
			}

			try {
				// Polls at most every 5 ms. The +1 keeps a sub-millisecond remainder from becoming
				// sleep(0).
				Thread.sleep(Math.min(5, (remainingTime / 1000000) + 1));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

		return flushed;
	}

	@Override
	public void start() throws NativeIOException {
		String encodingString = SNI.toJavaString(this.formatEncoding);

		// Create TCP sender on the configured port, or on the default one.
		try {
			String portProperty = System.getProperty(PROPERTY_TCP_AUDIO_PORT);
			int tcpPort = (portProperty != null) ? Integer.parseInt(portProperty) : DEFAULT_TCP_AUDIO_PORT;
			this.tcpSender = new TcpAudioSender("localhost", tcpPort); //$NON-NLS-1$
			LOGGER.log(Level.INFO, "Connected on TCP port : {0}", tcpPort);
		} catch (IOException e) {
			// TCP output is optional: tcpSender stays null and playback goes on.
			LOGGER.log(Level.WARNING, "Cannot connect TCP audio sender: {0}", e.getMessage());
		}

		// A NativeIOException here reaches the caller before any writer thread starts.
		final AudioDecoder decoder = AudioDecoderFactory.create(this.pipe.asInputStream(), encodingString,
				this.formatParameters);
		new Thread("AudioSinkWriter") {
			@Override
			public void run() {
				runWriteTask(decoder);
			}
		}.start();
	}

	private void runWriteTask(AudioDecoder decoder) {
		// Runs on the AudioSinkWriter thread and exits early on any setup failure, leaving the
		// line closed.
		AudioFormat format = decoder.getOutputFormat();
		if (format == null) {
			// Can't do anything without an output format
			return;
		}

		// Bytes for 25 ms of audio: 44100 Hz with 4-byte frames gives 44 * 4 * 25 = 4400.
		int minBufferSize = (((int) format.getSampleRate()) / 1000) * format.getFrameSize() * 25;

		if (this.bufferSize < minBufferSize) {
			LOGGER.log(Level.WARNING,
					"WARNING: Audio sink buffer size may be too low for continuous playback. Recommended minimum size: {0}.",
					Integer.valueOf(minBufferSize));
		}

		try {
			// Under the lock and only while the sink is open: a close that came first leaves the line closed.
			synchronized (this.line) {
				if (this.isClosed) {
					return;
				}
				this.line.open(format, this.bufferSize);
				if (this.pendingGain != null) {
					setVolume(this.pendingGain.floatValue());
				}
			}
		} catch (LineUnavailableException | IllegalArgumentException | IllegalStateException e) {
			LOGGER.log(Level.SEVERE, "Cannot open audio line", e);
			return;
		}

		// The line may grant a different size; the underflow check below uses the granted one.
		int actualBufferSize = this.line.getBufferSize();
		if (actualBufferSize != this.bufferSize) {
			LOGGER.log(Level.WARNING,
					"Audio sink buffer size is too big for mock implementation. Recommended maximum size: {0}.",
					Integer.valueOf(actualBufferSize));
		}

		this.line.start();

		// Prime the line with one silent frame.
		byte[] frame = new byte[this.line.getFormat().getFrameSize()];
		this.line.write(frame, 0, frame.length);

		// Blocking write, unless stream is being aborted.
		try {
			while (this.line.isOpen()) {
				frame = decoder.getNextFrame();

				boolean written = false;
				synchronized (this.line) {
					// Rechecked under the lock because close may have closed the line while the
					// next frame was being decoded.
					if (this.line.isOpen()) {
						if (this.line.available() >= actualBufferSize) {
							// Line buffer fully drained: record an underflow event.
							AudioTracing.getTracer().recordEvent(AudioTracing.SINK_UNDERRUN_EVENT);
						}
						// Blocking write under the lock, so close waits for it to finish before
						// closing the line.
						this.line.write(frame, 0, frame.length);
						written = true;
					}

				}
				// Write outside synchronized block to avoid stalling the
				// close() method.
				if (written) {
					sendViaTcp(frame, format);
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "An error occurred when playing audio sink, close the stream", e);
			// close returns at once on a second call, so this and an external close can both
			// happen.
			close();
		}
	}

	private void sendViaTcp(byte[] frame, AudioFormat sourceFormat) {
		final TcpAudioSender sender = this.tcpSender;
		if (sender != null) {
			// Convert to the common TCP format.
			byte[] tcpFrame = convertForTcp(frame, sourceFormat);
			sender.send(tcpFrame, 0, tcpFrame.length);
		}
	}

	@Override
	public void close() {
		// Every call after the first returns here.
		if (this.isClosed) {
			return;
		}
		this.isClosed = true;

		// Synchronized with the writer thread.
		synchronized (this.line) {
			// Taking the line's monitor first keeps the line from closing in the middle of a write
			// on the writer thread.
			this.line.close();
			this.pipe.close();
		}
		final TcpAudioSender sender = this.tcpSender;
		if (sender != null) {
			sender.close();
		}
	}

	/**
	 * Linear interpolation conversion to TCP_FORMAT.
	 */
	private static byte[] convertForTcp(byte[] frame, AudioFormat sourceFormat) {
		int inputChannels = sourceFormat.getChannels();
		float inputRate = sourceFormat.getSampleRate();

		// Same rate and channel count: the input array itself is returned, not a copy.
		if (inputRate == TCP_FORMAT.getSampleRate() && inputChannels == TCP_FORMAT.getChannels()) {
			return frame;
		}

		int outputChannels = TCP_FORMAT.getChannels();
		float outputRate = TCP_FORMAT.getSampleRate();

		// Source: Signed, Little Endian.
		// Destination: Signed, Little Endian, stereo.

		int inputSamples = frame.length / (inputChannels * 2);
		// Two bytes per sample per channel. For example, 160 mono samples at 8000 Hz give
		// round(160 * 44100 / 8000) = 882 stereo samples, 3528 bytes. An empty frame gives an
		// empty output.
		int outputSamples = Math.round(inputSamples * outputRate / inputRate);

		byte[] output = new byte[outputSamples * outputChannels * 2];

		for (int i = 0; i < outputSamples; i++) {
			float srcPos = i * inputRate / outputRate;
			int srcIndex = (int) srcPos;
			float fraction = srcPos - srcIndex;

			// Positions at or past the last input sample hold on it, so no read goes beyond the
			// frame.
			if (srcIndex >= inputSamples - 1) {
				srcIndex = inputSamples - 1;
				fraction = 0;
			}

			for (int c = 0; c < outputChannels; c++) {
				// Mono input feeds every output channel.
				int srcChannel = (inputChannels == 1) ? 0 : c;

				// Calc index of sample 1.
				int pos1 = (srcIndex * inputChannels + srcChannel) * 2;
				// Low byte masked, high byte left signed, so the result is sign-extended.
				short s1 = (short) ((frame[pos1] & 0xFF) | (frame[pos1 + 1] << 8));

				// Default to clamping to last sample.
				short s2 = s1;
				if (srcIndex + 1 < inputSamples) {
					// Calc index of sample 2.
					int pos2 = ((srcIndex + 1) * inputChannels + srcChannel) * 2;
					s2 = (short) ((frame[pos2] & 0xFF) | (frame[pos2 + 1] << 8));
				}

				// Interpolate.
				short interpolated = (short) (s1 + (int) (fraction * (s2 - s1)));

				// Write back as Little Endian.
				int outPos = (i * outputChannels + c) * 2;
				// The interpolated value lies between s1 and s2, so its short cast cannot wrap.
				output[outPos] = (byte) (interpolated & 0xFF);
				output[outPos + 1] = (byte) ((interpolated >> 8) & 0xFF);
			}
		}

		return output;
	}
}
