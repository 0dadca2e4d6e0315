import java.util.Hashtable;

// What the attribute parser read, for its caller.
public final class ParserContext
{
    public byte tableData[] = null;
    // User id (Integer) to the bytes of its entry
    public Hashtable entries = new Hashtable();
    public int type1;
    public int type2;
    public int type9;
    public int type10;
    public boolean type5Seen = false;
}
