/*
 * Connects to host:port over a Java ME socket and wraps its streams so that the bytes read and
 * written are added to the controller's session traffic counters. The RDP library reads and writes
 * through getInputStream and getOutputStream. A static reference to the latest instance lets the
 * static close shut the socket from another thread. The constructor registers itself before the
 * blocking open and checks afterwards whether close cleared the reference, so a cancel during a
 * slow open still ends the attempt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.sshtools.javardp.io.IO;

// The RDP library's IO over a Java ME socket; counts the session's traffic.
public final class Network implements IO
{
    private static Network current = null;

    private String address;
    private StreamConnection connection;
    private InputStream socketIn;
    private OutputStream socketOut;
    private InputStream in;
    private OutputStream out;

    // Opens socket://address, where address is "host:port"
    public Network(String address) throws IOException
    {
        this.address = address;
        // Registered before the blocking open so that a concurrent close can clear it.
        current = this;
        connection = (StreamConnection)Connector.open("socket://" + address);
        socketIn = connection.openInputStream();
        socketOut = connection.openOutputStream();
        // A close while the socket opened
        if (current != this)
        {
            closeIO();
            throw new IOException("Closed");
        }
        in = new InputStream()
        {
            public int read() throws IOException
            {
                int c = socketIn.read();
                // End of stream (-1) is not counted.
                if (c != -1)
                    AddressBookController.sessionIncoming++;
                return c;
            }

            public int read(byte b[], int off, int len) throws IOException
            {
                int n = socketIn.read(b, off, len);
                // Counts only the bytes actually read; a result of 0 or -1 adds nothing.
                if (n > 0)
                    AddressBookController.sessionIncoming += n;
                return n;
            }

            public int available() throws IOException
            {
                return socketIn.available();
            }
        };
        out = new OutputStream()
        {
            public void write(int b) throws IOException
            {
                socketOut.write(b);
                AddressBookController.sessionOutgoing++;
            }

            public void write(byte b[], int off, int len) throws IOException
            {
                socketOut.write(b, off, len);
                AddressBookController.sessionOutgoing += len;
            }

            public void flush() throws IOException
            {
                socketOut.flush();
            }
        };
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public byte[] getPublicKey()
    {
        return null;
    }

    public String getAddress()
    {
        // Keeps only the host part: "host:3389" gives "host", and lastIndexOf leaves any colons
        // inside the host.
        return address.substring(0, address.lastIndexOf(':'));
    }

    public void closeIO() throws IOException
    {
        if (socketIn != null)
            socketIn.close();
        if (socketOut != null)
            socketOut.close();
        if (connection != null)
            connection.close();
    }

    // Closes the open connection, if any
    public static void close()
    {
        Network network = current;
        // Cleared first, so a constructor that is still opening sees the change and closes its own
        // socket.
        current = null;
        if (network != null)
        {
            try
            {
                network.closeIO();
            }
            catch (IOException ex) {}
        }
    }
}
