package ej.audio;

/**
 * Constants related to {@link ej.sni.NativeIOException} thrown by the {@link AudioSinkNatives} and
 * {@link AudioSourceNatives} classes.
 */
public class AudioExceptionConstants {

    /**
     * The error code thrown by a call to {@link AudioSourceNatives#open(byte[], int[], int)} or
     * {@link AudioSinkNatives#open(byte[], int[], int)} if there is no audio input or output device available.
     */
    public static final int UNAVAILABLE_DEVICE = -1;

    /**
     * The error code thrown by a call to {@link AudioSourceNatives#open(byte[], int[], int)} or
     * {@link AudioSinkNatives#open(byte[], int[], int)} if the format is not supported.
     */
    public static final int UNSUPPORTED_FORMAT = -2;

    /**
     * The error code thrown by a call to {@link AudioSourceNatives#open(byte[], int[], int)} or
     * {@link AudioSinkNatives#open(byte[], int[], int)} if the buffer size is greater than the size of the audio heap.
     */
    public static final int OUT_OF_MEMORY = -3;

    /**
     * The error code thrown by a call to {@link AudioSourceNatives#open(byte[], int[], int)} or
     * {@link AudioSinkNatives#open(byte[], int[], int)} if the buffer size is not supported.
     */
    public static final int UNSPECIFIED_OPEN_ERROR = -4;

    /**
     * Hidden constructor.
     */
    private AudioExceptionConstants() {
    }

}
