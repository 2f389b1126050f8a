/*
 * Lets a subclass turn a service interface into a client bean by adding a
 * ClusterRmiProxyFactoryBean definition to the live bean factory, wired with the injected registry
 * manager, the socket factory and the interface.
 */
package brivitix.boot;

import brivitix.boot.rmi.ClusterRmiProxyFactoryBean;
import brivitix.forever.ForeverRegistryManager;

import java.rmi.server.RMIClientSocketFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public abstract class ClusterApplication extends BaseApplication {
    @Autowired
    protected ForeverRegistryManager foreverRegistryManager;

    @Autowired
    protected RMIClientSocketFactory rmiClientSocketFactory;

    /**
     * Field injection finishes before afterPropertiesSet, so a call from initClients sees both
     * injected fields. The bean is named by the interface's fully qualified name, and a repeated
     * name follows the factory's bean-definition overriding rules.
     */
    protected void initClusterRmiProxyFactoryBean(Class<?> serviceInterface) {

        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();

        BeanDefinitionBuilder beanDefinitionBuilder =
                BeanDefinitionBuilder.genericBeanDefinition(ClusterRmiProxyFactoryBean.class);

        beanDefinitionBuilder.addPropertyValue("foreverRegistryManager", foreverRegistryManager);
        beanDefinitionBuilder.addPropertyValue("rmiClientSocketFactory", rmiClientSocketFactory);
        beanDefinitionBuilder.addPropertyValue("serviceInterface", serviceInterface);

        beanFactory.registerBeanDefinition(serviceInterface.getName(), beanDefinitionBuilder.getBeanDefinition());
        log.info(serviceInterface.getName() + " client registered");
    }

}
