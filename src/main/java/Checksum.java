// CRC-32 (the polynomial of zip and PNG).
public final class Checksum
{
    /**
     * Starts at all ones and getValue inverts it, so no input gives 0.
     */
    private int crc = 0xffffffff;

    public void update(byte data[], int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            crc ^= data[i] & 0xff;
            // Eight shift steps per byte, XORing in the reflected polynomial whenever the low bit
            // was set.
            for (int b = 0; b < 8; b++)
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xedb88320 : 0);
        }
    }

    public long getValue()
    {
        return ~crc & 0xffffffffL;
    }
}
