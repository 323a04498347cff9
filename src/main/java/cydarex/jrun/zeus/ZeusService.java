/*
 * Supplies a ZeusEndpoint for each accepted socket, so its connections get variable-line header
 * parsing.
 */
package cydarex.jrun.zeus;

import cydarex.jrun.http.WebEndpoint;
import cydarex.jrun.http.WebService;

import java.io.IOException;
import java.net.Socket;

public class ZeusService
        extends WebService {
    protected WebEndpoint createEndpoint(WebService service, Socket socket, int index) throws IOException {
        return new ZeusEndpoint(service, socket, index);
    }
}
