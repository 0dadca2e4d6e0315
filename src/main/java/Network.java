// SKELETON until the session issue is done.
public final class Network
{
    public static void close() {}
}
