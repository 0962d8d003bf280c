/*
 * Stand-in for the simulator's native-interface API: an I/O error whose code the host hands to the application.
 */
package ej.sni;

import java.io.IOException;

public class NativeIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
