/**
 * Parses a run of keyed attribute records from a RecordReader. With a table header, it first skips
 * a fixed prefix of 6 bytes in compact form or 7 otherwise, and hands the bytes from there up to
 * dataEnd to tableReader. Each record is then a key byte and an int length. Known keys go to
 * entryReader or to the readTypeN and onType5 handlers, and unknown keys are ignored.
 */
public final class AttributeParser extends BaseAttributeParser
{

    public AttributeParser(ParserContext context)
    {
        super(context);
    }

    private void readAttributes(RecordReader cur, boolean hasTableHeader, boolean isCompactForm)
        throws InvalidRecordException, RecordOverflowException, ParserException
    {
        if(hasTableHeader)
        {
            int offset = isCompactForm ? 6 : 7;
            cur.skip(offset);
            byte tableData[] = new byte[cur.dataEnd - cur.position];
            cur.copyBytes(tableData, 0, cur.position, tableData.length);
            tableReader.setTableData(tableData);
        }
        while(cur.position < cur.limit) 
        {
            int key = cur.readByte();
            int length = cur.readInt();
            // The payload end is taken from the position after the key and length. The reader is
            // moved there after every case, so a handler that reads short, or a key with no
            // handler, does not shift where the next record starts.
            int savedPosition = cur.position + length;
            switch(key)
            {
            default:
                break;

            case 0:
                int userId = cur.readInt();
                entryReader.read(cur, savedPosition, userId);
                break;

            case 1:
                cur.skip(2);
                readType1(cur);
                break;

            case 2:
                cur.skip(2);
                readType2(cur);
                break;

            case 5:
                onType5();
                break;

            case 9:
                readType9(cur);
                break;

            case 10:
                readType10(cur);
                break;
            }
            cur.seek(savedPosition);
        }
    }

    public final void readAttributes(RecordReader cur, boolean hasTableHeader)
        throws InvalidRecordException, RecordOverflowException, ParserException
    {
        // The public entry never selects compact form, so a table header always costs a 7-byte
        // skip.
        readAttributes(cur, hasTableHeader, false);
    }
}
