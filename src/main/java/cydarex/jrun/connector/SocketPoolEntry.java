package cydarex.jrun.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One pooled proxy connection, with buffered data streams made once and reused by every request
 * that borrows it.
 */
class SocketPoolEntry
{
    Socket              sock;
    DataInputStream     in;
    DataOutputStream    out;
    /**
     * When set, the connection is closed on return instead of going back into the pool.
     */
    boolean             closeWhenDone;

    public SocketPoolEntry(Socket s) throws IOException
    {
        // socket
        sock = s;

        // get socket input stream
        in = new DataInputStream(new BufferedInputStream(
            sock.getInputStream(), 1024));

        // get socket output stream
        out = new DataOutputStream(new BufferedOutputStream(
            sock.getOutputStream(), 1024));

        // flag set when socket should be
        // closed after used
        closeWhenDone = false;
    }
}
