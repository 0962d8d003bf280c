/*
 * Stand-in for the simulator's native-interface API: an unchecked error whose code the host hands to the
 * application.
 */
package ej.sni;

public class NativeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public NativeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
