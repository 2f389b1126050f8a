/*
 * Stand-in for a FastDFS tracker and storage server, for tests and tries on this machine (FastDFS is not
 * served here). It answers just what tobato's fastdfs-client sends: the tracker says which storage to upload
 * to, the storage takes uploads and answers the pool's connection test; files are kept in a folder and
 * served over HTTP at /<group>/<path>.
 * Usage: FastDFSStandIn <folder> <trackerPort> <storagePort> <httpPort>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

public class FastDFSStandIn {
    private static final String HOST = "127.0.0.1";
    private static final String GROUP = "group1";
    private static final byte QUERY_STORE = 101;
    private static final byte UPLOAD = 11;
    private static final byte ACTIVE_TEST = 111;
    private static final byte QUIT = 82;
    private static final byte RESPONSE = 100;
    private static final byte EINVAL = 22;

    private static Path folder;
    private static int storagePort;

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args[0]).toAbsolutePath();
        storagePort = Integer.parseInt(args[2]);
        listen(Integer.parseInt(args[1]));
        listen(storagePort);

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, Integer.parseInt(args[3])), 0);
        http.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
    }

    private static void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each package: 8-byte body length, command, status, then the body.
     */
    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] body = new byte[(int) in.readLong()];
                byte command = in.readByte();
                in.readByte();
                in.readFully(body);
                // The tracker and storage ports share this handler, so either one answers every
                // command, unlike FastDFS, where tracker and storage are separate servers with
                // their own commands.
                if (command == QUIT) {
                    return;
                } else if (command == ACTIVE_TEST) {
                    reply(out, (byte) 0, new byte[0]);
                } else if (command == QUERY_STORE) {
                    // group (16), address (15), port (8), store index (1)
                    reply(out, (byte) 0, ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(HOST, 15))
                            .putLong(storagePort).put((byte) 0).array());
                } else if (command == UPLOAD) {
                    reply(out, (byte) 0, upload(body));
                } else {
                    // Download, delete and all other commands get status EINVAL, so files can be
                    // read back only over HTTP.
                    reply(out, EINVAL, new byte[0]);
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Body: store index (1 byte), file size (8), extension (6), the file's bytes. Answer: group (16), path.
     */
    private static byte[] upload(byte[] body) throws IOException {
        String extension = new String(body, 9, 6, StandardCharsets.UTF_8).trim();
        // Files are named with a random UUID under M00/00/00, whereas FastDFS encodes storage and
        // file details into the name; the store index and file size in the body are ignored.
        String path = "M00/00/00/" + UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
        Path file = folder.resolve(GROUP).resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.copyOfRange(body, 15, body.length));
        return ByteBuffer.allocate(16 + path.length()).put(fixed(GROUP, 16))
                .put(path.getBytes(StandardCharsets.UTF_8)).array();
    }

    private static void reply(DataOutputStream out, byte status, byte[] body) throws IOException {
        out.writeLong(body.length);
        out.writeByte(RESPONSE);
        out.writeByte(status);
        out.write(body);
        out.flush();
    }

    private static byte[] fixed(String text, int length) {
        byte[] bytes = new byte[length];
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(textBytes, 0, bytes, 0, Math.min(length, textBytes.length));
        return bytes;
    }
}
