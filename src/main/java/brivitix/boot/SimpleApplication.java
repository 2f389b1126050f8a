/*
 * Extends the base startup so that, after initClients has run, the context's EntityManager is
 * stored in the static EntityManagerHolder.
 */
package brivitix.boot;

import brivitix.core.domain.EntityManagerHolder;

import javax.persistence.EntityManager;

public abstract class SimpleApplication extends BaseApplication {

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        EntityManagerHolder.setEntityManager(applicationContext.getBean(EntityManager.class));
    }
}
