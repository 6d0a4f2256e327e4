/*
 * Compact integer storage with a fixed byte width per value. Builder appends values into
 * fixed-size blocks, clamping each one to the range the width can hold. build() concatenates the
 * used part of the blocks into one array, which ValueArray decodes by index. Each value is stored
 * big-endian as sign and magnitude.
 */
package app.storage2;

import java.util.ArrayList;

/**
 * <p>Store integer array</p>
 * <p>Each value takes valueSize bytes (1 to 4),
 * the top bit of the first byte holds the sign.</p>
 */
public class ValueArray
{
    private final int valueSize;
    private final byte[] data;

    private ValueArray(int valueSize, byte[] values)
    {
        this.valueSize = valueSize;
        this.data = values;
    }

    public int count()
    {
        // Integer division; build() always produces a length that is an exact multiple of
        // valueSize.
        return data.length / valueSize;
    }

    public int getValue(int index)
    {
        // index now becomes a byte offset; for example, width 2 and index 3 give offset 6, which
        // needs bytes 6 and 7 to exist.
        index *= valueSize;
        if ((index < 0) || (index + valueSize > data.length)) {
            throw new IllegalArgumentException("index=" + index + ",mValueSize=" + valueSize + ",mValueData.length=" + data.length);
        }
        boolean negative;
        int count = 0;
        // When the sign bit is set, the first byte contributes only its low seven bits; for
        // example, at width 2 the bytes 81 2C decode to -(0x01 << 8 | 0x2C) = -300.
        if ((data[index++] & 0x80) != 0) {
            negative = true;
            count |= (data[index - 1] & 0x7f);
        }
        else {
            negative = false;
            count |= (data[index - 1] & 0xff);
        }

        for (int i = 1 ; i < valueSize ; ++i) {
            count <<= 8;
            count |= (data[index++] & 0xff);
        }

        if (negative) {
            return -count;
        }
        else {
            return count;
        }
    }

    public static class Builder
    {
        private final int valueSize;
        private final int maxValue;
        private final int blockSize;
        int count = 0;
        private final ArrayList blocks;

        public Builder(int valueSize, int blockSize)
        {
            if ((valueSize < 1) || (valueSize > 4)) {
                throw new IllegalArgumentException("valueSize=" + valueSize);
            }
            this.valueSize = valueSize;
            // The first byte has seven usable bits and each further byte has eight: width 1 gives
            // 127, width 2 gives 32767, width 4 gives 0x7FFFFFFF.
            int maxVal = 0x7f;
            for (int i = 1; i < valueSize; i++) {
                maxVal = (maxVal << 8) | 0xff;
            }
            this.maxValue = maxVal;

            this.blockSize = blockSize;
            this.blocks = new ArrayList();
        }

        public void add(int value)
        {
            // The block comes from count / blockSize and the slot from the remainder; for example,
            // blockSize 4 and count 9 give block 2, slot 1. A new block is allocated only when its
            // first slot is reached.
            final int blockIndex = count / blockSize;
            int offset = count - blockIndex * blockSize;
            if (blockIndex > blocks.size()) {
                throw new RuntimeException("index error");
            }
            if (blockIndex == blocks.size()) {
                blocks.add(new byte[blockSize * valueSize]);
            }

            ++count;

            // Clamping to ±maxValue keeps the magnitude within the available bits; at width 1, 200
            // is stored as 127 and -200 as -127. At width 4, Integer.MIN_VALUE becomes
            // -0x7FFFFFFF, whose negation fits in an int.
            if (value > maxValue) {
                value = maxValue;
            }
            else if (value < -maxValue) {
                value = -maxValue;
            }

            boolean negative;
            if (value < 0) {
                negative = true;
                value = -value;
            }
            else {
                negative = false;
            }

            final byte[] bytes = (byte[])blocks.get(blockIndex);

            offset *= valueSize;

            if (negative) {
                bytes[offset++] = (byte)(((value >> ((valueSize - 1) * 8)) & 0x7f) | 0x80);
            }
            else {
                bytes[offset++] = (byte)((value >> ((valueSize - 1) * 8)) & 0x7f);
            }
            for (int i = valueSize - 2; i >= 0; --i) {
                bytes[offset++] = (byte)((value >> (i * 8)) & 0xff);
            }
        }

        public ValueArray build()
        {
            final byte[] blocksTobeWritten = new byte[count * valueSize];
            // Full blocks are copied whole and only the used values of the last partial block are
            // copied; for example, count 9 and blockSize 4 give two full blocks plus one value.
            final int nBlockCount = count / blockSize;
            final int nsz = count - nBlockCount * blockSize;
            final int nBlock = blockSize * valueSize;
            int offset = 0;

            for (int i = 0; i < nBlockCount; i++) {
                final byte[] bytes = (byte[])blocks.get(i);
                System.arraycopy(bytes, 0, blocksTobeWritten, offset, nBlock);
                offset += nBlock;
            }
            if (nsz > 0) {
                final byte[] blocks = (byte[])this.blocks.get(nBlockCount);
                System.arraycopy(blocks, 0, blocksTobeWritten, offset, nsz * valueSize);
            }

            return new ValueArray(valueSize, blocksTobeWritten);
        }

        public void clear()
        {
            count = 0;
            blocks.clear();
            // trimToSize() also releases the list's backing capacity, not just its entries.
            blocks.trimToSize();
        }

        public int size()
        {
            return count;
        }
    }
}
