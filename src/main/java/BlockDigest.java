// Base class for block-based digest algorithms.
public abstract class BlockDigest
{
    private byte[] buffer;
    private int bufferPos;
    private int totalBytes;
    private int blockSize;

    protected BlockDigest()
    {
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

    public final void update(byte[] hashBuffer, int offset, int lenbits) throws DataException
    {
        totalBytes += lenbits;
        // The bit count (bytes * 8) has to fit into an int
        if (totalBytes > 268435455)
		{
            throw new DataException(RdpStrings.getErrorMessage(25));
		}
        
        int remainingSpace;
        while (lenbits >= (remainingSpace =
            blockSize - bufferPos))
        {
            System.arraycopy(hashBuffer, offset, buffer, bufferPos,
                            remainingSpace);

            processBlock(buffer);

            lenbits -= remainingSpace;
            offset += remainingSpace;
            bufferPos = 0;
        }

        if (lenbits > 0)
        {
            System.arraycopy(hashBuffer, offset, buffer, bufferPos, lenbits);
            bufferPos += lenbits;
        }
    }

    public final byte[] digest()
    {
        return finish(buffer, bufferPos);
    }
}
