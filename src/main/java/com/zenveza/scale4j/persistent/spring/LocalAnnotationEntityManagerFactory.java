/*
 * A LocalContainerEntityManagerFactoryBean whose createNativeEntityManagerFactory builds the
 * factory through Hibernate's Ejb3Configuration. It adds annotated classes, configuration files,
 * mapping resources, custom event listeners and the JPA property map. After the build it keeps the
 * Hibernate Configuration, initializes the listeners with it and writes create/drop scripts when
 * configured. It can also run the schema update before returning the factory. A cache region
 * factory object is placed in a thread-local for the building thread only, while the Hibernate
 * region factory property names CacheFactoryProxy.
 */
package com.zenveza.scale4j.persistent.spring;

import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.persistent.hibernate.EventListeners;
import com.zenveza.scale4j.persistent.hibernate.ICommonHibernateConfiguration;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * JPA entity factory with custom hibernate listeners.
 */
public class LocalAnnotationEntityManagerFactory extends LocalContainerEntityManagerFactoryBean implements
        ICommonHibernateConfiguration, ILocalHibernateSessionBuilder {
    /**
     * holds the cache region factory while the entity manager factory is being built
     */
    private static final ThreadLocal<Object> configTimeRegionFactoryHolder = new ThreadLocal<Object>();
    /**
     * list of domain objects
     */
    private List<Class> annotatedClasses = new LinkedList<Class>();
    /**
     * list of configuration files
     */
    private List configLocations = new LinkedList();
    /**
     * list of hibernate mapping resources
     */
    private List resources = new LinkedList();
    /**
     * db populator - by default none
     */
    private DatabasePopulator databasePopulator;
    /**
     * lock provider
     */
    private IDistributedLockProvider lockProvider;
    /**
     * our final hibernate configuration
     */
    private Configuration hibernateConfiguration;
    /**
     * event listeners
     */
    private EventListeners eventListeners;
    /**
     * perform schema update
     */
    private boolean schemaUpdate;
    /**
     * settings for dumping schema scripts
     */
    private StoreUpdateScriptsConfiguration updateScriptsConfiguration = new StoreUpdateScriptsConfiguration();
    /**
     * When non-null, the build sets the region factory class to CacheFactoryProxy and exposes this
     * object through the thread-local.
     */
    private Object cacheRegionFactory;

    public LocalAnnotationEntityManagerFactory() {
        // Set in the constructor so Spring already has a Hibernate dialect and vendor adapter
        // before afterPropertiesSet.
        setJpaDialect(new HibernateJpaDialect());
        setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // Starts with an empty wrapper so eventListeners is never null. setEventListeners replaces
        // it.
        eventListeners = new EventListeners(null);
    }

    @Override
    protected EntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
        try {
            // Set before the build. It is removed in finally even on failure, so a reused thread
            // does not keep the object.
            configTimeRegionFactoryHolder.set(cacheRegionFactory);
            final Properties properties = new Properties();
            // The map holds the properties passed to setJpaProperties, including those from
            // setHibernateProperties, with defaults applied.
            properties.putAll(getJpaPropertyMap());
            final Ejb3Configuration configuration = new Ejb3Configuration();
            configuration.setDataSource(getDataSource());
            configuration.addProperties(properties);
            // Classes are added first, then configuration files, then mapping resources. Locations
            // and resources must be Strings because of the casts.
            for (final Class aClass : annotatedClasses) {
                configuration.addAnnotatedClass(aClass);
            }
            for (final Object location : configLocations) {
                configuration.configure((String) location);
            }
            for (final Object resource : resources) {
                configuration.addResource((String) resource);
            }
            final Map<String, Object> eListeners = eventListeners.listeners();
            for (final Map.Entry<String, Object> entry : eListeners.entrySet()) {
                final String listenerType = entry.getKey();
                final Collection<Object> listeners = (Collection<Object>) entry.getValue();
                final org.hibernate.event.EventListeners listenerRegistry = configuration.getEventListeners();
                // Builds an array typed to the registry's listener class for this event type,
                // sized to the collection. If an element is not of that class, toArray throws
                // ArrayStoreException.
                Object[] listenerArray = (Object[]) Array.newInstance(listenerRegistry.getListenerClassFor(listenerType),
                        listeners.size());
                listenerArray = listeners.toArray(listenerArray);
                // Replaces any listeners already registered for this type rather than adding to
                // them.
                configuration.setListeners(listenerType, listenerArray);
            }
            if (cacheRegionFactory != null) {
                // Set after addProperties, so it overrides any region factory class given in the
                // properties.
                configuration.setProperty("hibernate.cache.region.factory_class", CacheFactoryProxy.class.getName());
            }
            configuration.setNamingStrategy(new ImprovedNamingStrategy());
            final EntityManagerFactory emf = configuration.buildEntityManagerFactory();
            // Assigned only after the build succeeds. Until then getConfiguration returns null and
            // updateDatabaseSchema cannot run.
            hibernateConfiguration = configuration.getHibernateConfiguration();
            eventListeners.initialize(hibernateConfiguration);
            // Runs on every build. The flags in updateScriptsConfiguration decide whether any file
            // is written.
            HibernateSessionUtility.storeSchemaCreateDeleteScripts(getConfiguration(), updateScriptsConfiguration);
            // The update finishes before the factory is post-processed and returned.
            if (schemaUpdate) {
                updateDatabaseSchema();
            }
            postProcessEntityManagerFactory(emf, getPersistenceUnitInfo());
            return emf;
        } finally {
            configTimeRegionFactoryHolder.remove();
        }
    }

    /**
     * Reads hibernateConfiguration, so it needs a completed build. The lock provider's rule is that of
     * {@link HibernateSessionUtility#performSchemaUpdate(IDistributedLockProvider, DataSource, Configuration,
     * StoreUpdateScriptsConfiguration, DatabasePopulator)}.
     */
    @Override
    public void updateDatabaseSchema() {
        HibernateSessionUtility.performSchemaUpdate(lockProvider, getDataSource(), hibernateConfiguration,
                updateScriptsConfiguration, databasePopulator);
    }

    @Override
    public void destroy() throws HibernateException {
        try {
            // ensure that we cleaned up all listeners from registry
            eventListeners.cleanup();
        } finally {
            // In finally, so the factory is still closed if listener cleanup throws.
            super.destroy();
        }
    }

    public SessionFactory getSessionFactory() {
        // Throws IllegalStateException before the factory exists. The cast needs a
        // Hibernate-backed factory.
        if (getObject() == null || ((HibernateEntityManagerFactory) getObject()).getSessionFactory() == null) {
            throw new IllegalStateException("SessionFactory not initialized yet");
        }

        return ((HibernateEntityManagerFactory) getObject()).getSessionFactory();
    }

    /**
     * @return thread local region factory holder
     */
    static ThreadLocal<Object> getConfigTimeRegionFactoryHolder() {
        // Package-private, so only classes in this package can reach the holder.
        return configTimeRegionFactoryHolder;
    }

    @Override
    public void setMappingResources(List<?> resources) {
        // Replaces the list, while the class and location setters append.
        this.resources = resources;
    }

    @Override
    public void setAnnotatedClasses(List<Class> list) {
        annotatedClasses.addAll(list);
    }

    @Override
    public void setConfigLocations(List<?> configLocations) {
        this.configLocations.addAll(configLocations);
    }

    @Override
    public void setDatabasePopulator(DatabasePopulator databasePopulator) {
        this.databasePopulator = databasePopulator;
    }

    @Override
    public void setLockProvider(IDistributedLockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    @Override
    public void setHibernateProperties(Properties properties) {
        // Goes through the defaults helper into the JPA property map, which is read at build time.
        setJpaProperties(HibernateSessionUtility.hibernateProperties(properties));
    }

    @Override
    public Configuration getConfiguration() {
        return hibernateConfiguration;
    }

    @Override
    public void setSchemaUpdate(boolean schemaUpdate) {
        this.schemaUpdate = schemaUpdate;
    }

    @Override
    public void setUpdateScriptsConfiguration(StoreUpdateScriptsConfiguration cfg) {
        updateScriptsConfiguration = cfg;
    }

    @Override
    public StoreUpdateScriptsConfiguration getUpdateScriptsConfiguration() {
        return updateScriptsConfiguration;
    }

    @Override
    public void setCacheRegionFactory(Object cacheRegionFactory) {
        this.cacheRegionFactory = cacheRegionFactory;
    }

    @Override
    public void setEventListeners(Map<String, Object> listeners) {
        // Replaces the previous wrapper, including the empty one created in the constructor.
        eventListeners = new EventListeners(listeners);
    }

    public List<Class> getAnnotatedClasses() {
        return annotatedClasses;
    }

    public List getConfigLocations() {
        return configLocations;
    }

    public List getResources() {
        return resources;
    }

    public DatabasePopulator getDatabasePopulator() {
        return databasePopulator;
    }

    public IDistributedLockProvider getLockProvider() {
        return lockProvider;
    }

    public Map<String, Object> getEventListeners() {
        // Returns the listener map held by the current wrapper.
        return eventListeners.listeners();
    }

    public boolean isSchemaUpdate() {
        return schemaUpdate;
    }

    public Object getCacheRegionFactory() {
        return cacheRegionFactory;
    }
}
