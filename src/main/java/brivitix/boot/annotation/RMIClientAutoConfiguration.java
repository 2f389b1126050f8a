/*
 * Provides the RMI client socket factory bean, whose timeout comes from RmiSettings;
 * ClusterApplication injects it as an RMIClientSocketFactory and passes it to each proxy bean it
 * registers.
 */
package brivitix.boot.annotation;

import brivitix.boot.rmi.RmiClientSocketFactoryImpl;
import brivitix.boot.setting.RmiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RMIClientAutoConfiguration {
    @Autowired
    private RmiSettings rmiSettings;

    @Bean
    public RmiClientSocketFactoryImpl rmiClientSocketFactory() {
        RmiClientSocketFactoryImpl rmiClientSocketFactory = new RmiClientSocketFactoryImpl();

        rmiClientSocketFactory.setTimeout(rmiSettings.getTimeout());

        return rmiClientSocketFactory;
    }

}
