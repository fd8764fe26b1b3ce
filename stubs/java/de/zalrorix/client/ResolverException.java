// Stand-in for the resolver exceptions of the outside DNS client library used by
// de.zalrorix.resolver.UdpTcpResolver.
package de.zalrorix.client;

import java.io.IOException;

public class ResolverException extends IOException {

    public ResolverException(String message) {
        super(message);
    }

    /** The reply's id differs from the query's. */
    public static class IdMismatchException extends ResolverException {

        public IdMismatchException(Message2 query, Message2 reply) {
            super("The response's ID doesn't match the request ID. Request: " + query.id
                    + ". Response: " + reply.id);
        }
    }
}
