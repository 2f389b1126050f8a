/*
 * Receives each etcd watch result that a ForeverSubscriber delivers for its service path.
 */
package brivitix.forever;

import brivitix.forever.middleware.etcd.EtcdResult;

public interface RegistryChangeCallback {
    void call(EtcdResult result);
}
