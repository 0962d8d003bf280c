/*
 * A ring buffer guarded by the object's monitor: write appends at readIndex + usedSize modulo the
 * capacity, and the private read takes from readIndex. Every change calls notifyAll so that
 * waiters in read and waitFreeSpace recheck their condition. write itself does not block, so a
 * writer waits with waitFreeSpace and checks getFreeSize first. The readerWaiting flag lets
 * isDrained tell an empty pipe whose reader is done with its last bytes from one that is still
 * handing them on.
 */
package ej.audio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bounded byte buffer between one writing thread and one reading thread.
 */
public class Pipe {

	private final byte[] buffer;
	private int readIndex;
	/**
	 * Number of unread bytes, from 0 to the capacity.
	 */
	private int usedSize;
	private boolean closed;
	/**
	 * Set while the reader waits for bytes, that is once it has handed on everything it read before.
	 */
	private boolean readerWaiting;

	/**
	 * @param size
	 *            the capacity of the pipe, in bytes.
	 */
	public Pipe(int size) {
		this.buffer = new byte[size];
	}

	/**
	 * Copies bytes into the pipe. The caller must have checked that {@link #getFreeSize()} is at least
	 * <code>length</code>.
	 *
	 * @throws IOException
	 *             if the pipe is closed.
	 */
	public synchronized void write(byte[] array, int offset, int length) throws IOException {
		if (this.closed) {
			throw new IOException("Pipe closed");
		}
		int capacity = this.buffer.length;
		// Example: with capacity 8, readIndex 6, usedSize 1 and 4 bytes written, writeIndex is 7;
		// 1 byte goes at index 7 and 3 wrap to indices 0 to 2.
		int writeIndex = (this.readIndex + this.usedSize) % capacity;
		int firstPart = Math.min(length, capacity - writeIndex);
		System.arraycopy(array, offset, this.buffer, writeIndex, firstPart);
		System.arraycopy(array, offset + firstPart, this.buffer, 0, length - firstPart);
		this.usedSize += length;
		notifyAll();
	}

	public synchronized int getFreeSize() {
		return this.buffer.length - this.usedSize;
	}

	/**
	 * Returns whether everything written has been taken and handed on: the pipe is empty and its reader waits for
	 * more, or the pipe is closed.
	 */
	public synchronized boolean isDrained() {
		return this.usedSize == 0 && (this.readerWaiting || this.closed);
	}

	/**
	 * Returns once <code>bytes</code> bytes are free, the pipe is closed or <code>timeoutMs</code> milliseconds have
	 * passed.
	 */
	public synchronized void waitFreeSpace(int bytes, int timeoutMs) throws InterruptedException {
		long endTime = System.nanoTime() + timeoutMs * 1000000L;
		while (!this.closed && getFreeSize() < bytes) {
			// Waits in whole milliseconds. A remainder under 1 ms returns instead of calling
			// wait(0), which would wait with no limit.
			long remainingMs = (endTime - System.nanoTime()) / 1000000;
			if (remainingMs <= 0) {
				return;
			}
			wait(remainingMs);
		}
	}

	/**
	 * Drops what is unread and wakes every waiter; later writes fail and reads reach the end of the stream.
	 */
	public synchronized void close() {
		this.closed = true;
		// Zeroing usedSize makes isDrained true at once.
		this.usedSize = 0;
		notifyAll();
	}

	/**
	 * Returns a stream whose reads block until at least one byte is in the pipe and return what there is, or -1
	 * once the pipe is closed.
	 */
	public InputStream asInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				// Single-byte reads are not supported; callers must use the array form.
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] array, int offset, int length) throws IOException {
				return Pipe.this.read(array, offset, length);
			}
		};
	}

	private synchronized int read(byte[] array, int offset, int length) throws IOException {
		while (this.usedSize == 0 && !this.closed) {
			this.readerWaiting = true;
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while reading the pipe", e);
			}
		}
		// Cleared once bytes arrive, so isDrained stays false while the reader hands on what it
		// takes.
		this.readerWaiting = false;
		if (this.closed) {
			return -1;
		}
		int capacity = this.buffer.length;
		int count = Math.min(length, this.usedSize);
		int firstPart = Math.min(count, capacity - this.readIndex);
		System.arraycopy(this.buffer, this.readIndex, array, offset, firstPart);
		// Wraps like write: this copy takes whatever did not fit before the end of the array, or
		// nothing.
		System.arraycopy(this.buffer, 0, array, offset + firstPart, count - firstPart);
		this.readIndex = (this.readIndex + count) % capacity;
		this.usedSize -= count;
		// Wakes a writer blocked in waitFreeSpace now that space is free.
		notifyAll();
		return count;
	}
}
