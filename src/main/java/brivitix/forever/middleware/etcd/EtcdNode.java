/*
 * Gson-filled etcd node; nodes holds a directory's children and may be null.
 */
package brivitix.forever.middleware.etcd;

import java.util.List;

public class EtcdNode {
    public String key;
    public String value;
    public boolean dir;
    public long modifiedIndex;
    public List<EtcdNode> nodes;
}
