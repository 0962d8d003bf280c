package ej.audio;

import com.is2t.hil.HIL;

import ej.audio.sink.MockAudioSink;
import ej.audio.sink.MockAudioSinkFactory;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A mock implementation of the audio sink library, using the Javax.Sound API.
 */
public class AudioSinkNatives {

	/**
	 * Keyed by handle. Open allows at most one sink at a time.
	 */
	private static final Map<Integer, MockAudioSink> SINKS = new HashMap<>();
	private static final AudioHeap AUDIO_HEAP = AudioHeap.getInstance();
	/**
	 * Handles increase by one on each open that passes its checks and are not reused.
	 */
	private static int nextSinkHandle = 0;

	/**
	 * Hidden constructor.
	 */
	private AudioSinkNatives() {
	}

	/**
	 * @param formatEncoding
	 *            reference to a string describing the encoding format of the input buffers. Can be one of the
	 *            following values:
	 *            <ul>
	 *            <li><code>PCM</code>: the format used by all the processing modules.
	 *            <li><code>Base64(PCM)</code>: ASCII encoding of the PCM samples.
	 *            </ul>
	 * @param formatParameters
	 *            (int) parameters associated to the encoding format. <br>
	 *            Depending on the encoding format described in <code>formatEncoding</code>, the following parameters
	 *            should be provided:
	 *            <ul>
	 *            <li>for <code>PCM</code> and <code>Base64(PCM)</code>:
	 *            <ul>
	 *            <li>samplerate: the sample rate in Hertz.
	 *            <li>numberOfChannels: the number of channels.
	 *            <li>sampleLength: the sample length in bits.
	 *            <li>bigEndian: 1 if big endian, 0 if little endian.
	 *            <li>signed: 1 if signed, 0 if unsigned.
	 *            </ul>
	 *            </ul>
	 * @param bufferSize
	 *            the size of the input buffers that will be sent into <code>writeBuffer()</code>.
	 * @return the handle of the newly opened audio sink.
	 * @throws NativeIOException
	 *             if a sink is already open, if the buffer size is not a multiple of 4, or if there is not enough
	 *             memory in the audio heap.
	 */
	public static int open(byte[] formatEncoding, int[] formatParameters, int bufferSize) throws NativeIOException {
		// Both arrays are refreshed before use, because the factory below reads them.
		HIL.getInstance().refreshContent(formatEncoding);
		HIL.getInstance().refreshContent(formatParameters);
		// Only one sink may be open. This is checked before the heap allocation, so a rejected
		// open reserves nothing.
		if (!SINKS.isEmpty()) {
			throw new NativeIOException(-1, "A sink is already open");
		}
		// Example: 4096 passes and 4098 fails. This is checked before allocating, so this error
		// leaves the heap unchanged.
		if (bufferSize % 4 != 0) {
			throw new NativeIOException(AudioExceptionConstants.UNSPECIFIED_OPEN_ERROR, "Buffer size not supported (not a multiple of 4)");
		}
		if (!AUDIO_HEAP.allocate(bufferSize)) {
			throw new NativeIOException(AudioExceptionConstants.OUT_OF_MEMORY, "Not enough memory in audio heap");
		}

		int sinkHandle = nextSinkHandle++;
		// The registered closer calls close(int), so closing the resource releases the sink and
		// its heap block, just like an explicit close.
		NativeResource resource = HIL.getInstance().registerNativeResource(new Closeable() {
			@Override
			public void close() throws IOException {
				AudioSinkNatives.close(sinkHandle);
			}
		});

		MockAudioSink audioSink;
		try {
			audioSink = MockAudioSinkFactory.getInstance(resource.getResourceId(), formatEncoding, formatParameters,
					bufferSize);
		} catch (NativeIOException e) {
			// Undo this open: there is no sink to close, so the resource and the heap block are given back here.
			HIL.getInstance().unregisterNativeResource(resource.getResourceId());
			AUDIO_HEAP.onFree(bufferSize);
			throw e;
		}
		SINKS.put(sinkHandle, audioSink);
		try {
			audioSink.start();
		} catch (NativeIOException e) {
			// Undo this open, so that the caller, who gets no handle, can open another sink.
			close(sinkHandle);
			throw e;
		}

		return sinkHandle;
	}

	/**
	 * @param sinkHandle
	 *            the handle of the sink to close.
	 */
	public static void close(int sinkHandle) {
		// For an unknown or already closed handle, getAudioSink returns null and the next line
		// throws NullPointerException.
		MockAudioSink audioSink = getAudioSink(sinkHandle);
		HIL.getInstance().unregisterNativeResource(audioSink.getResourceId());
		audioSink.close();
		SINKS.remove(sinkHandle);
		// Frees the size the sink recorded, which is the same value open passed to allocate.
		AUDIO_HEAP.onFree(audioSink.getBufferSize());
	}

	/**
	 * @param sinkHandle
	 *            the handle of the sink to set the volume of.
	 * @param gain
	 *            the gain to set.
	 */
	public static void setVolume(int sinkHandle, float gain) {
		MockAudioSink audioSink = getAudioSink(sinkHandle);
		audioSink.setVolume(gain);
	}

	/**
	 * Writes samples to the given sink.
	 *
	 * @param sinkHandle
	 *            the handle of the sink to write to.
	 * @param buffer
	 *            the samples buffer to write data from.
	 * @param offset
	 *            the start offset in the buffer.
	 * @param size
	 *            the number of bytes to write.
	 * @param timeout
	 *            the timeout to wait for the write to succeed, in milliseconds.
	 * @return the result of the write on the audio sink.
	 * @throws NativeIOException
	 *             if the write fails.
	 */
	public static int writeBuffer(int sinkHandle, byte[] buffer, int offset, int size, int timeout)
			throws NativeIOException {
		MockAudioSink audioSink = getAudioSink(sinkHandle);
		// Only the range being written is refreshed, not the whole buffer.
		HIL.getInstance().refreshContent(buffer, offset, size);
		return audioSink.writeBuffer(buffer, offset, size, timeout);
	}

	/**
	 * @param sinkHandle
	 *            the handle of the sink to wait for the end of the buffers.
	 * @param timeout
	 *            the timeout to wait for the buffer to be flushed, in milliseconds.
	 * @return <code>true</code> if the buffer has been consumed, <code>false</code> otherwise.
	 */
	public static boolean waitForBufferFlushed(int sinkHandle, int timeout) {
		MockAudioSink audioSink = getAudioSink(sinkHandle);
		return audioSink.waitForBufferFlushed(timeout);
	}

	/**
	 * Returns null for a handle that is not in SINKS.
	 */
	private static MockAudioSink getAudioSink(int sinkHandle) {
		return SINKS.get(sinkHandle);
	}
}
