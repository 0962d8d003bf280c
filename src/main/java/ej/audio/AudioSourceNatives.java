package ej.audio;

import android.util.Base64InputStream;

import com.is2t.hil.HIL;

import ej.audio.util.G711InputStream;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;
import ej.sni.SNI;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * A mock implementation of the audio source library, using the Javax.Sound API.
 */
public class AudioSourceNatives {

    private static final Logger LOGGER = Logger.getLogger(AudioSourceNatives.class.getName());

    private static final String BASE_64_PCM = "Base64(PCM)"; //$NON-NLS-1$
    private static final String BASE_64_G711 = "Base64(G711)"; //$NON-NLS-1$
    public static final String PCM = "PCM"; //$NON-NLS-1$
    public static final String G_711 = "G711"; //$NON-NLS-1$

    /**
     * State of one open source: the resource id to unregister, the heap size to free, the line,
     * and the stream that readBuffer reads.
     */
    private static class AudioSource {
        private final int resourceId;
        private final int bufferSize;
        private final TargetDataLine line;
        private final InputStream inputStream;

        private AudioSource(int resourceId, int bufferSize, TargetDataLine line,
                InputStream inputStream) {
            this.resourceId = resourceId;
            this.bufferSize = bufferSize;
            this.line = line;
            this.inputStream = inputStream;
        }
    }

    private static final Map<Integer, AudioSource> SOURCES = new HashMap<>();
    private static final AudioHeap AUDIO_HEAP = AudioHeap.getInstance();
    private static int nextSourceHandle = 0;

    /**
     * Hidden constructor.
     */
    private AudioSourceNatives() {
    }

    /**
     * @param formatEncoding
     *            reference to a string describing the encoding format of the output buffers. Can be one of the
     *            following values:
     *            <ul>
     *            <li><code>PCM</code>: the format used by all the processing modules.
     *            <li><code>Base64(PCM)</code>: ASCII encoding of the PCM samples.
     *            <li><code>G711</code>: G711 encoding of the samples.
     *            <li><code>Base64(G711)</code>: ASCII encoding of the G711 samples.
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
     *            <li>for <code>G711</code> and <code>Base64(G711)</code>:
     *            <ul>
     *            <li>numberOfChannels: the number of channels.
     *            <li>algorithm: the G711 algorithm.
     *            </ul>
     *            </ul>
     * @param bufferSize
     *            the size of the output buffers that will be read from <code>readBuffer()</code>.
     * @return the handle of the newly opened audio source.
     * @throws NativeIOException
     *             if a source is already open, if the <code>formatEncoding</code> is invalid, if the
     *             <code>formatParameters</code> length is not valid, if the buffer size is not supported, if the input
     *             device is unavailable or if there is not enough memory in the audio heap.
     */
    public static int open(byte[] formatEncoding, int[] formatParameters, int bufferSize) throws NativeIOException {
        int sampleRate = 0;
        int numChannels = 0;
        int bitDepth = 0;
        boolean isBigEndian = false;
        boolean isSigned = false;
        int algorithm = 0;

        // Only one source may be open. This is checked before anything is read or allocated.
        if (!SOURCES.isEmpty()) {
            throw new NativeIOException(-1, "A source is already open");
        }

        HIL.getInstance().refreshContent(formatEncoding);
        String encodingString = SNI.toJavaString(formatEncoding);
        HIL.getInstance().refreshContent(formatParameters);
        switch (encodingString) {
        case PCM:
        case BASE_64_PCM:
            // PCM parameters, in order: sample rate, channels, bits per sample, big-endian flag,
            // signed flag.
            if (formatParameters.length != 5) {
                throw new NativeIOException(AudioExceptionConstants.UNSUPPORTED_FORMAT,
                        "Number of parameters invalid for PCM");
            }
            sampleRate = formatParameters[0];
            numChannels = formatParameters[1];
            bitDepth = formatParameters[2];
            // For both flags, any value other than 1 means false.
            isBigEndian = formatParameters[3] == 1;
            isSigned = formatParameters[4] == 1;
            break;
        case G_711:
        case BASE_64_G711:
            if (formatParameters.length != 2) {
                throw new NativeIOException(AudioExceptionConstants.UNSUPPORTED_FORMAT, "G711");
            }

            sampleRate = 8000; // Not expected as an input

            // Samples are always recorded on 16 bits
            bitDepth = 16;

            // G711 parameters, in order: channels, then algorithm.
            numChannels = formatParameters[0];
            algorithm = formatParameters[1];
            // Capture is signed 16-bit PCM; isBigEndian stays false, so the samples are little
            // endian.
            isSigned = true;
            break;
        default:
            throw new NativeIOException(AudioExceptionConstants.UNSUPPORTED_FORMAT, "Encoding not supported");
        }

        // These are only assertions. With assertions off, zero channels makes frameSize 0, and the
        // modulo below throws ArithmeticException.
        assert numChannels > 0;
        assert bitDepth > 0;
        // Example: 2 channels of 16 bits give 4-byte frames, so a buffer size of 4096 passes and
        // 4098 fails.
        int frameSize = numChannels * bitDepth / 8;
        if (bufferSize % frameSize != 0) {
            throw new NativeIOException(AudioExceptionConstants.UNSPECIFIED_OPEN_ERROR,
                    "Buffer size not supported (not a multiple of frame size)");
        }

        AudioFormat format = new AudioFormat(sampleRate, bitDepth, numChannels, isSigned, isBigEndian);
        TargetDataLine line;
        try {
            // The same cached line serves every source and is reopened here with this format.
            line = AudioLines.getTargetLine();
            line.open(format, bufferSize);
        } catch (IOException e) {
            throw new NativeIOException(AudioExceptionConstants.UNAVAILABLE_DEVICE,
                    "Invalid audio input device " + e.getMessage());
        } catch (LineUnavailableException | IllegalArgumentException e) {
            throw new NativeIOException(AudioExceptionConstants.UNSUPPORTED_FORMAT, "Format not supported");
        }

        // The line may grant a different buffer size than requested; a warning is logged and open
        // continues.
        int actualBufferSize = line.getBufferSize();
        if (actualBufferSize != bufferSize) {
            LOGGER.warning("Audio source buffer size is too big for mock implementation. Recommended maximum size: "
                    + actualBufferSize + ".");
        }

        // The heap is allocated after the line is opened, so a failure here must close the line
        // again.
        if (!AUDIO_HEAP.allocate(bufferSize)) {
            line.close();
            throw new NativeIOException(AudioExceptionConstants.OUT_OF_MEMORY, "Not enough memory in audio heap");
        }

        // A handle is consumed only after every check has passed.
        int sourceHandle = nextSourceHandle++;
        // Closing the registered resource runs close(int) for this handle.
        NativeResource resource = HIL.getInstance().registerNativeResource(new Closeable() {
            @Override
            public void close() throws IOException {
                AudioSourceNatives.close(sourceHandle);
            }
        });

        InputStream inputStream = AudioLines.createTargetLineInputStream(line);
        // PCM reads the line directly. G711 encodes the samples, and the Base64 variants wrap the
        // encoded bytes as ASCII.
        switch (encodingString) {
        case BASE_64_PCM:
            inputStream = new Base64InputStream(inputStream, 2, true);
            break;
        case G_711:
            inputStream = new G711InputStream(inputStream, algorithm);
            break;
        case BASE_64_G711:
            inputStream = new Base64InputStream(new G711InputStream(inputStream, algorithm), 2, true);
            break;
        default:
            break;
        }

        AudioSource audioSource = new AudioSource(resource.getResourceId(), bufferSize, line, inputStream);
        SOURCES.put(sourceHandle, audioSource);
        // Capture starts only after the source is stored, so readBuffer can find it.
        line.start();

        return sourceHandle;
    }

    /**
     * @param sourceHandle
     *            the handle of the source to close.
     */
    public static void close(int sourceHandle) {
        // For an unknown handle this is null, and the next line throws NullPointerException.
        AudioSource audioSource = getAudioSource(sourceHandle);
        HIL.getInstance().unregisterNativeResource(audioSource.resourceId);
        // The line is closed before the stream. A failure closing the stream is only logged; the
        // source is still removed and its heap block freed.
        audioSource.line.close();
        try {
            audioSource.inputStream.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "I/O error when closing the source input stream", e);
        }
        SOURCES.remove(sourceHandle);
        AUDIO_HEAP.onFree(audioSource.bufferSize);
    }

    /**
     * @param sourceHandle
     *            the handle of the source to read to.
     * @param array
     *            the buffer in which to write the samples.
     * @param offset
     *            the start offset in the buffer.
     * @param maxSize
     *            the maximum number of bytes to read.
     * @param timeout
     *            the maximum time to wait to return if no sample is available, in milliseconds.
     * @return the number of bytes actually read. Returns 0 if no sample is available.
     */
    public static int readBuffer(int sourceHandle, byte[] array, int offset, int maxSize, int timeout) {
        AudioSource audioSource = getAudioSource(sourceHandle);
        TargetDataLine line = audioSource.line;
        // Uses the line's actual buffer size, which may differ from the size requested at open.
        int bufferSize = line.getBufferSize();
        int bytesRead = 0;

        // Example: a 20 ms timeout ends 20,000,000 ns from now. A timeout of 0 or less allows
        // exactly one read attempt.
        long endTime = System.nanoTime() + timeout * 1000000L;
        long remainingTime = 0;

        boolean continueLoop = true;
        do {
            // A full line buffer is traced as an overrun; the read still goes ahead.
            if (line.available() >= bufferSize) {
                AudioTracing.getTracer().recordEvent(AudioTracing.SOURCE_OVERRUN_EVENT);
            }
            try {
                // The wrapped stream may return fewer than maxSize bytes; each raw line read is
                // capped at 512 bytes.
                bytesRead = audioSource.inputStream.read(array, offset, maxSize);

                remainingTime = endTime - System.nanoTime();
                // Sleeps only when nothing was read and time remains. Example: 2.3 ms left sleeps
                // 3 ms, because the division truncates and 1 is added; 40 ms left sleeps 5 ms.
                if (bytesRead <= 0 && remainingTime > 0) {
                    // Wait at most 5 ms, or the remaining time if it is shorter
                    Thread.sleep(Math.min(5, (remainingTime / 1000000) + 1));
                }
            } catch (IOException e) {
                // An I/O error ends the loop, and the method returns the count from the last
                // completed read, or 0.
                LOGGER.log(Level.WARNING, "This exception should not have been thrown", e);
                continueLoop = false;
            } catch (@SuppressWarnings("unused") InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interrupt.
                Thread.currentThread().interrupt();
                continueLoop = false;
            }
        } while (bytesRead <= 0 && remainingTime > 0 && continueLoop);

        // Only the bytes actually read are flushed; a count of zero or less flushes nothing.
        if (bytesRead > 0) {
            HIL.getInstance().flushContent(array, offset, bytesRead);
        }

        return bytesRead;
    }

    /**
     * Returns null for a handle that is not in SOURCES.
     */
    private static AudioSource getAudioSource(int sourceHandle) {
        return SOURCES.get(sourceHandle);
    }

}
