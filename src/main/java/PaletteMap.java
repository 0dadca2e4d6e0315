/**
 * Builds a colour lookup from parallel red, green and blue byte arrays. It keeps each channel as
 * an unsigned short copy and packs the entries into ARGB ints in palette. The packed table is
 * sized by tableSize, and any slots past the supplied entries stay zero. The constructor is the
 * only caller of buildPalette and passes no alpha array, so every entry comes out fully opaque.
 */
public final class PaletteMap
{

    public PaletteMap(int bitCount, int size, byte reds[], byte greens[], byte blues[])
    {
        transparency = 0;
        palette = null;
        // A value of -1 means no fully transparent entry has been seen.
        firstTransparent = -1;
        this.bitCount = bitCount;
        // A negative size fails at these allocations. A size of 0 gets through here and is then
        // rejected by the check in buildPalette.
        red = new short[size];
        green = new short[size];
        blue = new short[size];
        for(int i = 0; i < size; i++)
        {
            red[i] = (short)(reds[i] & 0xff);
            green[i] = (short)(greens[i] & 0xff);
            blue[i] = (short)(blues[i] & 0xff);
        }

        buildPalette(size, reds, greens, blues, null);
    }

    private static int tableSize(int count, int size)
    {
        // The table holds at least 2^count slots, at least size, and at least 256: bitCount 4 with
        // 16 colours gives 256 slots, while bitCount 10 gives 1024.
        int i = Math.max(1 << count, size);
        return Math.max(i, 256);
    }

    // Packs ARGB entries; transparency is 1 (opaque), 2 (only fully transparent entries) or 3 (partial alpha).
    private void buildPalette(int size, byte reds[], byte greens[], byte blues[], byte alphas[])
    {
        if(size < 1)
        {
            throw new IllegalArgumentException("Map size (" + size + ") must be >= 1");
        }
        palette = new int[tableSize(bitCount, size)];
        int ip = 0;
        int alpha = 255;
        // This local shadows the field and reaches it only through setTransparency at the end.
        int transparency = 1;
        for(int i = 0; i < size; i++)
        {
            int red = reds[i] & 0xff;
            int green = greens[i] & 0xff;
            int blue = blues[i] & 0xff;
            if(alphas != null)
            {
                alpha = alphas[i] & 0xff;
                if(alpha != 255)
                {
                    if(alpha == 0)
                    {
                        // Only the opaque state is upgraded here, so a later zero alpha never
                        // lowers 3 back to 2. Alphas 255, 0, 128 go 1 to 2 to 3, and alphas 128, 0
                        // stay at 3.
                        if(transparency == 1)
                        {
                            transparency = 2;
                        }
                        if(firstTransparent < 0)
                        {
                            firstTransparent = i;
                        }
                    } else
                    {
                        transparency = 3;
                    }
                }
            }
            // Red 1, green 2, blue 3 with alpha 255 packs to 0xFF010203.
            palette[ip++] = alpha << 24 | red << 16 | green << 8 | blue;
        }

        setTransparency(transparency);
    }

    private void setTransparency(int newTransparency)
    {
        if(transparency != newTransparency)
        {
            transparency = newTransparency;
        }
    }

    private int bitCount;
    public int palette[];
    private int transparency;
    private int firstTransparent;
    short blue[];
    short green[];
    short red[];
}
