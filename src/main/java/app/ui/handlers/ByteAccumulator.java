package app.ui.handlers;

import java.nio.ByteBuffer;

/** A growable byte array that appends data read from byte buffers. */
public final class ByteAccumulator implements Cloneable {
    // Internal data buffer
    public byte[] data;
    // Start offset of valid data in the buffer
    public int offset;
    // Current length of valid data
    public int length;
    // Whether the data buffer is shared with a clone and must be copied before writing
    public boolean shared = false;

    /**
     * Appends data from a ByteBuffer to the accumulator.
     * Resizes and copies data if necessary.
     *
     * @param buffer The source ByteBuffer.
     * @param size The size of data to copy.
     */
    public final void append(ByteBuffer buffer, int size) {
        // Example: capacity 8, length 5, appending 4 gives 9, so a new array of max(16, 9) = 16 is
        // made.
        int newLength = length + size;
        // A shared array is always copied first, so writes never land in an array a clone still
        // reads.
        if (shared || newLength > data.length) {
            // Resize buffer if shared or insufficient space
            byte[] newData = new byte[Math.max(Math.max(data.length << 1, newLength), length)];
            System.arraycopy(data, offset, newData, 0, length);
            data = newData;
            offset = 0;
            shared = false;
        } else if (offset + newLength > data.length) {
            // Shift data to beginning if reaching end of buffer
            System.arraycopy(data, offset, data, 0, length);
            offset = 0;
        }
        // Read from the source buffer into internal array
        buffer.get(data, offset + length, size);
        length = newLength;
    }

    @Override
    public final Object clone() {
        ByteAccumulator clone = new ByteAccumulator();
        // The clone shares the array and is flagged shared, so its first append copies before
        // writing.
        clone.data = data;
        clone.offset = offset;
        clone.length = length;
        clone.shared = true;
        // The original reads the same array, so its next append copies too instead of shifting it.
        shared = true;
        return clone;
    }

    @Override
    public final String toString() {
        // Decodes with the platform default charset.
        return new String(data, offset, length);
    }
}
