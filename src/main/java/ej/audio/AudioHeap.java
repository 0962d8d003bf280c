package ej.audio;

/**
 * Mock of an audio heap to simulate a full audio heap when calling {@link AudioSinkNatives#open(byte[], int[], int)}
 * or {@link AudioSourceNatives#open(byte[], int[], int)} with an unrealistic buffer size.
 */
public class AudioHeap {

	private static final String HEAP_PROPERTY = "s3.audio.heap.size"; //$NON-NLS-1$

	private static final AudioHeap INSTANCE = new AudioHeap();

	private final int heapSize;
	private int usedSize;

	/**
	 * Returns the audio heap instance.
	 */
	public static AudioHeap getInstance() {
		return INSTANCE;
	}

	private AudioHeap() {
		// Defaults to 0 when the property is unset or not an integer, so every positive allocation
		// then fails.
		this.heapSize = Integer.getInteger(HEAP_PROPERTY, 0);
		this.usedSize = 0;
	}

	/**
	 * Allocates a block in the memory.
	 * 
	 * @param blockSize
	 *            the size of the block to allocate.
	 * @return <code>true</code> if the block is successfully allocated, <code>false</code> if there is not enough
	 *         memory in the audio heap.
	 */
	public boolean allocate(int blockSize) {
		// A refused block leaves usedSize unchanged, so no onFree call is needed after a false
		// result.
		if (this.usedSize + blockSize > this.heapSize) {
			return false;
		}
		this.usedSize += blockSize;
		return true;
	}

	/**
	 * Frees a block in the memory.
	 * 
	 * @param blockSize
	 *            the size of the block to free.
	 */
	public void onFree(int blockSize) {
		// Callers must pass the size they allocated; nothing here checks it.
		this.usedSize -= blockSize;
	}
}
