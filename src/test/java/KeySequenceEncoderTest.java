import static org.junit.Assert.*;

import org.junit.Test;

// The key table in resources and the rules of KeySequenceEncoder: pairs of (0 press or 1 release, scancode).
public class KeySequenceEncoderTest {
    private final KeySequenceEncoder encoder = new KeySequenceEncoder();

    private void assertKeys(String text, int... expected) {
        short[] codes = encoder.encode(text);
        int[] actual = new int[codes.length];
        for (int i = 0; i < codes.length; i++) actual[i] = codes[i];
        assertArrayEquals(text, expected, actual);
    }

    @Test
    public void modifiersWrapTheKeyThatNeedsThem() {
        assertKeys("a", 0, 0x1E, 1, 0x1E);
        assertKeys("A!", 0, 42, 0, 0x1E, 1, 0x1E, 1, 42, 0, 42, 0, 0x02, 1, 0x02, 1, 42);
        assertKeys("#Shifta", 0, 42, 0, 0x1E, 1, 0x1E, 1, 42);
    }

    @Test
    public void namedKeysAndDoubledHash() {
        assertKeys("#enter", 0, 0x1C, 1, 0x1C);
        assertKeys("#Down", 0, 0xD0, 1, 0xD0);
        assertKeys("##", 0, 42, 0, 0x04, 1, 0x04, 1, 42);
        // a hash before no key name stays, and so does the character after it
        assertKeys("#x", 0, 42, 0, 0x04, 1, 0x04, 1, 42, 0, 0x2D, 1, 0x2D);
    }

    @Test
    public void functionKeys() {
        assertKeys("#F01", 0, 0x3B, 1, 0x3B);
        assertKeys("#f12x", 0, 0x58, 1, 0x58, 0, 0x2D, 1, 0x2D);
    }
}
