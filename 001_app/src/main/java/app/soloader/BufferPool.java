/*
 * Hands out direct, native-order byte buffers and reuses items from the inherited free list.
 * obtain pops an item or creates one, regrows it when it is too small, then pushes it onto the
 * in-use list at head.
 */
package app.soloader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class BufferPool extends Pool<BufferPool.PooledBuffer> {

    public PooledBuffer head;

    public static final class PooledBuffer extends PoolItem<PooledBuffer> {

        public ByteBuffer bytes;

        public ShortBuffer shorts;

        public FloatBuffer floats;

        public int capacity;
    }

    public final PooledBuffer obtain(final int capacity) {
        PooledBuffer buffer;
        PooledBuffer freeItem = this.free;
        if (freeItem == null) {
            buffer = new PooledBuffer();
        } else {
            // take the first item off the free list
            this.free = freeItem.next;
            freeItem.next = null;
            buffer = freeItem;
        }

        // Grows only when too small, with a 32768-byte minimum: asking for 100 allocates 32768,
        // while asking for 40000 allocates exactly 40000. The short and float views are cleared
        // because they wrapped the old bytes.
        if (buffer.capacity < capacity) {
            int capacity2 = capacity >= 32768 ? capacity : 32768;
            buffer.bytes = ByteBuffer.allocateDirect(capacity2).order(ByteOrder.nativeOrder());
            buffer.capacity = capacity2;
            buffer.shorts = null;
            buffer.floats = null;
        }

        PooledBuffer head = this.head;
        if (buffer.next != null) {
            throw new IllegalArgumentException("'item' is a list");
        }
        buffer.next = head;
        this.head = buffer;
        return buffer;
    }
}
