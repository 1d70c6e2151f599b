package org.apache.thrift;

import java.io.ByteArrayOutputStream;

/**
 * <li>可以访问内部数据
 * <li>可复用
 */
public class TByteArrayOutputStream extends ByteArrayOutputStream {
	/**
	 * The size that reset() shrinks back to and deepReset() reallocates.
	 */
	private final int initialSize;

	/**
	 * @param size
	 *            the initial size. Must not be negative.
	 */
	public TByteArrayOutputStream(int size) {
		super(size);
		this.initialSize = size;
	}

	public TByteArrayOutputStream() {
		// Defaults to a 32-byte initial buffer.
		this(32);
	}

	/**
	 * Gets a reference to the internal byte array. The {@link #size()} method indicates how many bytes contain valid data.
	 */
	public byte[] get() {
		// Bytes past len() are stale. A later write or reset may replace this array, so don't hold
		// the reference across writes.
		return buf;
	}

	/**
	 * Resets the stream and shrinks the buffer back to the initial size if it has grown.
	 */
	@Override
	public void reset() {
		super.reset();
		if (buf.length > initialSize) {
			// The buffer is kept unless it grew; shrinking discards the old array.
			buf = new byte[initialSize];
		}
	}

	/**
	 * Resets the stream and always allocates a fresh buffer of the initial size.
	 */
	public void deepReset() {
		super.reset();
		buf = new byte[initialSize];
	}
	
	public int len() {
		return count;
	}
}
