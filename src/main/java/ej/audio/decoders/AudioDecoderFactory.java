package ej.audio.decoders;

import com.microej.audiomockdecoder.AudioDecoder;

import ej.audio.AudioExceptionConstants;
import ej.audio.util.ConcatenatedBase64InputStream;
import ej.sni.NativeIOException;

import java.io.InputStream;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the audio decoders on Java desktop implementation.
 */
public class AudioDecoderFactory {
	private static final Logger LOGGER = Logger.getLogger(AudioDecoderFactory.class.getName());
	/**
	 * Providers here are used only to match names; each create call gets a fresh instance from
	 * getDecoderByName, so two sinks never share decoder state.
	 */
	private static final ServiceLoader<AudioDecoder> serviceLoader = ServiceLoader.load(AudioDecoder.class);

	private AudioDecoderFactory() {
	}

	/**
	 * Gets a decoder for the given encoding.
	 *
	 * @param inputStream
	 *            the input stream containing the encoded data.
	 * @param formatEncoding
	 *            the encoding format.
	 * @param formatParameters
	 *            the format parameters.
	 * @return a decoder instance.
	 * @throws NativeIOException
	 *             thrown if unable to create / configure the decoder
	 */
	public static AudioDecoder create(InputStream inputStream, String formatEncoding, int[] formatParameters)
			throws NativeIOException {
		// A wrapped encoding such as "Base64(PCM)" becomes "PCM", and the stream is Base64-decoded
		// before the inner decoder reads it.
		if (formatEncoding.startsWith("Base64(") && formatEncoding.endsWith(")")) {
			// Base64 input stream. Replace input stream and format encoding
			// with the "inner" contents.
			formatEncoding = formatEncoding.substring("Base64(".length(), formatEncoding.length() - 1);
			inputStream = new ConcatenatedBase64InputStream(inputStream);
		}
		Optional<AudioDecoder> decoderOption = getDecoderByName(formatEncoding);
		if (decoderOption.isPresent()) {
			AudioDecoder decoder = decoderOption.get();
			decoder.setInputStream(inputStream);
			decoder.setParameters(formatParameters);
			return decoder;
		}
		// Reached when no provider has this name or its instantiation failed; getDecoderByName has
		// already logged which.
		throw new NativeIOException(AudioExceptionConstants.UNSUPPORTED_FORMAT, "Encoding not supported");
	}

	/**
	 * Returns a new instance of the first provider whose name matches exactly. The provider class
	 * needs an accessible no-argument constructor.
	 */
	static Optional<AudioDecoder> getDecoderByName(String name) {
		for (AudioDecoder decoder : serviceLoader) {
			if (decoder.getName().equals(name)) {
				try {
					return Optional.of(decoder.getClass().getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Unable to instantiate the decoder: " + name, e);
					return Optional.empty();
				}
			}
		}
		LOGGER.log(Level.SEVERE, "Decoder with name {0} not found", name);
		return Optional.empty();
	}

}
