/*
 * Builds byte streams of records, each a key byte, a 4-byte big-endian length and a body, and
 * feeds them through RecordReader to AttributeParser, then checks what it leaves in ParserContext.
 * JUnit makes a new instance for each test, so out and context start empty every time. record
 * returns this so calls chain, and raw body bytes go in through .out.write.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class AttributeParserTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ParserContext context = new ParserContext();

    private void writeInt(int v) {
        // Big-endian: shifts 24, 16, 8, 0 and write keeps the low 8 bits, so 1010 gives 00 00 03
        // F2.
        for (int i = 24; i >= 0; i -= 8) out.write(v >> i);
    }

    /**
     * The length is written as given, not counted from ints, so a test can declare a length that
     * disagrees with the body.
     */
    private AttributeParserTest record(int key, int length, int... ints) {
        out.write(key);
        writeInt(length);
        for (int v : ints) writeInt(v);
        return this;
    }

    private RecordReader reader() {
        byte[] data = out.toByteArray();
        return new RecordReader(data, data.length);
    }

    @Test
    public void eachRecordTypeIsRead() throws Exception {
        // Types 1 and 2 have two bytes before their int, hence a length of 6.
        record(1, 6).out.write(new byte[2]);
        writeInt(11);
        record(2, 6).out.write(new byte[2]);
        writeInt(22);
        record(5, 3).out.write(new byte[3]);
        // Key 0 has length 7: a 4-byte id, 42, then the 3 bytes stored under that id.
        record(9, 4, 99).record(10, 4, 1010).record(0, 7, 42).out.write(new byte[] {7, 8, 9});
        new AttributeParser(context).readAttributes(reader(), false);
        assertEquals(11, context.type1);
        assertEquals(22, context.type2);
        assertTrue(context.type5Seen);
        assertEquals(99, context.type9);
        assertEquals(1010, context.type10);
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) context.entries.get(42));
    }

    @Test
    public void unknownKeysAndUnreadBytesAreSkipped() throws Exception {
        record(77, 3).out.write(new byte[] {9, 10, 1});
        // Type 9 declares 8 bytes but only its first int, 5, is used; the remaining 4 are skipped,
        // so type 10 still reads 6.
        record(9, 8, 5, -1).record(10, 4, 6);
        new AttributeParser(context).readAttributes(reader(), false);
        assertEquals(5, context.type9);
        assertEquals(6, context.type10);
    }

    @Test
    public void tableHeaderIsSevenBytesOrSixCompact() throws Exception {
        // With the table flag the first 7 bytes are a header, and the 9 bytes after it (1 key + 4
        // length + 4 int) are kept as tableData.
        out.write(new byte[7]);
        record(9, 4, 3);
        byte[] records = new byte[9];
        System.arraycopy(out.toByteArray(), 7, records, 0, 9);
        new AttributeParser(context).readAttributes(reader(), true);
        assertArrayEquals(records, context.tableData);
        assertEquals(3, context.type9);

        out.reset();
        out.write(new byte[6]);
        record(9, 4, 4);
        // The three-argument overload is private, so reflection reaches it; with its last argument
        // true the header is 6 bytes.
        Method compact = AttributeParser.class.getDeclaredMethod("readAttributes", RecordReader.class, boolean.class, boolean.class);
        compact.setAccessible(true);
        compact.invoke(new AttributeParser(context), reader(), true, true);
        assertEquals(records.length, context.tableData.length);
        assertEquals(4, context.type9);
    }

    @Test
    public void recordsRunningPastTheEndAreRefused() throws Exception {
        // A declared length of 40 runs past the 9 bytes present, giving InvalidRecordException.
        record(9, 40, 1);
        try {
            new AttributeParser(context).readAttributes(reader(), false);
            fail();
        } catch (InvalidRecordException expected) {
        }
        out.reset();
        // A length of 2 is shorter than the 4-byte int type 9 reads, giving
        // RecordOverflowException.
        record(9, 2).out.write(new byte[2]);
        try {
            new AttributeParser(context).readAttributes(reader(), false);
            fail();
        } catch (RecordOverflowException expected) {
        }
    }
}
