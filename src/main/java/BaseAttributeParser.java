// Readers for the record types of the attribute parser; each keeps what it read in the context.
public abstract class BaseAttributeParser
{
    /**
     * Shared with the caller, which reads the results from it after parsing; each reader here
     * writes into it.
     */
    protected final ParserContext context;
    protected final TableReader tableReader = new TableReader();
    protected final EntryReader entryReader = new EntryReader();

    public BaseAttributeParser(ParserContext context)
    {
        this.context = context;
    }

    public final class TableReader
    {
        public void setTableData(byte tableData[])
        {
            context.tableData = tableData;
        }
    }

    public final class EntryReader
    {
        // Reads the entry's bytes from the cursor up to end
        public void read(RecordReader cur, int end, int userId) throws ParserException
        {
            // The entry spans from the cursor position to end, so end must not lie before that
            // position.
            byte entry[] = new byte[end - cur.position];
            cur.copyBytes(entry, 0, cur.position, entry.length);
            // Moves the cursor past the entry; seek checks end against the data end, not the
            // record limit.
            cur.seek(end);
            // A repeated user id replaces the earlier entry.
            context.entries.put(new Integer(userId), entry);
        }
    }

    protected void readType1(RecordReader cur) throws ParserException
    {
        // Each of these reads takes four bytes, high byte first, and fails past the reader's
        // limit.
        context.type1 = cur.readInt();
    }

    protected void readType2(RecordReader cur) throws ParserException
    {
        context.type2 = cur.readInt();
    }

    protected void onType5()
    {
        context.type5Seen = true;
    }

    protected void readType9(RecordReader cur) throws ParserException
    {
        context.type9 = cur.readInt();
    }

    protected void readType10(RecordReader cur) throws ParserException
    {
        context.type10 = cur.readInt();
    }
}
