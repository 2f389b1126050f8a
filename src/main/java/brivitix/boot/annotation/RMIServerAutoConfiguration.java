/*
 * Exports local services over RMI when this configuration is initialized. It first stores the
 * EntityManager in the static holder. It then scans the configured base package for classes ending
 * in ServiceImpl and registers one RmiServiceExporter definition per derived interface. Only after
 * all definitions exist does it create each exporter and record the local address, port and
 * interface name in the Forever registry.
 */
package brivitix.boot.annotation;

import brivitix.boot.setting.RmiSettings;
import brivitix.core.domain.EntityManagerHolder;
import brivitix.core.util.ClasspathPackageScanner;
import brivitix.forever.ForeverRegistryManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.remoting.rmi.RmiServiceExporter;

@Configuration
public class RMIServerAutoConfiguration implements InitializingBean {

    private Log log = LogFactory.getLog(this.getClass());

    @Autowired
    private ConfigurableApplicationContext applicationContext;
    @Autowired
    private RmiSettings rmiSettings;

    @Override
    public void afterPropertiesSet() throws Exception {
        initEntityManagerHolder();

        initServices();
    }

    private void initEntityManagerHolder() {
        EntityManagerHolder.setEntityManager(applicationContext.getBean(EntityManager.class));
    }

    private void initServices() throws IOException {
        // Looked up before the package check, so the registry manager bean must exist even when
        // nothing is exported.
        ForeverRegistryManager foreverRegistryManager = applicationContext.getBean(ForeverRegistryManager.class);

        // A null or empty base package disables both exporting and registration.
        if (rmiSettings.getServiceBasePackage() == null || rmiSettings.getServiceBasePackage().isEmpty()) {
            return;
        }

        ClasspathPackageScanner packageScanner = new ClasspathPackageScanner(rmiSettings.getServiceBasePackage());

        // For example, a scanned a.b.UserServiceImpl becomes a.b.UserService, which must be a
        // loadable type with a bean in the context.
        List<String> classNames = packageScanner.scan().stream()
                .filter(clazz -> clazz.endsWith("ServiceImpl"))
                .map(this::getInterfaceClassName)
                .collect(Collectors.toList());

        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();

        classNames.forEach(className -> {
            try {
                // An unloadable interface name aborts startup with an IllegalStateException.
                Class clazz = Class.forName(className);

                BeanDefinitionBuilder beanDefinitionBuilder =
                        BeanDefinitionBuilder.genericBeanDefinition(RmiServiceExporter.class);
                beanDefinitionBuilder.addPropertyValue("serviceName", className);
                // Fetching by type creates the implementation now and needs a single matching
                // bean, or a primary one.
                beanDefinitionBuilder.addPropertyValue("service", applicationContext.getBean(clazz));
                beanDefinitionBuilder.addPropertyValue("serviceInterface", clazz);
                // Every exporter shares the single configured registry port.
                beanDefinitionBuilder.addPropertyValue("registryPort", rmiSettings.getPort());

                beanFactory.registerBeanDefinition(className, beanDefinitionBuilder.getBeanDefinition());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });

        // Resolved once for all services; an unresolvable local host name fails with an
        // UnknownHostException.
        String localIP = InetAddress.getLocalHost().getHostAddress();

        classNames.forEach(className -> {
            // Creating the exporter bean exports the service, so a name reaches the registry only
            // after its export succeeded.
            applicationContext.getBean(className);

            foreverRegistryManager.register(localIP, rmiSettings.getPort(), className);

            log.info(className + " registered to " + localIP + ":" + rmiSettings.getPort());
        });
    }

    // strips the trailing "Impl" to get the service interface name
    private String getInterfaceClassName(String className) {
        return className.substring(0, className.length() - 4);
    }

}
