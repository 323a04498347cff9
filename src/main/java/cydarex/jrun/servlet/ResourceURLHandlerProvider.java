package cydarex.jrun.servlet;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Opens the jrun: URLs that JRunResourceManager builds with a JRunURLConnection. java.net finds
 * this provider on the class path through META-INF/services, so no start-up code is needed.
 */
public class ResourceURLHandlerProvider extends URLStreamHandlerProvider {

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for every other protocol lets java.net use other providers or its
        // built-in handlers.
        if (!"jrun".equals(protocol))
            return null;
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new JRunURLConnection(url);
            }

            // the host (localvm) names no machine: hash and compare it as text, without DNS
            protected InetAddress getHostAddress(URL url) {
                return null;
            }
        };
    }
}
