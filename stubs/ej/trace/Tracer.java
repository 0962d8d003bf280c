/*
 * Stand-in for the runtime's trace recorder: each event is logged, with its group and id, at FINE.
 */
package ej.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracer {

	private static final Logger LOGGER = Logger.getLogger(Tracer.class.getName());

	private final String group;

	public Tracer(String group, int eventCount) {
		this.group = group;
	}

	public void recordEvent(int eventId) {
		LOGGER.log(Level.FINE, "{0} event {1}", new Object[] { this.group, Integer.valueOf(eventId) });
	}
}
