// SHA-1 message digest over 64-byte blocks.
public final class Sha1Digest extends BlockDigest
{

    /**
     * Packs each group of four bytes into a big-endian int, reading 4 * totalWords bytes starting
     * at inputIndex.
     */
    private static void bytesToWords(byte input[], int inputIndex, int output[], int outputIndex, int totalWords)
    {
        int count;
        int inptr;
        int outptr;
        for(count = totalWords,inptr = inputIndex,outptr = outputIndex; count-- > 0;)
        {
            // The top byte needs no mask because shifting it left by 24 pushes its sign-extension
            // bits out. For the bytes 0x80, 0, 0, 1 the word is 0x80000001.
            output[outptr++] = input[inptr++] << 24 | (input[inptr++] & 0xff) << 16 | (input[inptr++] & 0xff) << 8 | input[inptr++] & 0xff;
        }

    }

    public Sha1Digest()
    {
        // initBuffers must run before reset, because initState writes into the state array it
        // allocates.
        initBuffers();
        reset();
    }

    /**
     * Pads the final partial block held in input and returns the 20-byte digest of everything fed
     * so far.
     */
    public final byte[] finish(byte input[], int length)
    {
        // length must be below 64, since the 0x80 marker is written at padBuffer[length].
        byte digest[] = padAndDigest(input, length);
        // Resetting here reloads the starting words, so the same instance can hash the next
        // message without a separate reset call.
        reset();
        return digest;
    }

    protected final int getBlockSize()
    {
        // Matches the 16 big-endian words that compressBlock reads from each block.
        return 64;
    }

    public final void reset()
    {
        super.reset();
        initState();
    }

    /**
     * Reads exactly 16 words, so block must hold at least 64 bytes.
     */
    protected final void processBlock(byte block[])
    {
        compressBlock(block);
    }

    private static int choose(int x, int y, int z)
    {
        // (x & (y ^ z)) ^ z takes each bit from y where x has a 1 and from z where x has a 0. With
        // x=1, y=1, z=0 it gives (1&1)^0 = 1, the y bit. Each helper folds in its stage's round
        // constant, so a round only adds the rotated word and a schedule entry on top.
        return ((x & (y ^ z)) ^ z) + 1518500249;
    }

    private static int parity(int x, int y, int z)
    {
        // XOR of all three inputs, used for rounds 20 through 39.
        return (x ^ y ^ z) + 1859775393;
    }

    private static int majority(int x, int y, int z)
    {
        // Sets a bit wherever at least two of the three inputs have it: x=1, y=0, z=1 gives 0 | 1
        // = 1. Subtracting a constant wraps the same way adding its 32-bit counterpart would.
        return (x & y | z & (x | y)) - 1894007588;
    }

    private static int parityFinal(int x, int y, int z)
    {
        // Same XOR as parity, with the constant for rounds 60 through 79.
        return (x ^ y ^ z) - 899497514;
    }

    // Appends 0x80, zero-pads the last block and stores the bit count in the final word.
    private byte[] padAndDigest(byte input[], int length)
    {
        int index = 0;
        int state[] = this.state;
        // Skipping the copy on zero length lets a caller pass a null input when no bytes remain,
        // since System.arraycopy rejects a null source even for a zero count.
        if(length != 0)
        {
            System.arraycopy(input, 0, padBuffer, 0, length);
        }
        // -128 is the byte with only its top bit set, placed right after the message bytes.
        padBuffer[length++] = -128;
        // The last 8 bytes of a block hold the length, so a marker past index 55 leaves no room.
        // The block is then zero-filled and compressed, and a second block of zeros follows. For
        // example, 55 input bytes put the marker at index 55 and fit in one block, while 56 bytes
        // need two.
        if(length > 56)
        {
            while(length < 64) 
            {
                padBuffer[length++] = 0;
            }
            bytesToWords(padBuffer, 0, words, 0, 16);
            transform(words);
            length = 0;
        }
        while(length < 56) 
        {
            padBuffer[length++] = 0;
        }
        // Only 14 words come from the buffer. Words 14 and 15 are then set to zero and to the
        // count from getBitCount.
        bytesToWords(padBuffer, 0, words, 0, 14);
        int bitCount = getBitCount();
        words[14] = 0;
        words[15] = bitCount;
        transform(words);
        byte digest[] = new byte[20];
        int k = 0;
        // Each of the five state words is written most significant byte first, giving 5 * 4 = 20
        // digest bytes.
        while(k < 5) 
        {
            int word = state[k++];
            digest[index++] = (byte)(word >>> 24);
            digest[index++] = (byte)(word >>> 16);
            digest[index++] = (byte)(word >>> 8);
            digest[index++] = (byte)word;
        }
        return digest;
    }

    /**
     * The state, words, padBuffer and schedule arrays are reused by every block, so one instance
     * must not be used by two threads at once.
     */
    private void initBuffers()
    {
        state = new int[5];
        words = new int[16];
        padBuffer = new byte[64];
        schedule = new int[80];
    }

    /**
     * Reloads the five fixed starting words; reset calls it, so every new message begins from the
     * same state.
     */
    private void initState()
    {
        int state[] = this.state;
        state[0] = 1732584193;
        state[1] = -271733879;
        state[2] = -1732584194;
        state[3] = 271733878;
        state[4] = -1009589776;
    }

    private void compressBlock(byte block[])
    {
        // Converts the 64-byte block into the shared words array, then runs all 80 rounds over it.
        bytesToWords(block, 0, words, 0, 16);
        transform(words);
    }

    // Unrolled 80-round compression of one block into the state.
    private void transform(int input[])
    {
        // The working variables start from the current state and are added back at the end, so
        // each block's result chains onto the blocks before it.
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        int e = state[4];
        int schedule[] = this.schedule;
        int m;
        // The first 16 schedule entries are the block's words unchanged.
        for(m = 0; m < 16; m++)
        {
            schedule[m] = input[m];
        }

        m = 16;
        while(m < 80) 
        {
            // Each later entry is the XOR of the entries 16, 14, 8 and 3 positions back, rotated
            // left by 1.
            int n = schedule[m - 16] ^ schedule[m - 14] ^ schedule[m - 8] ^ schedule[m - 3];
            schedule[m] = n;
            // Java uses only the low five bits of an int shift distance, so n >>> -1 shifts right
            // by 31 and the expression rotates n left by 1. The same rule makes >>> -5 a shift by
            // 27 and >>> -30 a shift by 2.
            schedule[m] = n << 1 | n >>> -1;
            m++;
        }
        // The five variables are never shuffled; instead each round changes which one plays which
        // role. Each line adds the round function, the left-by-5 rotation of the newest sum and
        // one schedule entry into the variable acting as e. The next line rotates the variable
        // acting as b left by 30. After five rounds the roles line up again, so the pattern
        // repeats every ten lines.
        e += choose(b, c, d) + ((a << 5 | a >>> -5) + schedule[0]);
        b = b << 30 | b >>> -30;
        d += choose(a, b, c) + ((e << 5 | e >>> -5) + schedule[1]);
        a = a << 30 | a >>> -30;
        c += choose(e, a, b) + ((d << 5 | d >>> -5) + schedule[2]);
        e = e << 30 | e >>> -30;
        b += choose(d, e, a) + ((c << 5 | c >>> -5) + schedule[3]);
        d = d << 30 | d >>> -30;
        a += choose(c, d, e) + ((b << 5 | b >>> -5) + schedule[4]);
        c = c << 30 | c >>> -30;
        e += choose(b, c, d) + ((a << 5 | a >>> -5) + schedule[5]);
        b = b << 30 | b >>> -30;
        d += choose(a, b, c) + ((e << 5 | e >>> -5) + schedule[6]);
        a = a << 30 | a >>> -30;
        c += choose(e, a, b) + ((d << 5 | d >>> -5) + schedule[7]);
        e = e << 30 | e >>> -30;
        b += choose(d, e, a) + ((c << 5 | c >>> -5) + schedule[8]);
        d = d << 30 | d >>> -30;
        a += choose(c, d, e) + ((b << 5 | b >>> -5) + schedule[9]);
        c = c << 30 | c >>> -30;
        e += choose(b, c, d) + ((a << 5 | a >>> -5) + schedule[10]);
        b = b << 30 | b >>> -30;
        d += choose(a, b, c) + ((e << 5 | e >>> -5) + schedule[11]);
        a = a << 30 | a >>> -30;
        c += choose(e, a, b) + ((d << 5 | d >>> -5) + schedule[12]);
        e = e << 30 | e >>> -30;
        b += choose(d, e, a) + ((c << 5 | c >>> -5) + schedule[13]);
        d = d << 30 | d >>> -30;
        a += choose(c, d, e) + ((b << 5 | b >>> -5) + schedule[14]);
        c = c << 30 | c >>> -30;
        e += choose(b, c, d) + ((a << 5 | a >>> -5) + schedule[15]);
        b = b << 30 | b >>> -30;
        d += choose(a, b, c) + ((e << 5 | e >>> -5) + schedule[16]);
        a = a << 30 | a >>> -30;
        c += choose(e, a, b) + ((d << 5 | d >>> -5) + schedule[17]);
        e = e << 30 | e >>> -30;
        b += choose(d, e, a) + ((c << 5 | c >>> -5) + schedule[18]);
        d = d << 30 | d >>> -30;
        a += choose(c, d, e) + ((b << 5 | b >>> -5) + schedule[19]);
        c = c << 30 | c >>> -30;
        // Rounds 20 to 39 switch to parity, with the role rotation carried on unchanged.
        e += parity(b, c, d) + ((a << 5 | a >>> -5) + schedule[20]);
        b = b << 30 | b >>> -30;
        d += parity(a, b, c) + ((e << 5 | e >>> -5) + schedule[21]);
        a = a << 30 | a >>> -30;
        c += parity(e, a, b) + ((d << 5 | d >>> -5) + schedule[22]);
        e = e << 30 | e >>> -30;
        b += parity(d, e, a) + ((c << 5 | c >>> -5) + schedule[23]);
        d = d << 30 | d >>> -30;
        a += parity(c, d, e) + ((b << 5 | b >>> -5) + schedule[24]);
        c = c << 30 | c >>> -30;
        e += parity(b, c, d) + ((a << 5 | a >>> -5) + schedule[25]);
        b = b << 30 | b >>> -30;
        d += parity(a, b, c) + ((e << 5 | e >>> -5) + schedule[26]);
        a = a << 30 | a >>> -30;
        c += parity(e, a, b) + ((d << 5 | d >>> -5) + schedule[27]);
        e = e << 30 | e >>> -30;
        b += parity(d, e, a) + ((c << 5 | c >>> -5) + schedule[28]);
        d = d << 30 | d >>> -30;
        a += parity(c, d, e) + ((b << 5 | b >>> -5) + schedule[29]);
        c = c << 30 | c >>> -30;
        e += parity(b, c, d) + ((a << 5 | a >>> -5) + schedule[30]);
        b = b << 30 | b >>> -30;
        d += parity(a, b, c) + ((e << 5 | e >>> -5) + schedule[31]);
        a = a << 30 | a >>> -30;
        c += parity(e, a, b) + ((d << 5 | d >>> -5) + schedule[32]);
        e = e << 30 | e >>> -30;
        b += parity(d, e, a) + ((c << 5 | c >>> -5) + schedule[33]);
        d = d << 30 | d >>> -30;
        a += parity(c, d, e) + ((b << 5 | b >>> -5) + schedule[34]);
        c = c << 30 | c >>> -30;
        e += parity(b, c, d) + ((a << 5 | a >>> -5) + schedule[35]);
        b = b << 30 | b >>> -30;
        d += parity(a, b, c) + ((e << 5 | e >>> -5) + schedule[36]);
        a = a << 30 | a >>> -30;
        c += parity(e, a, b) + ((d << 5 | d >>> -5) + schedule[37]);
        e = e << 30 | e >>> -30;
        b += parity(d, e, a) + ((c << 5 | c >>> -5) + schedule[38]);
        d = d << 30 | d >>> -30;
        a += parity(c, d, e) + ((b << 5 | b >>> -5) + schedule[39]);
        c = c << 30 | c >>> -30;
        // Rounds 40 to 59 use majority.
        e += majority(b, c, d) + ((a << 5 | a >>> -5) + schedule[40]);
        b = b << 30 | b >>> -30;
        d += majority(a, b, c) + ((e << 5 | e >>> -5) + schedule[41]);
        a = a << 30 | a >>> -30;
        c += majority(e, a, b) + ((d << 5 | d >>> -5) + schedule[42]);
        e = e << 30 | e >>> -30;
        b += majority(d, e, a) + ((c << 5 | c >>> -5) + schedule[43]);
        d = d << 30 | d >>> -30;
        a += majority(c, d, e) + ((b << 5 | b >>> -5) + schedule[44]);
        c = c << 30 | c >>> -30;
        e += majority(b, c, d) + ((a << 5 | a >>> -5) + schedule[45]);
        b = b << 30 | b >>> -30;
        d += majority(a, b, c) + ((e << 5 | e >>> -5) + schedule[46]);
        a = a << 30 | a >>> -30;
        c += majority(e, a, b) + ((d << 5 | d >>> -5) + schedule[47]);
        e = e << 30 | e >>> -30;
        b += majority(d, e, a) + ((c << 5 | c >>> -5) + schedule[48]);
        d = d << 30 | d >>> -30;
        a += majority(c, d, e) + ((b << 5 | b >>> -5) + schedule[49]);
        c = c << 30 | c >>> -30;
        e += majority(b, c, d) + ((a << 5 | a >>> -5) + schedule[50]);
        b = b << 30 | b >>> -30;
        d += majority(a, b, c) + ((e << 5 | e >>> -5) + schedule[51]);
        a = a << 30 | a >>> -30;
        c += majority(e, a, b) + ((d << 5 | d >>> -5) + schedule[52]);
        e = e << 30 | e >>> -30;
        b += majority(d, e, a) + ((c << 5 | c >>> -5) + schedule[53]);
        d = d << 30 | d >>> -30;
        a += majority(c, d, e) + ((b << 5 | b >>> -5) + schedule[54]);
        c = c << 30 | c >>> -30;
        e += majority(b, c, d) + ((a << 5 | a >>> -5) + schedule[55]);
        b = b << 30 | b >>> -30;
        d += majority(a, b, c) + ((e << 5 | e >>> -5) + schedule[56]);
        a = a << 30 | a >>> -30;
        c += majority(e, a, b) + ((d << 5 | d >>> -5) + schedule[57]);
        e = e << 30 | e >>> -30;
        b += majority(d, e, a) + ((c << 5 | c >>> -5) + schedule[58]);
        d = d << 30 | d >>> -30;
        a += majority(c, d, e) + ((b << 5 | b >>> -5) + schedule[59]);
        c = c << 30 | c >>> -30;
        // Rounds 60 to 79 use parityFinal.
        e += parityFinal(b, c, d) + ((a << 5 | a >>> -5) + schedule[60]);
        b = b << 30 | b >>> -30;
        d += parityFinal(a, b, c) + ((e << 5 | e >>> -5) + schedule[61]);
        a = a << 30 | a >>> -30;
        c += parityFinal(e, a, b) + ((d << 5 | d >>> -5) + schedule[62]);
        e = e << 30 | e >>> -30;
        b += parityFinal(d, e, a) + ((c << 5 | c >>> -5) + schedule[63]);
        d = d << 30 | d >>> -30;
        a += parityFinal(c, d, e) + ((b << 5 | b >>> -5) + schedule[64]);
        c = c << 30 | c >>> -30;
        e += parityFinal(b, c, d) + ((a << 5 | a >>> -5) + schedule[65]);
        b = b << 30 | b >>> -30;
        d += parityFinal(a, b, c) + ((e << 5 | e >>> -5) + schedule[66]);
        a = a << 30 | a >>> -30;
        c += parityFinal(e, a, b) + ((d << 5 | d >>> -5) + schedule[67]);
        e = e << 30 | e >>> -30;
        b += parityFinal(d, e, a) + ((c << 5 | c >>> -5) + schedule[68]);
        d = d << 30 | d >>> -30;
        a += parityFinal(c, d, e) + ((b << 5 | b >>> -5) + schedule[69]);
        c = c << 30 | c >>> -30;
        e += parityFinal(b, c, d) + ((a << 5 | a >>> -5) + schedule[70]);
        b = b << 30 | b >>> -30;
        d += parityFinal(a, b, c) + ((e << 5 | e >>> -5) + schedule[71]);
        a = a << 30 | a >>> -30;
        c += parityFinal(e, a, b) + ((d << 5 | d >>> -5) + schedule[72]);
        e = e << 30 | e >>> -30;
        b += parityFinal(d, e, a) + ((c << 5 | c >>> -5) + schedule[73]);
        d = d << 30 | d >>> -30;
        a += parityFinal(c, d, e) + ((b << 5 | b >>> -5) + schedule[74]);
        c = c << 30 | c >>> -30;
        e += parityFinal(b, c, d) + ((a << 5 | a >>> -5) + schedule[75]);
        b = b << 30 | b >>> -30;
        d += parityFinal(a, b, c) + ((e << 5 | e >>> -5) + schedule[76]);
        a = a << 30 | a >>> -30;
        c += parityFinal(e, a, b) + ((d << 5 | d >>> -5) + schedule[77]);
        e = e << 30 | e >>> -30;
        b += parityFinal(d, e, a) + ((c << 5 | c >>> -5) + schedule[78]);
        d = d << 30 | d >>> -30;
        a += parityFinal(c, d, e) + ((b << 5 | b >>> -5) + schedule[79]);
        c = c << 30 | c >>> -30;
        // 80 is a multiple of 5, so after the last round a to e are back in their starting roles
        // and add straight into state[0] to state[4], wrapping modulo 2^32.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
    }

    /**
     * state holds the running five-word hash; words, padBuffer and schedule are scratch space
     * overwritten for each block.
     */
    private int state[];
    private int words[];
    private byte padBuffer[];
    private int schedule[];
}
