/*
 * Stand-in for the simulator's native-interface API: a resource registered with HIL, known by its id.
 */
package ej.sni;

public class NativeResource {

	private final int resourceId;

	public NativeResource(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return this.resourceId;
	}
}
