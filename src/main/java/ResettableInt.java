/**
 * Mutable int holder that starts at zero, and reset sets it back to zero.
 */
public final class ResettableInt {
    public int value = 0;
    public final void reset() { value = 0; }
}
