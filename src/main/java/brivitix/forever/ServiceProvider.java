/*
 * Immutable host and port of one provider of a named service; the RMI proxy builds its lookup URL
 * from them.
 */
package brivitix.forever;

/**
 * 服务的一个提供者.
 */
public class ServiceProvider {
    private String name;
    private String host;
    private int port;

    public ServiceProvider(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
