package ej.audio;

import ej.trace.Tracer;

import org.jspecify.annotations.Nullable;

/**
 * Tracer to record trace events related to audio.
 */
public class AudioTracing {

	/**
	 * The audio sink is underrunning.
	 * <p>
	 * This event is sent when the driver has no samples to provide and plays silent.
	 */
	public static final int SINK_UNDERRUN_EVENT = 11;

	/**
	 * The audio source is overrunning.
	 * <p>
	 * This event is sent when the driver cannot record all the samples being provided.
	 */
	public static final int SOURCE_OVERRUN_EVENT = 12;

	/**
	 * Name of the group.
	 */
	private static final String GROUP_NAME = "Audio";

	/**
	 * Number of events defined in the group.
	 */
	private static final int GROUP_EVENT_COUNT = 13;

	/**
	 * Stays null until getTracer is first called.
	 */
	private static @Nullable Tracer tracer;

	private AudioTracing() {
		// Private constructor.
	}

	/**
	 * Gets the tracer assigned to the audio package.
	 *
	 * @return The tracer of the audio package.
	 */
	public static Tracer getTracer() {
		// The field is read once, so the null check and the return use the same value.
		var localTracer = AudioTracing.tracer;
		if (localTracer == null) {
			// Created on the first call only; later calls return the stored instance.
			localTracer = new Tracer(GROUP_NAME, GROUP_EVENT_COUNT);
			AudioTracing.tracer = localTracer;
		}
		return localTracer;
	}
}
