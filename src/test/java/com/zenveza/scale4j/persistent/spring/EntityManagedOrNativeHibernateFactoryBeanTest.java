/*
 * Builds the factory bean three ways: in JPA mode, in native Hibernate mode, and with a handed-in
 * cache region factory. Each build uses its own in-memory H2 database from TestFactoryBeans. The
 * two mode tests persist a note, change it in a second transaction, and in a third check that
 * Envers holds two revisions and that Hibernate Search finds the new word. The cache test checks
 * the second-level cache put and hit counts. The After method destroys the bean field, so each
 * test must assign it.
 */
package com.zenveza.scale4j.persistent.spring;

import static com.zenveza.scale4j.persistent.spring.EntityManagedOrNativeHibernateFactoryBean.createTransactionManager;
import static com.zenveza.scale4j.persistent.spring.TestFactoryBeans.factoryBean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenveza.scale4j.common.lang.RuntimeUtility;
import com.zenveza.scale4j.persistent.example.Note;
import com.zenveza.scale4j.persistent.hibernate.JPAStatisticsService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.cache.HashtableCacheProvider;
import org.hibernate.cache.impl.bridge.RegionFactoryCacheProviderBridge;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.search.Search;
import org.hibernate.stat.Statistics;
import org.junit.After;
import org.junit.Test;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class EntityManagedOrNativeHibernateFactoryBeanTest {
    private EntityManagedOrNativeHibernateFactoryBean bean;

    @After
    public void destroy() throws Exception {
        bean.destroy();
    }

    @Test
    public void jpaModeSavesAuditsAndIndexes() throws Exception {
        // No mode is set, and getObject yields an EntityManagerFactory, which shows JPA is the
        // default.
        bean = factoryBean("jpa", Note.class);
        final Map<String, Object> beanProperties = new LinkedHashMap<String, Object>();
        beanProperties.put("persistenceUnitName", "notes");
        // An unknown key is expected to be skipped, not to fail the build. The persistence unit
        // name is checked below on the built factory.
        beanProperties.put("noSuchProperty", "ignored");
        bean.setBeanProperties(beanProperties);
        final EntityManagerFactory emf = (EntityManagerFactory) bean.getObject();
        assertTrue(bean.getObjectType().isInstance(emf));
        assertEquals("notes", ((EntityManagerFactoryInfo) emf).getPersistenceUnitName());
        // createTransactionManager picks the manager from the factory's type. Here that is JPA,
        // with nested transactions allowed.
        final JpaTransactionManager manager = (JpaTransactionManager) createTransactionManager(emf);
        assertTrue(manager.isNestedTransactionAllowed());
        final TransactionTemplate transaction = new TransactionTemplate(manager);
        final Note note = new Note("first draft");
        transaction.execute(status -> {
            // After commit the note is detached, but its generated id is set, and the later
            // lookups use it.
            EntityManagerFactoryUtils.getTransactionalEntityManager(emf).persist(note);
            return null;
        });
        transaction.execute(status -> {
            EntityManagerFactoryUtils.getTransactionalEntityManager(emf).find(Note.class, note.getId()).setText("final text");
            return null;
        });
        transaction.execute(status -> {
            final EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager(emf);
            // Two revisions: one from the insert and one from the text change.
            assertEquals(2, AuditReaderFactory.get(em).getRevisions(Note.class, note.getId()).size());
            assertTrue(org.hibernate.search.jpa.Search.getFullTextEntityManager(em)
                    .createFullTextQuery(new TermQuery(new Term("text", "final")), Note.class).getResultList()
                    .contains(em.find(Note.class, note.getId())));
            return null;
        });
        // The index sits on disk in a folder named after the entity class, under the Hibernate
        // Search data folder.
        assertTrue(new File(RuntimeUtility.HIBERNATE_SEARCH_DATA_DIR, Note.class.getName()).isDirectory());
        final JPAStatisticsService statistics = new JPAStatisticsService();
        statistics.setSessionFactoryHolder(emf);
        // Counters exist because TestFactoryBeans turns statistics on. So far there has been one
        // insert and one update of Note.
        assertEquals(1, statistics.getEntityStatistics(Note.class.getName()).getInsertCount());
        assertEquals(1, statistics.getEntityStatistics(Note.class.getName()).getUpdateCount());
    }

    @Test
    public void nativeModeSavesAuditsAndIndexes() throws Exception {
        bean = factoryBean("native", Note.class);
        // Set before getObject, so the product is a SessionFactory and the transaction manager is
        // a Hibernate one.
        bean.setUseJpaInsteadOfNativeHibernate(false);
        final SessionFactory sessionFactory = (SessionFactory) bean.getObject();
        assertTrue(bean.getObjectType().isInstance(sessionFactory));
        final HibernateTransactionManager manager = (HibernateTransactionManager) createTransactionManager(sessionFactory);
        assertTrue(manager.isNestedTransactionAllowed());
        final TransactionTemplate transaction = new TransactionTemplate(manager);
        final Note note = new Note("first draft");
        // save returns the generated id, which becomes the template's result. The note's id is
        // also set for the later lookups.
        transaction.execute(status -> sessionFactory.getCurrentSession().save(note));
        transaction.execute(status -> {
            ((Note) sessionFactory.getCurrentSession().get(Note.class, note.getId())).setText("final text");
            return null;
        });
        transaction.execute(status -> {
            final Session session = sessionFactory.getCurrentSession();
            assertEquals(2, AuditReaderFactory.get(session).getRevisions(Note.class, note.getId()).size());
            assertTrue(Search.getFullTextSession(session)
                    .createFullTextQuery(new TermQuery(new Term("text", "final")), Note.class).list()
                    .contains(session.get(Note.class, note.getId())));
            return null;
        });
        // a flush outside a transaction indexes what it writes
        final Session outside = sessionFactory.openSession();
        ((Note) outside.get(Note.class, note.getId())).setText("flushed outside");
        outside.flush();
        outside.close();
        transaction.execute(status -> {
            final Session session = sessionFactory.getCurrentSession();
            // Exactly one hit: only the text written by that flush contains outside.
            assertEquals(1, Search.getFullTextSession(session)
                    .createFullTextQuery(new TermQuery(new Term("text", "outside")), Note.class).getResultSize());
            return null;
        });
    }

    @Test
    public void jpaModeServesSecondLevelCacheFromHandedInRegionFactory() throws Exception {
        bean = factoryBean("cache", CachedItem.class);
        final Properties cacheProperties = new Properties();
        cacheProperties.setProperty("hibernate.cache.provider_class", HashtableCacheProvider.class.getName());
        // The bridge wraps the Hashtable cache provider as a RegionFactory. It is handed to the
        // bean before getObject builds the factory.
        bean.setCacheRegionFactory(new RegionFactoryCacheProviderBridge(cacheProperties));
        final EntityManagerFactory emf = (EntityManagerFactory) bean.getObject();
        final CachedItem item = new CachedItem();
        final EntityManager writer = emf.createEntityManager();
        writer.getTransaction().begin();
        writer.persist(item);
        writer.getTransaction().commit();
        writer.close();
        // Reaches the builder bean's Hibernate SessionFactory, whose statistics hold the
        // second-level cache counters.
        final Statistics statistics = ((LocalAnnotationEntityManagerFactory) bean.getActualFactoryBuilderBean())
                .getSessionFactory().getStatistics();
        // One put: committing the new item stored it in its cache region.
        assertEquals(1, statistics.getSecondLevelCachePutCount());
        final EntityManager reader = emf.createEntityManager();
        // A fresh EntityManager has an empty first-level cache. The find can therefore only be
        // served from the second level, which gives one hit.
        reader.find(CachedItem.class, item.id);
        reader.close();
        assertEquals(1, statistics.getSecondLevelCacheHitCount());
    }

    /**
     * Cached read-write, under an explicit table name.
     */
    @Entity
    @Table(name = "cached_item")
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    public static class CachedItem {
        // assigned, since an identity insert puts nothing into the cache
        @Id
        Long id = 1L;
    }
}
