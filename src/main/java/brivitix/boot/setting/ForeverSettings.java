/*
 * Holds the properties under the forever prefix, bound by Spring Boot; etcdLocation is the etcd
 * base URL.
 */
package brivitix.boot.setting;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "forever")
public class ForeverSettings {
    /**
     * etcd 的地址, 如 http://127.0.0.1:2379.
     */
    private String etcdLocation;

    public String getEtcdLocation() {
        return etcdLocation;
    }

    public void setEtcdLocation(String etcdLocation) {
        this.etcdLocation = etcdLocation;
    }
}
