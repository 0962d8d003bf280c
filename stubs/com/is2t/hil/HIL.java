/*
 * Stand-in for the device simulator's interface to this mock. The simulator and the application share one JVM
 * here, so there is no content to copy between them; native resources are kept until unregistered and closed when
 * the JVM exits, as the simulator does when the application stops.
 */
package com.is2t.hil;

import ej.sni.NativeResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HIL {

	private static final HIL INSTANCE = new HIL();

	private final Map<Integer, Closeable> resources = new HashMap<>();
	private int nextResourceId = 1;

	private HIL() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::closeResources));
	}

	public static HIL getInstance() {
		return INSTANCE;
	}

	public void refreshContent(byte[] array) {
		// Nothing to copy: the application's array is this array.
	}

	public void refreshContent(int[] array) {
		// Nothing to copy: the application's array is this array.
	}

	public void refreshContent(byte[] array, int offset, int length) {
		// Nothing to copy: the application's array is this array.
	}

	public void flushContent(byte[] array, int offset, int length) {
		// Nothing to copy: the application's array is this array.
	}

	public synchronized NativeResource registerNativeResource(Closeable closer) {
		int resourceId = this.nextResourceId++;
		this.resources.put(resourceId, closer);
		return new NativeResource(resourceId);
	}

	public synchronized void unregisterNativeResource(int resourceId) {
		this.resources.remove(resourceId);
	}

	private void closeResources() {
		List<Closeable> closers;
		synchronized (this) {
			closers = new ArrayList<>(this.resources.values());
		}
		for (Closeable closer : closers) {
			try {
				closer.close();
			} catch (IOException | RuntimeException e) {
				System.err.println("Cannot close native resource: " + e);
			}
		}
	}
}
