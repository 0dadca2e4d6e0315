// Base class for block-based digest algorithms.
public abstract class BlockDigest
{
    private byte[] buffer;
    private int bufferPos;
    private int totalBytes;
    private int blockSize;

    protected BlockDigest()
    {
        // The subclass's getBlockSize runs here, before the subclass's own fields are initialized,
        // so it must not depend on them.
        blockSize = getBlockSize();
        buffer = new byte[blockSize];
    }

    protected abstract int getBlockSize();
    protected abstract void processBlock(byte[] buffer);
    public abstract byte[] finish(byte[] buf, int pos);

    protected final int getBitCount()
    {
        return totalBytes * 8;
    }

    public void reset()
    {
        totalBytes = 0;
        bufferPos = 0;
    }

    public final void update(byte[] input, int offset, int length) throws DataException
    {
        totalBytes += length;
        // The bit count (bytes * 8) has to fit into an int
        if (totalBytes > 268435455)
		{
            throw new DataException(RdpStrings.getErrorMessage(25));
		}
        
        int remainingSpace;
        // Fills the buffer to a full block, hands it to processBlock and repeats; e.g. with
        // blockSize 64, bufferPos 60 and length 10, it copies 4 bytes, processes the block, then
        // buffers the remaining 6 so bufferPos is 6.
        while (length >= (remainingSpace =
            blockSize - bufferPos))
        {
            System.arraycopy(input, offset, buffer, bufferPos,
                            remainingSpace);

            processBlock(buffer);

            length -= remainingSpace;
            offset += remainingSpace;
            bufferPos = 0;
        }

        if (length > 0)
        {
            System.arraycopy(input, offset, buffer, bufferPos, length);
            bufferPos += length;
        }
    }

    /**
     * finish receives the buffer holding only bufferPos unprocessed bytes.
     */
    public final byte[] digest()
    {
        return finish(buffer, bufferPos);
    }
}
