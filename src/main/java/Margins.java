/**
 * Holds four public edge offsets; the constructor takes them in bottom, left, top, right order.
 */
public final class Margins
{

    public Margins(int bottom, int left, int top, int right)
    {
        this.bottom = bottom;
        this.left = left;
        this.top = top;
        this.right = right;
    }

    public int left;
    public int top;
    public int right;
    public int bottom;
}
