import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Shared helpers: commands, fields of stored entries, resources, numbers and logging.
public final class CommandFactory
{
    // Ends each field of a stored entry
    public static final char separator = '\u0001';

    // The label is translated; the priority is what the controller dispatches on
    public static Command createCommand(Displayable screen, String label, int type, int priority)
    {
        Command command = new Command(AddressBookController.strings.translate(label), type, priority);
        if (screen != null)
            screen.addCommand(command);
        return command;
    }

    public static void addCommand(Displayable screen, String label, int type, int priority)
    {
        createCommand(screen, label, type, priority);
    }

    // Returns field number index of the entry, or "" when it has fewer fields
    public static String field(int index, String entry)
    {
        int start = 0;
        for (int i = 0; i < index; i++)
        {
            start = entry.indexOf(separator, start) + 1;
            if (start == 0)
                return "";
        }
        int end = entry.indexOf(separator, start);
        return entry.substring(start, end == -1 ? entry.length() : end);
    }

    // Appends value as the next field of entry
    public static String join(String value, String entry)
    {
        return entry + value + separator;
    }

    public static String replaceAll(String s, String from, String to)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) != -1)
        {
            sb.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static boolean hasClass(String name)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    // Reads at most maxSize bytes of the data resource /r/d<name>, or null when it is missing
    public static byte[] loadResource(String name, int maxSize)
    {
        try
        {
            InputStream in = CommandFactory.class.getResourceAsStream("/r/d" + name);
            if (in == null)
                return null;
            byte buf[] = new byte[maxSize];
            int len = 0;
            int n;
            while (len < maxSize && (n = in.read(buf, len, maxSize - len)) > 0)
                len += n;
            in.close();
            byte result[] = new byte[len];
            System.arraycopy(buf, 0, result, 0, len);
            return result;
        }
        catch (Exception ex)
        {
            logError("lr", ex);
            return null;
        }
    }

    // Parses a decimal number; anything else gives 0
    public static int textToInt(String text)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public static Image loadIcon(int id)
    {
        return loadIcon(id, 0);
    }

    // Loads /r/i<id>.png; orientation 1 turns it right, 2 left
    public static Image loadIcon(int id, int orientation)
    {
        try
        {
            Image img = Image.createImage("/r/i" + id + ".png");
            if (orientation == 0)
                return img;
            return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(),
                    orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
        }
        catch (Exception ex)
        {
            logError("li", ex);
            return null;
        }
    }

    // Groups the digits by thousands: 1234567 gives "1 234 567"
    public static String formatCount(int count)
    {
        String s = Integer.toString(count);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            if (i > 0 && (s.length() - i) % 3 == 0 && s.charAt(i - 1) != '-')
                sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    // Compares all of a with length bytes of b starting at offset
    public static boolean regionEquals(byte a[], byte b[], int offset, int length)
    {
        if (a.length != length || b.length < offset + length)
            return false;
        for (int i = 0; i < length; i++)
            if (a[i] != b[offset + i])
                return false;
        return true;
    }

    // The 4-byte signature of a checksum, high byte first
    public static byte[] deriveKey(long value)
    {
        byte key[] = new byte[4];
        for (int i = 0; i < 4; i++)
            key[i] = (byte)(value >> (24 - i * 8));
        return key;
    }

    public static byte[] toBytes(String text)
    {
        try
        {
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return text.getBytes();
        }
    }

    public static String toText(byte data[])
    {
        return decode(data, 0, data.length);
    }

    public static String decode(byte data[], int offset, int length)
    {
        try
        {
            return new String(data, offset, length, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(data, offset, length);
        }
    }

    public static String idToString(int id)
    {
        return Integer.toString(id);
    }

    public static void logError(String where, Exception ex)
    {
        System.out.println("Error " + where + ": " + ex);
    }

    public static void logFailure(String where, Exception ex)
    {
        logError(where, ex);
    }

    public static void logException(String where, Exception ex)
    {
        logError(where, ex);
    }
}
