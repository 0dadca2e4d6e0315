// A cursor over a byte array; ints are 4 bytes, high byte first.
public final class RecordReader
{
    public byte data[];
    public int position = 0;
    // Records are read up to limit; the data runs to dataEnd
    public int limit;
    public int dataEnd;

    public RecordReader(byte data[], int limit)
    {
        this.data = data;
        this.limit = limit;
        this.dataEnd = data.length;
    }

    public int readByte() throws RecordOverflowException
    {
        // Checked against limit rather than the array length, so bytes after limit are reached
        // only through seek and copyBytes.
        if (position >= limit)
            throw new RecordOverflowException("Read at " + position + " past " + limit);
        return data[position++] & 0xff;
    }

    public int readInt() throws RecordOverflowException
    {
        // Four reads build the int: bytes 0x01 0x02 0x03 0x04 give 0x01020304, and a first byte of
        // 0x80 or more makes the result negative.
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | readByte();
        return value;
    }

    public void skip(int n) throws RecordOverflowException
    {
        // A skip that lands exactly on limit is allowed, but the next read then fails.
        if (position + n > limit)
            throw new RecordOverflowException("Skip to " + (position + n) + " past " + limit);
        position += n;
    }

    public void seek(int pos) throws InvalidRecordException
    {
        // Checked against dataEnd, not limit, and pos equal to dataEnd is allowed.
        if (pos < 0 || pos > dataEnd)
            throw new InvalidRecordException("Seek to " + pos + " outside 0.." + dataEnd);
        position = pos;
    }

    public void copyBytes(byte dst[], int dstOff, int srcPos, int len) throws InvalidRecordException
    {
        if (srcPos < 0 || srcPos + len > dataEnd)
            throw new InvalidRecordException("Copy of " + len + " at " + srcPos + " outside the data");
        System.arraycopy(data, srcPos, dst, dstOff, len);
    }
}
