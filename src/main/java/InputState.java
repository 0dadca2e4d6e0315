/**
 * Tracks pointer position, wheel value, last coordinates and a ResettableInt buffer; reset zeroes
 * every field and clears the existing buffer in place rather than replacing it.
 */
public final class InputState {
    public int xPos;
    public int yPos;
    public int wheel;
    public ResettableInt buffer = null;
    public int lastX = 0;
    public int lastY = 0;

    public InputState() { xPos = 0; yPos = 0; wheel = 0; buffer = new ResettableInt(); }

    public final void reset() { lastX = 0; lastY = 0; xPos = 0; yPos = 0; wheel = 0; buffer.reset(); }
}
