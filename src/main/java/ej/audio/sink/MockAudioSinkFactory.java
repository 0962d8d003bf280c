package ej.audio.sink;

import ej.sni.NativeIOException;

import java.util.logging.Logger;

public class MockAudioSinkFactory {

	/**
	 * System property naming a MockAudioSink class with an accessible (int, byte[], int[], int)
	 * constructor. Without it, MockDefaultAudioSink is loaded.
	 */
	public static final String MOCK_AUDIO_SINK_IMPL = "microej.internal.mock.audio.sink.impl";

	private static final Logger LOGGER = Logger.getLogger(MockAudioSinkFactory.class.getName());

	/**
	 * Initialize a {@link MockAudioSink} instance.
	 *
	 * Each call creates a new instance.
	 *
	 * @param resourceId
	 *            Returns the resource id associated to this audio stream. All requests done with the same resource have
	 *            to be stopped when the stream is closed.
	 * @param formatEncoding
	 *            A byte array, UTF-8 encoded string of the format encoding.
	 * @param formatParameters
	 *            A int array which contains the format parameters.
	 * @param bufferSize
	 *            The buffer size of this audio sink. This buffer size defines the number of bytes required in order to
	 *            close to underflow risk.
	 * @return A MockAudioSink instance.
	 * @throws NativeIOException
	 *             thrown if the default audio sink cannot be created.
	 */
	public static MockAudioSink getInstance(int resourceId, byte[] formatEncoding, int[] formatParameters,
			int bufferSize) throws NativeIOException {
		try {
			// manually instantiate the mock sink
			String audioSinkFqn = System.getProperty(MOCK_AUDIO_SINK_IMPL,
					MockDefaultAudioSink.class.getCanonicalName());
			Class<?> audioSinkClass = Class.forName(audioSinkFqn);
			return (MockAudioSink) audioSinkClass
					.getDeclaredConstructor(int.class, byte[].class, int[].class, int.class)
					.newInstance(resourceId, formatEncoding, formatParameters, bufferSize);
		} catch (Exception e) {
			// Any failure lands here: unknown class, missing constructor, a type that is not a
			// MockAudioSink, or an exception from the constructor. The default sink built below
			// may still throw NativeIOException.
			LOGGER.warning("Could not load custom audio sink, use the default one");
			// fallback to default mock sink
			return new MockDefaultAudioSink(resourceId, formatEncoding, formatParameters, bufferSize);
		}
	}

	private MockAudioSinkFactory() {
	}

}
