package galdeto.asign.client.transfer;

/**
 * The host and port of the TCP transfer server.
 */
public class Endpoint {

    private final String mHost;
    private final int mPort;

    public Endpoint(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }
}
