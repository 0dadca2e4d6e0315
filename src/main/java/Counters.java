/**
 * Holds five public int counters, all zero after construction, and reset sets every one of them
 * back to zero.
 */
public class Counters {
    public int pending = 0;
    public int flags = 0;
    public int count;
    public int index;
    public int total;

    public Counters() { count = 0; index = 0; total = 0; }

    public void reset() { pending = 0; flags = 0; count = 0; index = 0; total = 0; }
}
