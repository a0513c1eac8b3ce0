package com.zenveza.scale4j.persistent.spring;

import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.init.DatabasePopulator;

/**
 * Interface provide database initialization functionality and initialized in local environment
 */
public interface ILocalHibernateSessionBuilder extends DisposableBean, InitializingBean {
    /**
     * key for database locking across multiple nodes in managed environment
     */
    String RTTP_DB_UPDATE_LOCK = "rttp.schema.creation.lock";

    /**
     * Update database using build in populator
     */
    void updateDatabaseSchema();

    /**
     * Configure database populator
     *
     * @param databasePopulator for populating database on start
     */
    void setDatabasePopulator(DatabasePopulator databasePopulator);

    /**
     * @param lockProvider for our clustered environment - we need lock to synchronize db schema modification
     */
    void setLockProvider(IDistributedLockProvider lockProvider);

    /**
     * Set hibernate properties
     *
     * @param properties custom hibernate properties
     */
    void setHibernateProperties(Properties properties);

    /**
     * @return hibernate configuration
     */
    Configuration getConfiguration();

    /**
     * Perform db schema update every time on start
     */
    void setSchemaUpdate(boolean schemaUpdate);

    /**
     * @param cfg for dumping scripts
     */
    void setUpdateScriptsConfiguration(StoreUpdateScriptsConfiguration cfg);

    /**
     * @return cfg for dumping scripts
     */
    StoreUpdateScriptsConfiguration getUpdateScriptsConfiguration();

    /**
     * Configure listeners
     *
     * @param listeners listeners for specific DAO object to process
     */
    void setEventListeners(Map<String, Object> listeners);

    /**
     * Configure datasource
     *
     * @param dataSource datasource
     */
    void setDataSource(DataSource dataSource);

    /**
     * Configure region factory on creation. This value should represent a configuration based on region.factory_class property of hibernate
     * @param cacheRegionFactory configured region factory on session factory creation
     */
    void setCacheRegionFactory(Object cacheRegionFactory);
}
