/*
 * Talks to the etcd v2 keys API over one HttpClient whose calls run on a cached pool of daemon
 * threads. Blocking calls go through send and parse. check turns any non-zero errorCode into an
 * EtcdClientException, while get and listDir map a missing key to null and cas returns the raw
 * result. watch is the only asynchronous call.
 */
package brivitix.forever.middleware.etcd;

import brivitix.core.util.GsonUtil;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * etcd v2 keys API 的 HTTP 客户端.
 */
public class EtcdClient {
    /**
     * etcd's errorCode for a key that does not exist.
     */
    private static final int KEY_NOT_FOUND = 100;
    private final String keysLocation;
    /**
     * Daemon threads, so a pending watch never keeps the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "etcd-client");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient httpClient = HttpClient.newBuilder().executor(executor).build();

    public EtcdClient(URI baseUri) {
        this.keysLocation = baseUri.toString() + "/v2/keys";
    }

    /**
     * 返回该节点, 不存在时返回 null.
     */
    public EtcdNode get(String key) throws EtcdClientException {
        EtcdResult result = send(request(key, "").GET());
        // This is tested before check, so a missing key returns null instead of throwing; any
        // other error still throws.
        if (result.errorCode == KEY_NOT_FOUND) {
            return null;
        }
        return check(result).node;
    }

    public void createDir(String key) throws EtcdClientException {
        // Sends dir=true as a form field, asking etcd for a directory node rather than a value.
        check(put(key, Map.of("dir", "true")));
    }

    public void set(String key, String value, int ttl) throws EtcdClientException {
        check(put(key, Map.of("value", value, "ttl", String.valueOf(ttl))));
    }

    public void delete(String key) throws EtcdClientException {
        check(send(request(key, "").DELETE()));
    }

    /**
     * 返回目录的子节点, 目录不存在时返回 null.
     */
    public List<EtcdNode> listDir(String key) throws EtcdClientException {
        EtcdNode node = get(key);
        if (node == null) {
            return null;
        }
        // A reply without nodes gives an empty list, so null from here means only that the key is
        // missing.
        return node.nodes == null ? new ArrayList<>() : node.nodes;
    }

    /**
     * 带条件地设置, 不满足条件时不抛异常, 由 errorCode 说明.
     */
    public EtcdResult cas(String key, String value, Map<String, String> params) throws EtcdClientException {
        // Copies params so the caller's map, which may be immutable, is left unchanged; the value
        // set here replaces any value entry in params.
        Map<String, String> form = new HashMap<>(params);
        form.put("value", value);
        return put(key, form);
    }

    /**
     * 等待 waitIndex 起的下一个变化.
     */
    public ListenableFuture<EtcdResult> watch(String key, long waitIndex, boolean recursive) {
        SettableFuture<EtcdResult> future = SettableFuture.create();
        // For example, waitIndex 42 with recursive true gives
        // ?wait=true&waitIndex=42&recursive=true.
        HttpRequest request = request(key, "?wait=true&waitIndex=" + waitIndex + "&recursive=" + recursive)
                .GET().build();
        // The callback runs on the etcd-client pool; transport failures and etcd errors both
        // complete the future with an EtcdClientException.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, e) -> {
            try {
                if (e != null) {
                    throw new EtcdClientException(e);
                }
                future.set(check(parse(response.body())));
            } catch (EtcdClientException exception) {
                future.setException(exception);
            }
        });
        return future;
    }

    public void close() {
        executor.shutdownNow();
    }

    private HttpRequest.Builder request(String key, String query) {
        // The key is appended as-is, so /services/x maps to keysLocation followed by /services/x.
        return HttpRequest.newBuilder(URI.create(keysLocation + key + query));
    }

    private EtcdResult put(String key, Map<String, String> form) throws EtcdClientException {
        // Keys are sent unencoded and values URL-encoded as UTF-8, joined in map order; for
        // example, a value of "a b" is sent as value=a+b.
        String body = form.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(key, "").header("Content-Type", "application/x-www-form-urlencoded")
                .PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    private EtcdResult send(HttpRequest.Builder request) throws EtcdClientException {
        try {
            return parse(httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (IOException e) {
            throw new EtcdClientException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new EtcdClientException(e);
        }
    }

    private static EtcdResult parse(String body) throws EtcdClientException {
        try {
            EtcdResult result = GsonUtil.getGson().fromJson(body, EtcdResult.class);
            // A body that yields no object is reported as an error instead of being returned.
            if (result == null) {
                throw new EtcdClientException("Empty answer from etcd");
            }
            return result;
        } catch (JsonParseException e) {
            throw new EtcdClientException(e);
        }
    }

    private static EtcdResult check(EtcdResult result) throws EtcdClientException {
        // When the JSON has no errorCode the field stays 0, which counts as success.
        if (result.errorCode != 0) {
            throw new EtcdClientException(result.errorCode + " " + result.message);
        }
        return result;
    }
}
