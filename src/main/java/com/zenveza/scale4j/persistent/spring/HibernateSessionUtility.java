/*
 * Static helpers used by the session builders. hibernateProperties returns a copy of the given
 * properties with Hibernate Search and Envers defaults filled in. storeSchemaCreateDeleteScripts
 * writes the create and drop DDL to timestamped files when the script settings ask for them. The
 * four-argument performSchemaUpdate can run a database populator first, then generates the update
 * script from the live schema and executes it statement by statement. The five-argument overload
 * wraps that in a cluster lock so only one node updates. Failures writing script files are logged,
 * and they are rethrown only when RuntimeUtility reports a JUnit run.
 */
package com.zenveza.scale4j.persistent.spring;

import com.zenveza.scale4j.common.io.FileUtility;
import com.zenveza.scale4j.common.lang.RuntimeUtility;
import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.log.LogFactory;
import com.zenveza.scale4j.log.Logger;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.search.store.FSDirectoryProvider;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Useful methods for session factory configuration
 */
public class HibernateSessionUtility {
    /**
     * our own log
     */
    private static final Logger LOGGER = LogFactory.getLogger(HibernateSessionUtility.class);

    /**
     * Configure properties with default values
     *
     * @param original hibernate properties
     */
    public static Properties hibernateProperties(Properties original) {
        // Entries go into a new Properties so the caller's object is not modified. A null original
        // fails in putAll.
        final Properties properties = new Properties();
        properties.putAll(original);
        // Each default below is used only when its key is missing. For example, a user-supplied
        // indexBase is kept.
        if (!properties.containsKey("hibernate.search.default.indexBase")) {
            properties.put("hibernate.search.default.indexBase", RuntimeUtility.HIBERNATE_SEARCH_DATA_DIR);
        }
        if (!properties.containsKey("hibernate.search.default.directory_provider")) {
            properties.put("hibernate.search.default.directory_provider", FSDirectoryProvider.class.getName());
        }
        if (!properties.containsKey("org.hibernate.envers.do_not_audit_optimistic_locking_field")) {
            properties.put("org.hibernate.envers.do_not_audit_optimistic_locking_field", Boolean.FALSE.toString());
        }
        if (!properties.containsKey("org.hibernate.envers.store_data_at_delete")) {
            properties.put("org.hibernate.envers.store_data_at_delete", Boolean.TRUE.toString());
        }
        // Set without checking, so any value the caller gave for this key is overwritten with
        // "false".
        properties.put("hibernate.search.autoregister_listeners", Boolean.FALSE.toString());
        return properties;
    }

    /**
     * Store schema creation or drop script
     *
     * @param configuration            hibernate configuration
     * @param updateScriptsConfiguration for dumping scripts
     */
    public static void storeSchemaCreateDeleteScripts(Configuration configuration,
                                                      StoreUpdateScriptsConfiguration updateScriptsConfiguration) {
        // The dialect is resolved outside the try, so a failure here is not caught by the
        // IOException handler below.
        final Dialect dialect = Dialect.getDialect(configuration.getProperties());
        try {
            final String hibernateScriptsFolder = FileUtility.path(RuntimeUtility.HIBERNATE_DATA_DIR, "scripts");
            // The create and drop files share one millisecond timestamp, for example
            // schema_create/12345.sql and schema_drop/12345.sql.
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final String schemaCreationOutput = FileUtility.path(hibernateScriptsFolder, "schema_create",
                    timestamp + ".sql");
            final String schemaDropOutput = FileUtility.path(hibernateScriptsFolder, "schema_drop", timestamp + ".sql");
            if (updateScriptsConfiguration.isGenerateSchemaCreateScript()) {
                final File file = new File(schemaCreationOutput);
                // Commons IO creates any missing parent folders. The statements are joined by line
                // separators with no separator after the last one.
                FileUtils.writeStringToFile(file,
                        StringUtils.join(configuration.generateSchemaCreationScript(dialect), FileUtility.LINE_SEPARATOR));
                LOGGER.info("create schema script dumped to %s ", file.getCanonicalPath());
            }
            if (updateScriptsConfiguration.isGenerateSchemaDropScript()) {
                final File file = new File(schemaDropOutput);
                FileUtils.writeStringToFile(file,
                        StringUtils.join(configuration.generateDropSchemaScript(dialect), FileUtility.LINE_SEPARATOR));
                LOGGER.info("drop schema script dumped to %s ", file.getCanonicalPath());
            }
        } catch (IOException e) {
            // Outside JUnit the error is only logged and startup goes on. If the create file
            // fails, the drop file is not attempted.
            LOGGER.error(e);
            if (RuntimeUtility.isJunit()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Update database schema as {@link #performSchemaUpdate(DataSource, Configuration, StoreUpdateScriptsConfiguration,
     * DatabasePopulator)} does. With a lock provider, only a node that gets the lock without waiting and finds the
     * work not yet done runs the update, then marks it done. Other nodes return at once. Without a provider, the
     * update always runs.
     *
     * @param lockProvider lock shared by the nodes, or null
     */
    public static void performSchemaUpdate(final IDistributedLockProvider lockProvider, final DataSource dataSource,
                                           final Configuration configuration,
                                           final StoreUpdateScriptsConfiguration updateScriptsConfiguration,
                                           final DatabasePopulator databasePopulator) {
        if (lockProvider != null) {
            LOGGER.info("using lockProvider %s for db schema update", lockProvider);
            final Lock lock = lockProvider.lockFor(ILocalHibernateSessionBuilder.RTTP_DB_UPDATE_LOCK);
            // tryLock does not wait. A node that finds the lock held gets false and skips the
            // update.
            final boolean locked = lock.tryLock();
            try {
                // A node that gets the lock but finds the work already marked done does nothing
                // and releases the lock in finally.
                if (locked && !lockProvider.isWorkDone()) {
                    performSchemaUpdate(dataSource, configuration, updateScriptsConfiguration, databasePopulator);
                    lockProvider.markWorkDone();
                    LOGGER.info("db schema update done using lock %s", lock);
                }
            } catch (DataAccessException e) {
                // The failure is rethrown before markWorkDone, so the work stays unmarked and a
                // later lock holder will try again. Other runtime exceptions pass through without
                // being logged.
                LOGGER.error(e);
                throw e;
            } finally {
                // only a lock that this call took
                if (locked) {
                    lock.unlock();
                }
            }
        } else {
            // With no provider, the update runs on every call.
            performSchemaUpdate(dataSource, configuration, updateScriptsConfiguration, databasePopulator);
        }
    }

    /**
     * Update database schema on start/configuration using following schema
     *
     * @param dataSource                datasource
     * @param configuration             hibernate config
     * @param updateScriptsConfiguration common update script config
     * @param databasePopulator         custom db populator
     */
    public static void performSchemaUpdate(final DataSource dataSource, final Configuration configuration,
                                           final StoreUpdateScriptsConfiguration updateScriptsConfiguration,
                                           final DatabasePopulator databasePopulator) {
        // Each execute call below gets its own connection callback. Any SQLException that escapes
        // a callback is translated by JdbcTemplate into a DataAccessException.
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Population is optional, but when a populator is given it runs before the schema update.
        if (databasePopulator != null) {
            // we need to populate db before we perform schema creation
            jdbcTemplate.execute(new ConnectionCallback<Object>() {
                @Override
                public Object doInConnection(Connection con) throws SQLException, DataAccessException {
                    LOGGER.info("performing db population using %s and connection = %s before hibernate schema update",
                            databasePopulator, con);
                    try {
                        // Outside JUnit a populator failure is logged and swallowed, so the schema
                        // update below still runs.
                        databasePopulator.populate(con);
                    } catch (SQLException e) {
                        LOGGER.error(e);
                        if (RuntimeUtility.isJunit()) {
                            throw e;
                        }
                    }
                    // The callback's result is not used.
                    return null;
                }
            });
        }
        jdbcTemplate.execute(new ConnectionCallback<Object>() {
            @Override
            public Object doInConnection(Connection connection) throws SQLException, DataAccessException {
                final Dialect dialect = Dialect.getDialect(configuration.getProperties());
                // The metadata reads the current schema through this connection, so the generated
                // script holds only the differences.
                final DatabaseMetadata metadata = new DatabaseMetadata(connection, dialect);
                // The path is built even when no dump is wanted. It uses its own millisecond
                // timestamp, separate from the create/drop files.
                final String schemaUpdateOutput = FileUtility.path(FileUtility.path(RuntimeUtility.HIBERNATE_DATA_DIR,
                        "scripts"), "schema_update", System.currentTimeMillis() + ".sql");
                // Generated every time, because it is executed below whether or not it is dumped.
                final String[] sql = configuration.generateSchemaUpdateScript(dialect, metadata);
                // A failure to write the dump file does not stop the statements below from running
                // outside JUnit.
                if (updateScriptsConfiguration.isGenerateSchemaUpdateScript()) {
                    final File file = new File(schemaUpdateOutput);
                    try {
                        FileUtils.writeStringToFile(file, StringUtils.join(sql, FileUtility.LINE_SEPARATOR));
                        LOGGER.info("create schema script dumped to %s ", file.getCanonicalPath());
                    } catch (IOException e) {
                        LOGGER.error(e);
                        if (RuntimeUtility.isJunit()) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // One Statement is reused for every generated line.
                final Statement stmt = connection.createStatement();
                try {
                    for (final String sqlStmt : sql) {
                        try {
                            // Each statement is tried on its own. For example, if the second of
                            // three fails, a warning is logged and the third still runs.
                            stmt.executeUpdate(sqlStmt);
                        } catch (SQLException ex) {
                            LOGGER.warn("Unsuccessful schema statement: %s = %s", sqlStmt, ex);
                        }
                    }
                } finally {
                    // Closes the statement even after an error. The connection itself is released
                    // by JdbcTemplate.
                    JdbcUtils.closeStatement(stmt);
                }
                return null;
            }
        });
    }

    /**
     * The private constructor stops the class from being instantiated, so it is used only through
     * its static methods.
     */
    private HibernateSessionUtility() {
    }
}
