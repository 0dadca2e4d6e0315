/*
 * Fetches a URL with HTTP GET on a thread that the constructor starts, then hands the reply text
 * to the controller as event 1. Success and failure both reach dispatchEvent with a body string,
 * and any opened connection is closed before that call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends an HTTP GET in its own thread and hands the reply body to the controller.
public final class HttpRequest implements Runnable
{
    private String url;
    private AddressBookController controller;

    public HttpRequest(String url, AddressBookController controller)
    {
        this.url = url;
        this.controller = controller;
        new Thread(this).start();
    }

    public void run()
    {
        String body;
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            // Reads byte by byte to the end of the stream, so the whole body is collected before
            // it is decoded as UTF-8.
            while ((c = in.read()) != -1)
                out.write(c);
            in.close();
            body = CommandFactory.toText(out.toByteArray());
        }
        catch (Exception ex)
        {
            // The first character is dropped as the reply's flag
            body = "E" + ex.toString();
        }
        try
        {
            // Closing happens whether or not the read succeeded, and errors on close are ignored.
            if (connection != null)
                connection.close();
        }
        catch (Exception ex) {}
        controller.dispatchEvent(1, null, null, body);
    }
}
