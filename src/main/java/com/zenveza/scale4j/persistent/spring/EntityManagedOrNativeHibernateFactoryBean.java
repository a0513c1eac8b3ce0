/*
 * Builds one inner factory and hands out what it produces. In JPA mode, which is the default, the
 * inner factory is a LocalAnnotationEntityManagerFactory; otherwise it is a
 * LocalAnnotationSessionFactory. The setters only store values. afterPropertiesSet creates the
 * inner builder and copies every stored value into it. It then applies any extra named properties
 * by reflection, builds the builder and keeps its Hibernate configuration. getObject runs that
 * initialization on first use if no builder exists yet. destroy and updateDatabaseSchema pass
 * straight through to the inner builder, so both need a completed build.
 */
package com.zenveza.scale4j.persistent.spring;

import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.log.LogFactory;
import com.zenveza.scale4j.log.Logger;
import com.zenveza.scale4j.persistent.hibernate.ICommonHibernateConfiguration;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotWritablePropertyException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

/**
 * Wrapper for local session native hibernate / jpa entity manager factories
 */
public class EntityManagedOrNativeHibernateFactoryBean implements FactoryBean<Object>, InitializingBean,
        ILocalHibernateSessionBuilder, ICommonHibernateConfiguration {

    /**
     * our log
     */
    private final Logger log = LogFactory.getLogger(getClass());
    /**
     * jpa or pure hibernate
     */
    private boolean useJpaInsteadOfNativeHibernate = true;
    /**
     * Null until afterPropertiesSet runs, and getObject treats null as "not built yet". Each call
     * to afterPropertiesSet replaces it with a new builder.
     */
    private ILocalHibernateSessionBuilder factoryBuilder;
    /**
     * setAnnotatedClasses appends to this list, so calling it twice with the same class adds that
     * class twice.
     */
    private List<Class> annotatedClasses = new LinkedList<Class>();
    /**
     * Appended to by setConfigLocations. In native mode every element must be a Resource, because
     * afterPropertiesSet casts the array to Resource[]; the JPA builder receives the list itself.
     */
    private List configLocations = new LinkedList();
    /**
     * Replaced, not appended, by setMappingResources. In native mode every element must be a
     * String.
     */
    private List resources = new LinkedList();
    private DatabasePopulator databasePopulator;
    private IDistributedLockProvider lockProvider;
    /**
     * Null until afterPropertiesSet finishes the inner build.
     */
    private Configuration hibernateConfiguration;
    private Map<String, Object> eventListeners;
    private boolean schemaUpdate;
    private StoreUpdateScriptsConfiguration updateScriptsConfiguration = new StoreUpdateScriptsConfiguration();
    /**
     * Stays null unless setHibernateProperties is called. After that it holds a copy with the
     * defaults filled in.
     */
    private Properties hibernateProperties;
    private DataSource datasource;
    /**
     * Extra name/value pairs written onto the inner builder after the known settings. The
     * LinkedHashMap keeps the order in which they were added.
     */
    private Map<String, Object> beanProperties = new LinkedHashMap<String, Object>();
    private Object cacheRegionFactory;

    @Override
    public Object getObject() {
        // Only a null builder triggers the build, so every later call returns the product of the
        // same builder.
        if (factoryBuilder == null) {
            // before first call we need to initialize bean, all properties injected
            try {
                afterPropertiesSet();
            } catch (Exception e) {
                // Wraps any checked failure from the build so it can leave this method, keeping
                // the original message and cause.
                throw new BeanCreationException(e.getMessage(), e);
            }
        }
        // The cast is picked from the current flag. The flag therefore has to keep the value it
        // had during the build, or the cast will not match the builder's class.
        return useJpaInsteadOfNativeHibernate ? ((LocalAnnotationEntityManagerFactory) factoryBuilder).getObject()
                : ((LocalAnnotationSessionFactory) factoryBuilder).getObject();
    }

    /**
     * <p>Helper method for creating a transaction manager.</p> This method can be called multiple times.
     *
     * @param object entity manager factory or session factory
     * @return transaction manager with nested transactions allowed
     * @throws Exception if the transaction manager can't be created
     */
    public static PlatformTransactionManager createTransactionManager(Object object) throws Exception {
        // Any object that is not an EntityManagerFactory goes to the Hibernate branch and is cast
        // to SessionFactory, and null also takes that branch. Each call builds a new manager.
        final PlatformTransactionManager manager;
        if (object instanceof EntityManagerFactory) {
            manager = new JpaTransactionManager((EntityManagerFactory) object);
        } else {
            manager = new HibernateTransactionManager((SessionFactory) object);
        }
        ((AbstractPlatformTransactionManager) manager).setNestedTransactionAllowed(true);
        // Nested transactions have already been enabled through the
        // AbstractPlatformTransactionManager cast, which both manager types extend.
        return manager;
    }

    /**
     * @return the actual factory builder bean
     */
    public ILocalHibernateSessionBuilder getActualFactoryBuilderBean() {
        return factoryBuilder;
    }

    @Override
    public Class<?> getObjectType() {
        // Decided from the flag alone, so it answers correctly even before getObject has built
        // anything.
        return useJpaInsteadOfNativeHibernate ? EntityManagerFactory.class : SessionFactory.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public synchronized void afterPropertiesSet() throws Exception {
        // The JPA builder takes the lists as they are, while the native builder is given arrays
        // copied from them.
        if (useJpaInsteadOfNativeHibernate) {
            // custom Hibernate domain objects
            factoryBuilder = new LocalAnnotationEntityManagerFactory();
            // apply config
            final LocalAnnotationEntityManagerFactory ref = (LocalAnnotationEntityManagerFactory) factoryBuilder;
            ref.setAnnotatedClasses(annotatedClasses);
            ref.setConfigLocations(configLocations);
            ref.setMappingResources(resources);
            // Every JPA build uses this same fixed persistence unit name.
            ref.setPersistenceUnitName("scale4j.persistent.unit");
        } else {
            // custom Hibernate domain objects
            factoryBuilder = new LocalAnnotationSessionFactory();
            // apply config
            final LocalAnnotationSessionFactory ref = (LocalAnnotationSessionFactory) factoryBuilder;
            // toArray copies the lists, so changes made to them after this point do not reach the
            // native builder.
            ref.setAnnotatedClasses(annotatedClasses.toArray(new Class[annotatedClasses.size()]));
            ref.setConfigLocations((Resource[]) configLocations.toArray(new Resource[configLocations.size()]));
            ref.setMappingResources((String[]) resources.toArray(new String[resources.size()]));
        }
        // The logger fills the %s placeholders in order from the arguments that follow.
        log.info("[useJpaInsteadOfNativeHibernate=%s] - building new object=%s", useJpaInsteadOfNativeHibernate,
                factoryBuilder);
        // fill all properties, do this before afterPropertiesSet call
        factoryBuilder.setDataSource(datasource);
        factoryBuilder.setEventListeners(eventListeners);
        factoryBuilder.setDatabasePopulator(databasePopulator);
        factoryBuilder.setSchemaUpdate(schemaUpdate);
        factoryBuilder.setLockProvider(lockProvider);
        factoryBuilder.setUpdateScriptsConfiguration(updateScriptsConfiguration);
        factoryBuilder.setHibernateProperties(hibernateProperties);
        factoryBuilder.setCacheRegionFactory(cacheRegionFactory);
        // now inject all other properties we don't know about
        // so use spring bean wrapper capabilities to inject values by the names
        final BeanWrapperImpl beanWrapper = new BeanWrapperImpl(factoryBuilder);
        // This loop runs after the known setters. A pair such as "schemaUpdate" → true therefore
        // overrides the value set just above it.
        for (final Map.Entry<String, Object> entry : beanProperties.entrySet()) {
            try {
                beanWrapper.setPropertyValue(entry.getKey(), entry.getValue());
                log.info("injected property[key=%s, value=%s]", entry.getKey(), entry.getValue());
            } catch (NotWritablePropertyException e) {
                // Only a non-writable name is skipped. Other bean-wrapper errors, such as a value
                // of the wrong type, propagate out of afterPropertiesSet.
                log.info("ignoring property %s as this property is not writable", entry.getKey());
            }
        }
        // The build comes last because the builder reads everything set above while it builds.
        factoryBuilder.afterPropertiesSet();
        // Read after the build, since the builder only fills its configuration while building.
        hibernateConfiguration = factoryBuilder.getConfiguration();
    }

    /**
     * @param useJpaInsteadOfNativeHibernate true if we should use JPA descriptors for hibernate session
     */
    public void setUseJpaInsteadOfNativeHibernate(boolean useJpaInsteadOfNativeHibernate) {
        this.useJpaInsteadOfNativeHibernate = useJpaInsteadOfNativeHibernate;
    }

    @Override
    public void destroy() throws Exception {
        // Needs a prior build, because factoryBuilder is null before afterPropertiesSet.
        factoryBuilder.destroy();
    }

    @Override
    public void setMappingResources(List<?> resources) {
        // Replaces the whole list, unlike the class and location setters below, which append.
        this.resources = resources;
    }

    @Override
    public void setAnnotatedClasses(List<Class> list) {
        this.annotatedClasses.addAll(list);
    }

    @Override
    public void setConfigLocations(List<?> configLocations) {
        this.configLocations.addAll(configLocations);
    }

    @Override
    public void updateDatabaseSchema() {
        // Delegates to the inner builder, so it needs a completed build.
        factoryBuilder.updateDatabaseSchema();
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
        // Stores a copy with defaults added, leaving the caller's object unchanged. Passing null
        // fails inside putAll.
        hibernateProperties = HibernateSessionUtility.hibernateProperties(properties);
    }

    @Override
    public Configuration getConfiguration() {
        // Null before the build.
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
    public void setEventListeners(Map<String, Object> listeners) {
        eventListeners = listeners;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        datasource = dataSource;
    }

    @Override
    public void setCacheRegionFactory(Object cacheRegionFactory) {
        this.cacheRegionFactory = cacheRegionFactory;
    }

    /**
     * Set custom spring beans properties
     *
     * @param beanProperties property map to set into bean
     */
    public void setBeanProperties(Map<String, Object> beanProperties) {
        // Replaces the whole map. The values are applied only on the next afterPropertiesSet.
        this.beanProperties = beanProperties;
    }
}
