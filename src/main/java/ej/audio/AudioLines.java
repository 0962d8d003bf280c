package ej.audio;

import ej.sni.NativeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.jspecify.annotations.Nullable;

/**
 * A mock helper to create {@link SourceDataLine} and {@link TargetDataLine} objects.
 */
public class AudioLines {

	/**
	 * Each raw read from a target line is capped at this many bytes, rounded down to whole frames.
	 */
	private static final int MAX_TARGET_LINE_READ_SIZE = 512;

	/**
	 * These properties may name a mixer; when unset or empty, the first mixer that supports the
	 * line is used.
	 */
	private static final String OUTPUT_DEVICE_PROPERTY = "s3.audio.output.device"; //$NON-NLS-1$
	private static final String INPUT_DEVICE_PROPERTY = "s3.audio.input.device"; //$NON-NLS-1$


	/**
	 * Result of one lookup: holds the line or, when the lookup failed, the message explaining why.
	 */
	private static class LoadedLine {

		private final @Nullable Line line;
		private final @Nullable String errorMessage;

		private LoadedLine(@Nullable Line line, @Nullable String errorMessage) {
			this.line = line;
			this.errorMessage = errorMessage;
		}

		/**
		 * A failed lookup is cached too, so this throws the same message on every call.
		 */
		private Line getLine() throws IOException {
			Line aLine = this.line;
			var anErrorMessage = this.errorMessage;
			if (aLine == null) {
				assert anErrorMessage != null;
				throw new IOException(anErrorMessage);
			}
			return aLine;
		}

	}

	private static @Nullable LoadedLine sourceLine;
	private static @Nullable LoadedLine targetLine;

	/**
	 * Hidden constructor.
	 */
	private AudioLines() {
		// prevent instantiation
	}

	/**
	 * Returns the source data line.
	 * <p>
	 * The source data line is lazily created the first time this method is called and returns the same instance
	 * subsequently.
	 * 
	 * @return the source data line.
	 * @throws IOException
	 *             if the system property that specifies the audio output device doesn't correspond to a mixer that
	 *             supports the resquested line.
	 */
	public static SourceDataLine getSourceLine() throws IOException {
		// The lookup runs once per line type, so later changes to the property have no effect.
		if (sourceLine == null) {
			sourceLine = loadLine(OUTPUT_DEVICE_PROPERTY, SourceDataLine.class);
		}
		return (SourceDataLine) sourceLine.getLine();
	}

	/**
	 * Returns the target data line.
	 * <p>
	 * The target data line is lazily created the first time this method is called and returns the same instance
	 * subsequently.
	 * 
	 * @return the target data line.
	 * @throws IOException
	 *             if the system property that specifies the audio input device doesn't correspond to a mixer that
	 *             supports the resquested line.
	 */
	public static TargetDataLine getTargetLine() throws IOException {
		if (targetLine == null) {
			targetLine = loadLine(INPUT_DEVICE_PROPERTY, TargetDataLine.class);
		}
		return (TargetDataLine) targetLine.getLine();
	}

	/**
	 * Creates an input stream from the given target line.
	 * 
	 * @param line
	 *            the target line to read from.
	 * @return input stream wrapping this target line.
	 */
	public static InputStream createTargetLineInputStream(TargetDataLine line) {
		// The frame size is read once, when the stream is created.
		int frameSize = line.getFormat().getFrameSize();
		// The cap is rounded down to whole frames, so that any read at or above it is accepted: with 6-byte frames,
		// a request of 600 becomes 510.
		int maxReadSize = MAX_TARGET_LINE_READ_SIZE - MAX_TARGET_LINE_READ_SIZE % frameSize;
		return new InputStream() {
			@Override
			public int read() throws IOException {
				// Single-byte reads are not supported; callers must use the array form.
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				len = Math.min(len, maxReadSize);

				// Only whole frames can be read.
				if (frameSize > 1 && len % frameSize != 0) {
					throw new NativeException(-1, "Unsupported read size");
				}

				return line.read(b, off, len);
			}
		};
	}

	/**
	 * Returns the necessary line from the default mixer or a mixer configured as a system property if configured.
	 * 
	 * @param mixerProperty
	 *            the name of the system property to check for a specific mixer name.
	 * @param lineClass
	 *            the line interface.
	 * @return the loaded line, or an error message listing the available devices if the line cannot be obtained.
	 */
	private static LoadedLine loadLine(String mixerProperty, Class<?> lineClass) {
		// No format is given here; the format is chosen when the line is opened.
		Line.@Nullable Info lineInfo = new DataLine.Info(lineClass, null);
		@Nullable
		Mixer mixer;

		String mixerName = System.getProperty(mixerProperty);
		// An empty value is treated like an unset one.
		if (mixerName != null && !mixerName.isEmpty()) {
			mixer = getMixerByName(mixerName, lineInfo);

		} else {
			mixer = getDefaultMixer(lineInfo);
		}
		if (mixer != null) {
			// If the chosen mixer refuses the line, fall through to the error message instead of
			// throwing.
			try {
				return new LoadedLine(mixer.getLine(lineInfo), null);
			} catch (@SuppressWarnings("unused") LineUnavailableException | IllegalArgumentException e) {
				// Do nothing
			}
		}


		// Build the error message
		// Get the available devices
		List<String> availableDevices = new ArrayList<>();
		// Lists every mixer that supports the line, so the message shows the valid values for the
		// property.
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(lineInfo)) {
				availableDevices.add("\"" + mixer.getMixerInfo().getName() + "\"");
			}
		}

		StringBuilder message = new StringBuilder();
		// When no mixer was named, mixerName is null and the message shows "null".
		message.append("\"").append(mixerName).append("\" in ").append(mixerProperty).append(": should be one of ").append(Arrays.toString(availableDevices.toArray()));
		return new LoadedLine(null, message.toString());

	}

	/**
	 * Returns the default mixer able to provide the requested line.
	 * 
	 * @param lineInfo
	 *            information about the desired line.
	 * @return the default mixer.
	 */
	private static @Nullable Mixer getDefaultMixer(Line.Info lineInfo) {
		// Returns the first supporting mixer in the order AudioSystem lists them.
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(lineInfo)) {
				return mixer;
			}
		}
		return null;
	}

	/**
	 * Returns the mixer able to provide the requested line and whose name is <code>name</code>.
	 * 
	 * @param name
	 *            the mixer name.
	 * @param lineInfo
	 *            information about the desired line.
	 * @return the mixer.
	 */
	private static @Nullable Mixer getMixerByName(String name, Line.Info lineInfo) {
		for (Mixer.@Nullable Info mixerInfo : AudioSystem.getMixerInfo()) {
			assert mixerInfo != null;
			// The name must match exactly, and that mixer must also support the line.
			if (mixerInfo.getName().equals(name) && AudioSystem.getMixer(mixerInfo).isLineSupported(lineInfo)) {
				return AudioSystem.getMixer(mixerInfo);
			}
		}
		return null;
	}

}
