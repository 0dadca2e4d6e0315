// Symmetric stream cipher (RC4): the same transform encrypts and decrypts.
public final class Cipher
{
    // Secret key, loaded from resource "r"
    public static byte key[] = null;

    /**
     * A permutation of 0..255; init must run before transform, and x and y carry over between
     * transform calls, so the keystream continues across them.
     */
    private int state[] = new int[256];
    private int x;
    private int y;

    public void init(byte k[])
    {
        for (int i = 0; i < 256; i++)
            state[i] = i;
        for (int i = 0, j = 0; i < 256; i++)
        {
            // Key bytes are used cyclically through i % k.length.
            j = (j + state[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        x = y = 0;
    }

    public byte[] transform(byte data[])
    {
        byte result[] = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int t = state[x];
            state[x] = state[y];
            state[y] = t;
            // Each byte is XORed with the next keystream byte, so applying the same keystream
            // again restores the input.
            result[i] = (byte)(data[i] ^ state[(state[x] + state[y]) & 0xff]);
        }
        return result;
    }
}
