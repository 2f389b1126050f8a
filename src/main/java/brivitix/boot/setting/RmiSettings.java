/*
 * Holds the rmi.* properties bound by Spring Boot: the registry port, the client socket timeout in
 * milliseconds, and the package holding the service implementations. Numbers that are not set stay
 * 0, and the package stays null.
 */
package brivitix.boot.setting;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rmi")
public class RmiSettings {
    /**
     * RMI registry 的端口.
     */
    private int port;
    /**
     * 客户端 socket 的超时, 毫秒.
     */
    private int timeout;
    /**
     * *ServiceImpl 所在的包.
     */
    private String serviceBasePackage;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getServiceBasePackage() {
        return serviceBasePackage;
    }

    public void setServiceBasePackage(String serviceBasePackage) {
        this.serviceBasePackage = serviceBasePackage;
    }
}
