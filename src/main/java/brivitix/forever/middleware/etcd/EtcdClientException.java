/*
 * Checked exception for etcd failures, built from either an error text or a wrapped cause.
 */
package brivitix.forever.middleware.etcd;

public class EtcdClientException extends Exception {
    public EtcdClientException(String message) {
        super(message);
    }

    public EtcdClientException(Throwable cause) {
        super(cause);
    }
}
