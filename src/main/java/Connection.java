// SKELETON until the session issue is done.
public final class Connection
{
    public static boolean aborted = false;

    public static String connect(String address, String user, String password, String domain, String resolution)
    {
        aborted = false;
        return "Not implemented";
    }

    public static String getError()
    {
        return null;
    }

    public static void cancel()
    {
        aborted = true;
        Network.close();
    }
}
