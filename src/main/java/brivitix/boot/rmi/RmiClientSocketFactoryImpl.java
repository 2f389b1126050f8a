/*
 * RMI client socket factory that applies one timeout, in milliseconds, to both connecting and
 * reading.
 */
package brivitix.boot.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * 带超时的 RMI 客户端 socket.
 */
public class RmiClientSocketFactoryImpl implements RMIClientSocketFactory {
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        // A timeout of 0, the value when never set, lets both connect and reads wait without
        // limit.
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        return socket;
    }
}
