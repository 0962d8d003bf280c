/*
 * Opens a TCP connection once and writes audio bytes to it. The first write error turns every
 * later send into a no-op, so callers never get an exception from send. close closes the socket.
 */
package ej.audio.sink;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends audio bytes to a TCP listener.
 */
public class TcpAudioSender {

	private static final Logger LOGGER = Logger.getLogger(TcpAudioSender.class.getName());

	private final Socket socket;
	private final OutputStream outputStream;
	/**
	 * Set after the first I/O error; nothing is sent after it.
	 */
	private boolean failed;

	/**
	 * Connects to the listener.
	 *
	 * @throws IOException
	 *             if the connection fails.
	 */
	public TcpAudioSender(String host, int port) throws IOException {
		this.socket = new Socket(host, port);
		this.outputStream = this.socket.getOutputStream();
	}

	/**
	 * Writes the bytes; on an I/O error, logs it once and stops sending.
	 */
	public void send(byte[] array, int offset, int length) {
		if (this.failed) {
			return;
		}
		try {
			// The failed flag is set only here, on the first failure, and is never cleared.
			this.outputStream.write(array, offset, length);
		} catch (IOException e) {
			this.failed = true;
			LOGGER.log(Level.WARNING, "Cannot send audio over TCP, stop sending: {0}", e.getMessage());
		}
	}

	public void close() {
		try {
			// Closing the socket also closes its output stream.
			this.socket.close();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot close TCP audio sender: {0}", e.getMessage());
		}
	}
}
