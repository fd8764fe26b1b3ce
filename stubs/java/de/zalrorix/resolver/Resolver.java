// Stand-in for the DNS resolver base class of the outside DNS client library whose
// UdpTcpResolver the project carries (src/main/java/de/zalrorix/resolver): the settings the
// subclass reads and the query method it implements.
package de.zalrorix.resolver;

import de.zalrorix.client.Message2;

import java.io.IOException;
import java.net.InetAddress;

public abstract class Resolver {

    /** Size of the UDP receive buffer, in bytes (the EDNS0 default payload size). */
    protected int bufferSize = 1024;

    /** Socket timeout, in milliseconds. */
    protected int timeout = 5000;

    /** Sends the query to the name server at address:port and returns its reply. */
    public abstract Message2 resolve(Message2 query, InetAddress address, int port) throws IOException;
}
