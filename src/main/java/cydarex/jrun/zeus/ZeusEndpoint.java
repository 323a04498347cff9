/*
 * Serves requests whose metadata arrives as NAME=value variable lines rather than an HTTP header
 * block. parseHeaders stores every variable in vars and copies HTTP_ variables into the header
 * container. The getters read request, server, client and authentication details from vars by
 * fixed variable names, and getHeader falls back to vars when the parsed headers lack a name.
 */
package cydarex.jrun.zeus;

import cydarex.jrun.http.WebEndpoint;
import cydarex.jrun.http.WebService;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;

import java.io.IOException;
import java.net.Socket;

public class ZeusEndpoint
        extends WebEndpoint {
    /**
     * Read by every getter below and refilled by each parseHeaders call.
     */
    MultiKeyContainer vars = new NoCaseContainer();

    ZeusEndpoint(WebService service, Socket socket, int index) throws IOException {
        super(service, socket, index);
    }

    // Reads NAME=value lines; HTTP_ variables are also exposed as request headers.
    protected void parseHeaders(String headers, MultiKeyContainer container) throws IOException {
        // Cleared first so variables from an earlier call on this endpoint do not carry over; the
        // container argument is not cleared here.
        this.vars.clear();
        int lineEnd = -1;

        while (true) {
            int equals;
            // lineEnd starts at -1 so the first name begins at index 0; the loop ends when no '='
            // follows the last line read.
            if ((equals = headers.indexOf('=', lineEnd + 1)) == -1) {
                return;
            }

            String name = headers.substring(lineEnd + 1, equals);
            String value = null;
            int valueStart = equals + 1;
            // Only the first '=' splits a line, so QUERY_STRING=a=1 followed by CRLF yields name
            // QUERY_STRING and value a=1, with the carriage return dropped.
            lineEnd = headers.indexOf('\n', valueStart);
            if (headers.charAt(lineEnd - 1) == '\r') {
                value = headers.substring(valueStart, lineEnd - 1);
            } else {
                value = headers.substring(valueStart, lineEnd);
            }

            if (name.startsWith("HTTP_")) {
                // HTTP_ACCEPT_LANGUAGE becomes the header ACCEPT-LANGUAGE: the five-character
                // prefix is cut off and underscores become dashes.
                container.add(name.substring(5).replace('_', '-'), value);
            }

            this.vars.add(name, value);
        }
    }

    public String getRequestURI() {
        return (String) this.vars.get("SCRIPT_NAME");
    }

    public String getQueryString() {
        return (String) this.vars.get("QUERY_STRING");
    }

    public String getMethod() {
        return (String) this.vars.get("REQUEST_METHOD");
    }

    public String getProtocol() {
        return (String) this.vars.get("SERVER_PROTOCOL");
    }

    public String getServerName() {
        return (String) this.vars.get("SERVER_NAME");
    }

    public String getScheme() {
        return this.isSecure() ? "https" : "http";
    }

    public boolean isSecure() {
        // Secure only when SERVER_PORT_SECURE is exactly the string 1; a missing variable or any
        // other value gives false, and getScheme follows this.
        return "1".equals(this.vars.get("SERVER_PORT_SECURE"));
    }

    public int getServerPort() {
        try {
            // Gives -1 when SERVER_PORT is absent or not a number, since parsing null or bad text
            // throws and is caught.
            return Integer.parseInt((String) this.vars.get("SERVER_PORT"));
        } catch (Exception e) {
            return -1;
        }
    }

    public String getRemoteAddr() {
        return (String) this.vars.get("REMOTE_ADDR");
    }

    public String getRemoteHost() {
        return (String) this.vars.get("REMOTE_HOST");
    }

    public String getAuthType() {
        return (String) this.vars.get("AUTH_TYPE");
    }

    public String getRemoteUser() {
        return (String) this.vars.get("REMOTE_USER");
    }

    public String getHeader(String name) {
        // Lookup order is the parsed headers, then the variable of the exact name, then the name
        // with dashes turned to underscores; getHeader of SERVER-NAME, for example, falls through
        // to the variable SERVER_NAME.
        String header = super.getHeader(name);
        if (header == null) {
            header = (String) this.vars.get(name);
            if (header == null) {
                header = (String) this.vars.get(name.replace('-', '_'));
            }
        }

        return header;
    }
}
