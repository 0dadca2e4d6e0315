/*
 * Loads key=value lines from the class resource "/r/" + name + ".c" into a Hashtable once, from
 * the constructor, and answers lookups by id. load opens the stream through openResource, pulls
 * lines one at a time from readLine and splits each at its first '='. The failed flag is shared by
 * both helpers, so once opening or reading fails no further load is attempted. In sectioned mode
 * key names themselves become values, stored under generated ids.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Localizer {
    public Hashtable entries;
    public boolean sectioned = false;
    private String basePath;
    private String extension = "";
    private String name;

    /**
     * Reused by readLine for every line and cleared before each read.
     */
    private StringBuffer lineBuffer = new StringBuffer();
    private boolean eof = false;
    /**
     * Built on the first open and reused after that.
     */
    private String resourcePath = null;
    private boolean failed = false;

    public Localizer(String path, boolean sectioned) {
        this.entries = new Hashtable();
        this.sectioned = sectioned;
        this.extension = "c";
        this.name = path;
        this.basePath = "/r/";
        load();
    }

    /**
     * Falls back to msgId itself when there is no entry or the entry is empty, so a missing
     * translation shows the raw id.
     */
    public String translate(String msgId) {
        String value;
        if ((value = (String)entries.get(msgId)) != null &&
            value.length() != 0) {
            return value;
        }
        return msgId;
    }

    /**
     * With name "en" the path is "/r/en.c"; only the first call can set failed, and later calls
     * simply reopen the cached path.
     */
    private InputStream openResource() {
        if (failed) {
            return null;
        }
        if (resourcePath == null) {
            this.resourcePath = basePath + name + "." + extension;
            InputStream is;
            is = getClass().getResourceAsStream(resourcePath);
            if (is == null) {
                failed = true;
                return null;
            }
            return is;
        } else {
            return getClass().getResourceAsStream(resourcePath);
        }
    }

    private boolean load() {
        if (failed) {
            return false;
        }
        DataInputStream in = null;
        try {
            InputStream tmpIn;
            if ((tmpIn = openResource()) == null) {
                return false;
            }
            in = new DataInputStream(tmpIn);
            // Resets the reader state so readLine starts at the beginning of the new stream.
            eof = false;
            lineBuffer = new StringBuffer();
            int idx = -1;
            String line = readLine(in);
            String key, value;
            String section = null;
            // readLine returns null once the stream ends; a last line without a newline is still read.
            while (line != null) {
                value = "";
                int eqPos;
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a line
                // without '=' keeps an empty value.
                if ((eqPos = line.indexOf('=')) != -1) {
                    value = line.substring(eqPos + 1);
                    key = line.substring(0, eqPos);
                    value = value.trim();
                } else {
                    key = line;
                }
                key = key.trim();
                // Lines with a blank key, such as empty lines, are skipped.
                if (key.length() > 0 && value != null) {
                    // In sectioned mode a '#' line opens a section and the
                    // following keys are stored under numbered section keys.
                    if (sectioned) {
                        if (key.charAt(0) == '#') {
                            idx = 0;
                            // "#menu" starts section "menu" at index 0 and stores the section
                            // line's own value under "menu".
                            section = key = key.substring(1);
                        } else {
                            if (section != null) {
                                // After "#menu", the line "Open=x" stores "menu0" to "Open" and
                                // "menu0p" to "x", then moves on to index 1.
                                entries.put(section + idx, key);
                                key = section + idx + "p";
                                idx++;
                            } else {
                                // idx is incremented first, so the first unsectioned key gets the
                                // id for 1; its name goes under that id and its value under the id
                                // plus 'p'.
                                idx++;
                                String d = CommandFactory.idToString(idx);
                                entries.put(d, key);
                                key = d + 'p';
                            }
                        }
                    }
                    entries.put(key, value.trim());
                }
                line = readLine(in);
            }
            in.close();
            return true;
        } catch (Exception e) {
            // Any read or parse error stops loading, but entries already put stay in the table.
            failed = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
        }
        return false;
    }

    /**
     * Collects bytes up to '\n' or end of stream; a zero byte also ends the line and is dropped,
     * and a trailing '\r' stays until load trims it.
     */
    private String readLine(DataInputStream in) throws IOException {
        int c;
        if (eof) {
            return null;
        }
        lineBuffer.setLength(0);
        while ((c = in.read()) > 0 && c != '\n') {
            lineBuffer.append((char)c);
        }
        if (c == -1) {
            // The next call returns null without reading, and an empty tail at end of stream
            // yields null at once.
            eof = true;
            if (lineBuffer.length() == 0) {
                return null;
            }
        }
        // Each buffered char holds a single byte value, which is handed to decode as bytes.
        return CommandFactory.decode(lineBuffer.toString().getBytes(),
                                     0, lineBuffer.toString().length());
    }

    /**
     * Adds an entry or overwrites an existing one after loading.
     */
    public void put(String msgId, String msg) {
        entries.put(msgId, msg);
    }
}
