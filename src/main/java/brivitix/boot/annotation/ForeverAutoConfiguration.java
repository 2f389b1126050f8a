/*
 * Builds the ForeverRegistryManager bean, copying the etcd location from the bound
 * ForeverSettings; the cluster client base class and the RMI server configuration both obtain this
 * bean from the context.
 */
package brivitix.boot.annotation;

import brivitix.boot.setting.ForeverSettings;
import brivitix.forever.ForeverRegistryManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ForeverAutoConfiguration {
    @Autowired
    private ForeverSettings foreverSettings;

    @Bean
    public ForeverRegistryManager foreverRegistryManager() {
        ForeverRegistryManager foreverRegistryManager = new ForeverRegistryManager();

        foreverRegistryManager.setEtcdLocation(foreverSettings.getEtcdLocation());

        return foreverRegistryManager;
    }

}
