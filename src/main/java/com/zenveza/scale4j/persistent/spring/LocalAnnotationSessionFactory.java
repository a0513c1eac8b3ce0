package com.zenveza.scale4j.persistent.spring;

import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.persistent.hibernate.EventListeners;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.cfg.ImprovedNamingStrategy;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;

/**
 * Native hibernate session factory with custom hibernate listeners.
 */
public class LocalAnnotationSessionFactory extends AnnotationSessionFactoryBean implements
        ILocalHibernateSessionBuilder {
    /**
     * db populator - by default none
     */
    private DatabasePopulator databasePopulator;
    /**
     * lock provider
     */
    private IDistributedLockProvider lockProvider;
    /**
     * event listeners
     */
    private EventListeners eventListeners;
    /**
     * settings for dumping schema scripts
     */
    private StoreUpdateScriptsConfiguration updateScriptsConfiguration = new StoreUpdateScriptsConfiguration();

    /**
     * Same naming strategy as the JPA builder, so both modes make the same tables. The built-in
     * listeners are registered even if setEventListeners is never called.
     */
    public LocalAnnotationSessionFactory() {
        setNamingStrategy(new ImprovedNamingStrategy());
        setEventListeners(null);
    }

    @Override
    public void setEventListeners(Map<String, Object> listeners) {
        // Each call replaces the whole set, built from the given map together with the built-in
        // listeners. A null map gives the built-ins alone, and the caller's map is not changed.
        eventListeners = new EventListeners(listeners);
        super.setEventListeners(eventListeners.listeners());
    }

    /**
     * Initializes the listeners and dumps the scripts; the base then runs the schema update when
     * schemaUpdate is set.
     */
    @Override
    protected void afterSessionFactoryCreation() throws Exception {
        // eventListeners is never null here, since the constructor always sets it. Listeners are
        // initialized before the scripts are dumped and before the base runs its update.
        eventListeners.initialize(getConfiguration());
        HibernateSessionUtility.storeSchemaCreateDeleteScripts(getConfiguration(), updateScriptsConfiguration);
        super.afterSessionFactoryCreation();
    }

    /**
     * Replaces Spring's own update, with the lock provider's rule of the JPA builder.
     */
    @Override
    public void updateDatabaseSchema() {
        // The scripts settings are the instance the getter returns, so changes made through
        // getUpdateScriptsConfiguration before start take effect.
        HibernateSessionUtility.performSchemaUpdate(lockProvider, getDataSource(), getConfiguration(),
                updateScriptsConfiguration, databasePopulator);
    }

    @Override
    public void destroy() throws HibernateException {
        // The finally still destroys the session factory when listener cleanup throws.
        try {
            // ensure that we cleaned up all listeners from registry
            eventListeners.cleanup();
        } finally {
            super.destroy();
        }
    }

    @Override
    public void setDatabasePopulator(DatabasePopulator databasePopulator) {
        this.databasePopulator = databasePopulator;
    }

    @Override
    public void setLockProvider(IDistributedLockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    /**
     * This replaces the default instance, and later getUpdateScriptsConfiguration calls return
     * this one.
     */
    @Override
    public void setUpdateScriptsConfiguration(StoreUpdateScriptsConfiguration cfg) {
        updateScriptsConfiguration = cfg;
    }

    @Override
    public StoreUpdateScriptsConfiguration getUpdateScriptsConfiguration() {
        return updateScriptsConfiguration;
    }
}
