package ej.audio.sink;

import ej.sni.NativeIOException;

/**
 * Audio output of the mock, one instance per stream, as created by MockAudioSinkFactory.
 */
public interface MockAudioSink {

	/**
	 * The maximum number of bytes for a frame.
	 */
	int MAX_FRAME_SIZE = 4;

	/**
	 * Returns the resource ID associated to this audio sink.
	 *
	 * @return the resource ID associated to this audio sink.
	 */
	int getResourceId();

	/**
	 * Returns the buffer size of this audio sink. This buffer size defines the number of bytes required in order to
	 * close to underflow risk.
	 *
	 * @return the buffer size of this audio sink.
	 */
	int getBufferSize();

	/**
	 * Sets the sound volume to a value between <code>0</code> and <code>1</code> included.
	 *
	 * @param gain
	 *            a value between <code>0</code> and <code>1</code> included.
	 */
	void setVolume(float gain);

	/**
	 * Starts the playing of the audio stream.
	 *
	 * @throws NativeIOException
	 *             thrown if the stream cannot be started.
	 */
	void start() throws NativeIOException;

	/**
	 * Releases the output; the default implementation ignores every call after the first.
	 */
	void close();

	/**
	 * Takes up to size bytes, waiting at most timeout milliseconds, and returns how many were
	 * taken, which may be fewer than size.
	 */
	int writeBuffer(byte[] array, int offset, int size, int timeout) throws NativeIOException;

	/**
	 * Waits for the internal buffer to be completely flushed, up to the given timeout.
	 *
	 * @param timeout
	 *            the maximum time to wait, in milliseconds.
	 * @return <code>true</code> if all slots are free before timeout, <code>false</code> otherwise.
	 */
	boolean waitForBufferFlushed(int timeout);

}
