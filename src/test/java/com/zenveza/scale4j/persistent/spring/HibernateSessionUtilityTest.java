/*
 * Tests HibernateSessionUtility in two ways. The first checks its property merging. The second
 * checks schema updates run through the factory bean: the database populator must run before the
 * tables exist, and new script files must appear under the Hibernate data folder. With a lock
 * provider, the test checks that only a call that gets the lock and finds the work undone updates
 * and populates. The last two tests each use their own H2 database name.
 */
package com.zenveza.scale4j.persistent.spring;

import static com.zenveza.scale4j.persistent.spring.TestFactoryBeans.factoryBean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenveza.scale4j.common.io.FileUtility;
import com.zenveza.scale4j.common.lang.RuntimeUtility;
import com.zenveza.scale4j.common.lock.IDistributedLockProvider;
import com.zenveza.scale4j.persistent.example.Note;
import com.zenveza.scale4j.persistent.hibernate.StoreUpdateScriptsConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.hibernate.search.store.FSDirectoryProvider;
import org.junit.Test;

public class HibernateSessionUtilityTest {
    @Test
    public void hibernatePropertiesKeepSuppliedValuesAndFillDefaults() {
        final Properties original = new Properties();
        original.setProperty("hibernate.search.default.indexBase", "/elsewhere");
        original.setProperty("hibernate.search.autoregister_listeners", "true");
        // Supplied values are kept, except autoregister_listeners, which is forced to false. The
        // result is a separate Properties object, and the original still says true.
        final Properties properties = HibernateSessionUtility.hibernateProperties(original);
        assertEquals("/elsewhere", properties.getProperty("hibernate.search.default.indexBase"));
        // Unset keys get defaults: a file-system index directory, auditing of the optimistic
        // locking field, and storing entity data at delete.
        assertEquals(FSDirectoryProvider.class.getName(),
                properties.getProperty("hibernate.search.default.directory_provider"));
        assertEquals("false", properties.getProperty("org.hibernate.envers.do_not_audit_optimistic_locking_field"));
        assertEquals("true", properties.getProperty("org.hibernate.envers.store_data_at_delete"));
        assertEquals("false", properties.getProperty("hibernate.search.autoregister_listeners"));
        assertEquals("true", original.getProperty("hibernate.search.autoregister_listeners"));
    }

    @Test
    public void schemaUpdateOnStartRunsPopulatorFirstAndDumpsScripts() throws Exception {
        final List<Boolean> tableExistedWhenPopulated = new ArrayList<Boolean>();
        final EntityManagedOrNativeHibernateFactoryBean bean = factoryBean("update", Note.class);
        // The populator records whether NOTE exists when it runs. The expected list of a single
        // false shows it ran once, before the tables were created.
        bean.setDatabasePopulator(connection -> tableExistedWhenPopulated.add(hasTable(connection, "NOTE")));
        bean.getUpdateScriptsConfiguration().setGenerateSchemaCreateScript(true);
        bean.getUpdateScriptsConfiguration().setGenerateSchemaDropScript(true);
        // The scripts folder is shared across runs, so existing files are recorded first and only
        // new ones are counted.
        final List<File> before = scripts();
        bean.afterPropertiesSet();
        bean.destroy();
        assertEquals(Arrays.asList(false), tableExistedWhenPopulated);
        try (Connection connection = TestFactoryBeans.dataSource("update").getConnection()) {
            assertTrue(hasTable(connection, "NOTE") && hasTable(connection, "NOTE_AUD"));
        }
        final List<File> written = scripts();
        written.removeAll(before);
        // One start writes three new files. The test expects files in a schema_drop folder to hold
        // a drop statement and every other file a create statement.
        assertEquals(3, written.size());
        for (final File script : written) {
            final String text = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
            assertTrue(script + ": " + text, text.contains(script.getParent().endsWith("schema_drop")
                    ? "drop table note" : "create table note"));
        }
    }

    @Test
    public void lockProviderLetsOnlyTheNodeThatTakesTheLockUpdateUndoneWork() throws Exception {
        final ReentrantLock heldByOtherNode = new ReentrantLock();
        // The lock is taken on another thread that ends without releasing it. It stays held, so
        // this thread cannot get it, as when another node is busy updating.
        final Thread otherNode = new Thread(heldByOtherNode::lock);
        otherNode.start();
        otherNode.join();
        // One-element arrays let the anonymous provider and the lambda read and change values that
        // the test swaps or checks later.
        final ReentrantLock[] lock = {heldByOtherNode};
        final boolean[] workDone = {false};
        final int[] populated = {0};
        final EntityManagedOrNativeHibernateFactoryBean bean = factoryBean("lock", Note.class);
        // Turns off the update during afterPropertiesSet, so only the explicit
        // updateDatabaseSchema calls below do the work.
        bean.setSchemaUpdate(false);
        bean.setDatabasePopulator(connection -> populated[0]++);
        bean.setLockProvider(new IDistributedLockProvider() {
            @Override
            public Lock lockFor(String name) {
                return lock[0];
            }

            @Override
            public boolean isWorkDone() {
                return workDone[0];
            }

            @Override
            public void markWorkDone() {
                workDone[0] = true;
            }
        });
        bean.afterPropertiesSet();
        try {
            // Lock held elsewhere: nothing is populated and the work is not marked done.
            bean.updateDatabaseSchema();
            assertEquals(0, populated[0]);
            assertFalse(workDone[0]);

            // A free lock: this call takes it, creates the table, populates once, marks the work
            // done and releases the lock.
            lock[0] = new ReentrantLock();
            bean.updateDatabaseSchema();
            assertEquals(1, populated[0]);
            assertTrue(workDone[0]);
            assertFalse(lock[0].isLocked());
            try (Connection connection = TestFactoryBeans.dataSource("lock").getConnection()) {
                assertTrue(hasTable(connection, "NOTE"));
            }

            // The work is already marked done, so this call populates nothing more even though the
            // lock is free.
            bean.updateDatabaseSchema();
            assertEquals(1, populated[0]);
        } finally {
            bean.destroy();
        }
    }

    private static boolean hasTable(Connection connection, String table) throws SQLException {
        // Matches the exact name, so callers pass H2's upper-case form of unquoted table names.
        return connection.getMetaData().getTables(null, null, table, null).next();
    }

    private static List<File> scripts() {
        final File folder = new File(FileUtility.path(RuntimeUtility.HIBERNATE_DATA_DIR, "scripts"));
        // Creating the folder lets the listing succeed before any script has been written.
        folder.mkdirs();
        return new ArrayList<File>(FileUtils.listFiles(folder, null, true));
    }
}
