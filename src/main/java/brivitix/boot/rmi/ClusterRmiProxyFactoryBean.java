/*
 * Spring factory bean whose product is a JDK dynamic proxy of serviceInterface. On each call, the
 * proxy takes the next provider that the ForeverRegistryManager finds under the interface's full
 * name. It turns that provider's host and port into an rmi URL and forwards the call through a
 * Spring RMI proxy cached for that URL. serviceInterface must be set before getObject, and the
 * registry manager must be set before the first call.
 */
package brivitix.boot.rmi;

import brivitix.forever.ForeverRegistryManager;
import brivitix.forever.ServiceProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * 每次调用时从 forever 中选出一个服务提供者, 通过 RMI 调用它.
 */
public class ClusterRmiProxyFactoryBean implements FactoryBean<Object> {
    private ForeverRegistryManager foreverRegistryManager;
    private RMIClientSocketFactory rmiClientSocketFactory;
    private Class<?> serviceInterface;
    /**
     * Keyed by provider URL; entries are built on first use and never removed, so every later call
     * to that provider reuses one stub.
     */
    private Map<String, RmiProxyFactoryBean> providerProxies = new ConcurrentHashMap<>();

    public void setForeverRegistryManager(ForeverRegistryManager foreverRegistryManager) {
        this.foreverRegistryManager = foreverRegistryManager;
    }

    public void setRmiClientSocketFactory(RMIClientSocketFactory rmiClientSocketFactory) {
        this.rmiClientSocketFactory = rmiClientSocketFactory;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    @Override
    public Object getObject() {
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
                (proxy, method, args) -> {
                    // Methods such as toString and hashCode are answered by the factory bean
                    // itself, with no provider lookup.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    ServiceProvider provider = foreverRegistryManager.find(serviceInterface.getName()).next();
                    String serviceUrl = "rmi://" + provider.getHost() + ":" + provider.getPort() + "/"
                            + serviceInterface.getName();
                    try {
                        return method.invoke(providerProxies.computeIfAbsent(serviceUrl, this::createProxy)
                                .getObject(), args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the caller gets the exception the RMI
                        // proxy threw.
                        throw e.getTargetException();
                    }
                });
    }

    private RmiProxyFactoryBean createProxy(String serviceUrl) {
        RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
        rmiProxyFactoryBean.setServiceUrl(serviceUrl);
        rmiProxyFactoryBean.setServiceInterface(serviceInterface);
        rmiProxyFactoryBean.setRegistryClientSocketFactory(rmiClientSocketFactory);
        // Prepares the stub; if this throws, computeIfAbsent stores nothing and the next call for
        // that URL tries again.
        rmiProxyFactoryBean.afterPropertiesSet();
        return rmiProxyFactoryBean;
    }

    @Override
    public Class<?> getObjectType() {
        return serviceInterface;
    }
}
