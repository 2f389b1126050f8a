package brivitix.forever.middleware.etcd;

/**
 * etcd v2 keys API 的应答.
 */
public class EtcdResult {
    public String action;
    public EtcdNode node;
    public int errorCode;
    public String message;
}
