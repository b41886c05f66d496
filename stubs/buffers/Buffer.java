// Stand-in for a library's pooled buffer: a byte buffer of a fixed capacity.
package buffers;

public final class Buffer {
    public final byte[] data;

    public Buffer(int capacity) {
        data = new byte[capacity];
    }
}
