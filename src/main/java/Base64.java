// Base64 (RFC 4648) encoding and decoding, with '=' padding.
public final class Base64
{
    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte data[])
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3)
        {
            // Packs up to three bytes into a 24-bit group, high byte first; missing bytes stay
            // zero.
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length)
                n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length)
                n |= data[i + 2] & 0xff;
            // A character is written while i + j - 1 < length: with one byte left (i = length -
            // 1), j 0 and 1 give characters and j 2 and 3 give '='.
            for (int j = 0; j < 4; j++)
                sb.append(i + j - 1 < data.length ? alphabet.charAt((n >> (18 - j * 6)) & 63) : '=');
        }
        return sb.toString();
    }

    public static byte[] decode(String text) throws DataException
    {
        if (text.length() % 4 != 0)
            throw new DataException("Base64 length");
        // Trailing '=' shorten the output: "QQ==" has length 4 and pad 2, so 4 / 4 * 3 - 2 = 1
        // byte.
        int pad = text.endsWith("==") ? 2 : text.endsWith("=") ? 1 : 0;
        byte data[] = new byte[text.length() / 4 * 3 - pad];
        for (int i = 0, k = 0; i < text.length(); i += 4)
        {
            int n = 0;
            for (int j = 0; j < 4; j++)
            {
                int v = alphabet.indexOf(text.charAt(i + j));
                // '=' is accepted only in the last pad positions, and any other character outside
                // the alphabet fails.
                if (v == -1 && (text.charAt(i + j) != '=' || i + j < text.length() - pad))
                    throw new DataException("Base64 character");
                n = (n << 6) | (v == -1 ? 0 : v);
            }
            // k stops at data.length, so the padded group writes only its real bytes.
            for (int j = 0; j < 3 && k < data.length; j++)
                data[k++] = (byte)(n >> (16 - j * 8));
        }
        return data;
    }
}
