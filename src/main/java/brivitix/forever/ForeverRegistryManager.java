/*
 * Registers, unregisters, looks up and watches service providers kept in etcd, each stored as a
 * key named "host:port" inside its service's directory under one root. Spring calls
 * afterPropertiesSet once etcdLocation is set; it builds the client and maps and makes sure the
 * root exists, and the registry operations need this first. register and unregister hold an etcd
 * lock per service, and register also starts a heartbeat that keeps the provider key alive. find
 * caches a descriptor per service, and subscribe shares one watcher per service.
 */
package brivitix.forever;

import brivitix.core.retry.RetryableTask;
import brivitix.core.util.LifeCycleUtil;
import brivitix.core.util.LogUtil;
import brivitix.core.util.ThreadUtil;
import brivitix.forever.middleware.etcd.EtcdClient;
import brivitix.forever.middleware.etcd.EtcdClientException;
import brivitix.forever.middleware.etcd.EtcdNode;
import brivitix.forever.middleware.etcd.EtcdResult;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ForeverRegistryManager implements InitializingBean, DisposableBean {
    private Log log = LogFactory.getLog(this.getClass());
    private final String ETCD_PATH_PREFIX = "/service_discovery";
    private final String SLASH = "/";
    /**
     * The service name is appended directly, so service "order" locks
     * "/service_discovery_lockorder".
     */
    private final String LOCK_KEY = ETCD_PATH_PREFIX + "_lock";
    private final String LOCK_TTL = "10";
    /**
     * Lock acquisition makes up to 10 attempts, 1000 ms apart, before it fails.
     */
    private final int LOCK_RETRY_TIMES = 10;
    private final int LOCK_RETRY_TIME_SPAN = 1000;
    /**
     * TTL given to provider keys; the heartbeat rewrites each key every half of this time.
     */
    private final int SERVICE_ALIVE_TIME = 4;
    private String etcdLocation;
    private EtcdClient client;
    private Map<String, ForeverSubscriber> subscriberMap;
    private Map<String, ServiceDescriptor> serviceDescriptorMap;
    private Map<String, String> serviceLockKeyMap;
    /**
     * Provider keys this process still wants kept alive. Each heartbeat loop runs only while its
     * key is in this set, so removing the key ends the loop.
     */
    private Set<String> registeredProviderPaths = ConcurrentHashMap.newKeySet();

    public String getEtcdLocation() {
        return etcdLocation;
    }

    public void setEtcdLocation(String etcdLocation) {
        this.etcdLocation = etcdLocation;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        client = new EtcdClient(URI.create(etcdLocation));
        subscriberMap = new ConcurrentHashMap<>();
        serviceDescriptorMap = new ConcurrentHashMap<>();
        serviceLockKeyMap = new ConcurrentHashMap<>();
        try {
            // Uses the default retry budget of five attempts 100 ms apart. The directory is
            // created only when get finds nothing.
            new RetryableTask<>(() -> {
                EtcdNode node = client.get(ETCD_PATH_PREFIX);
                if (node == null) {
                    client.createDir(ETCD_PATH_PREFIX);
                }
                return 0;
            }).call();
        } catch (Exception e) {
            throw new ForeverException(e);
        }
    }

    @Override
    public void destroy() throws Exception {
        // Stops every watcher before the shared client is closed.
        subscriberMap.values().forEach(ForeverSubscriber::shutdown);
        client.close();
    }

    public void register(String location, int port, String svcName) {
        // Serializes register and unregister of the same service across processes. The finally
        // block releases the lock even when registration throws.
        distributedLock(LOCK_KEY + svcName);
        try {
            String providerName = location + ":" + port;
            String svcPath = ETCD_PATH_PREFIX + SLASH + svcName;
            // Heartbeat period in milliseconds: 4 * 1000 / 2 = 2000, half the key TTL, so the key
            // is renewed well before its 4 seconds run out.
            final int ServiceSpanTime = SERVICE_ALIVE_TIME * 1000 / 2;
            try {
                new RetryableTask<>(() -> {
                    EtcdNode node = client.get(svcPath);
                    if (node == null) {
                        client.createDir(svcPath);
                    }
                    client.set(svcPath + SLASH + providerName, providerName, SERVICE_ALIVE_TIME);
                    return 0;
                }).call();
            } catch (Exception e) {
                throw new ForeverException(e);
            }
            registeredProviderPaths.add(svcPath + SLASH + providerName);
            // The loop runs through ThreadUtil.daemonRun and keeps going after the lock is
            // released, rewriting the key with the same TTL each round.
            ThreadUtil.daemonRun(() -> {
                while (LifeCycleUtil.isApplicationRun() && registeredProviderPaths.contains(svcPath + SLASH + providerName)) {
                    try {
                        long startTime = Instant.now().toEpochMilli();
                        new RetryableTask<>(() -> {
                            client.set(svcPath + SLASH + providerName, providerName, SERVICE_ALIVE_TIME);
                            return 0;
                        }).call();
                        // Sleeps only for what is left of the period. If the write took 300 ms it
                        // sleeps 1700 ms, and a write slower than 2000 ms starts the next round at
                        // once.
                        int span = (int) (Instant.now().toEpochMilli() - startTime);
                        if (span < ServiceSpanTime) {
                            ThreadUtil.sleep(ServiceSpanTime - span);
                        }
                    } catch (Exception e) {
                        LogUtil.error(e);
                    }
                }
            });
        } finally {
            distributedUnlock(LOCK_KEY + svcName);
        }
    }

    public void unregister(String location, int port, String svcName) {
        distributedLock(LOCK_KEY + svcName);
        try {
            String providerName = location + ":" + port;
            String svcPath = ETCD_PATH_PREFIX + SLASH + svcName;
            // Removed first, so the heartbeat loop sees the key gone and stops rewriting it.
            registeredProviderPaths.remove(svcPath + SLASH + providerName);
            try {
                new RetryableTask<>(() -> {
                    client.delete(svcPath + SLASH + providerName);
                    return 0;
                }).call();
            } catch (Exception e) {
                throw new ForeverException(e);
            }
        } finally {
            distributedUnlock(LOCK_KEY + svcName);
        }

    }

    public ServiceDescriptor find(String svcName) {
        // Stores one lock string per service name once, under the manager's monitor. That stored
        // instance then serves as the per-service monitor, so first loads of different services do
        // not block each other.
        if (!serviceLockKeyMap.containsKey(svcName)) {
            synchronized (this) {
                if (!serviceLockKeyMap.containsKey(svcName)) {
                    serviceLockKeyMap.put(svcName, svcName + "_lock");
                }
            }
        }

        if (!serviceDescriptorMap.containsKey(svcName)) {
            synchronized (serviceLockKeyMap.get(svcName)) {
                if (!serviceDescriptorMap.containsKey(svcName)) {
                    ServiceDescriptor tempServiceDescriptor = loadServiceDescriptor(svcName);
                    log.info("New for " + svcName + " " + tempServiceDescriptor);
                    serviceDescriptorMap.put(svcName, tempServiceDescriptor);
                }
            }
        } else {
            // Only the caller that isNeedUpdate flags does the reload, and other callers keep
            // getting the old descriptor until the new one is put. The replacement starts with a
            // fresh creation time and a cleared flag.
            ServiceDescriptor serviceDescriptor = serviceDescriptorMap.get(svcName);
            if (serviceDescriptor.isNeedUpdate()) {
                ServiceDescriptor tempServiceDescriptor;
                try {
                    tempServiceDescriptor = loadServiceDescriptor(svcName);
                } catch (ForeverException e) {
                    // Clears the flag so a later call can try the reload again; the stale
                    // descriptor stays cached meanwhile.
                    serviceDescriptor.updateFailed();
                    throw e;
                }
                log.info("NeedUpdate for " + svcName + " " + serviceDescriptor + " " + tempServiceDescriptor);
                serviceDescriptorMap.put(svcName, tempServiceDescriptor);
            }
        }

        return serviceDescriptorMap.get(svcName);
    }

    /**
     * Builds a descriptor from the node values in the service directory. A null listing gives a
     * descriptor with no providers, whose next throws PROVIDER_NOT_FOUND.
     */
    private ServiceDescriptor loadServiceDescriptor(String svcName) {
        try {
            ServiceDescriptor serviceDescriptor = new ServiceDescriptor(svcName);
            List<EtcdNode> etcdNodes = client.listDir(ETCD_PATH_PREFIX + SLASH + svcName);
            if (etcdNodes != null) {
                List<String> serviceProviders = etcdNodes.stream().map(node -> node.value).collect(Collectors.toList());
                serviceProviders.forEach(serviceDescriptor::addServiceProvider);
            }
            return serviceDescriptor;
        } catch (EtcdClientException e) {
            throw new ForeverException(e);
        }
    }

    /**
     * Synchronized so that at most one ForeverSubscriber, with one watch thread, is created for
     * each service name.
     */
    public synchronized void subscribe(String svcName, RegistryChangeCallback callback) {
        String svcPath = ETCD_PATH_PREFIX + SLASH + svcName;
        if (!subscriberMap.containsKey(svcName)) {
            long nextVersion = 1L;
            try {
                EtcdNode node = client.get(svcPath);
                if (node != null) {
                    // The watch starts one past the directory's last modification index, so the
                    // current state is not delivered again as an event. A missing directory starts
                    // the watch at index 1.
                    nextVersion = node.modifiedIndex + 1;
                }
            } catch (EtcdClientException e) {
                throw new ForeverException(e);
            }

            subscriberMap.put(svcName,
                    new ForeverSubscriber(client, svcPath, nextVersion));
        }

        subscriberMap.get(svcName).subscribe(callback);
    }

    /**
     * Takes an etcd key as a lock by compare-and-swap with prevExist false, which succeeds only
     * while the key does not exist. A non-zero errorCode means the key is held, so that attempt
     * fails and is retried.
     */
    public void distributedLock(String lockKey) {
        Map<String, String> map = new HashMap<>();
        map.put("ttl", LOCK_TTL);
        map.put("prevExist", "false");
        try {
            new RetryableTask<>(() -> {
                EtcdResult result = client.cas(lockKey, "me", map);
                if (result.errorCode != 0) {
                    throw new RuntimeException("Unable to get lock.");
                }
                return 0;
            }, LOCK_RETRY_TIMES, LOCK_RETRY_TIME_SPAN).call();
        } catch (Exception e) {
            throw new ForeverException(e);
        }

    }

    public void distributedUnlock(String lockKey) {
        try {
            client.delete(lockKey);
        } catch (EtcdClientException e) {
            throw new ForeverException(e);
        }
    }
}
