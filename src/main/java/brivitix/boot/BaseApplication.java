/*
 * Ties the application into the Spring bean lifecycle: once injection is done it signals the start
 * through LifeCycleUtil and then runs the initClients hook, and on shutdown it signals the stop;
 * the CommandLineRunner run method is left to subclasses.
 */
package brivitix.boot;

import brivitix.core.util.LifeCycleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ConfigurableApplicationContext;

public abstract class BaseApplication implements InitializingBean, DisposableBean, CommandLineRunner {
    protected Log log = LogFactory.getLog(this.getClass());

    @Autowired
    protected ConfigurableApplicationContext applicationContext;

    public void afterPropertiesSet() throws Exception {
        LifeCycleUtil.applicationStart();
        initClients();
    }

    protected void initClients() {
    }

    public void destroy() throws Exception {
        LifeCycleUtil.applicationStop();
    }
}
