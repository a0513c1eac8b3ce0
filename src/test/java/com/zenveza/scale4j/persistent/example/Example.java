/*
 * Runs the library end to end from a Spring context. Three separate transactions create two notes,
 * change the first one, and then read its audit revisions and full-text hits. The statistics
 * service then reports the insert count. Each step gets the transaction-bound EntityManager from
 * the factory, so its work commits when execute returns. The context is closed in finally even
 * when a step throws.
 */
package com.zenveza.scale4j.persistent.example;

import com.zenveza.scale4j.persistent.hibernate.JPAStatisticsService;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.search.jpa.Search;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The library's start: builds example-context.xml, saves two notes, changes one and prints its audit
 * revisions, the full-text hits on a word of its new text and the insert count from the statistics.
 */
public class Example {
    public static void main(String[] args) {
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
        try {
            final EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
            final TransactionTemplate transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
            // The generated id exists once persist has run. It is returned out of the transaction
            // so the later steps can look the note up by it.
            final Long id = transaction.execute(status -> {
                final EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager(emf);
                final Note first = new Note("first draft");
                em.persist(first);
                em.persist(new Note("second note"));
                return first.getId();
            });
            transaction.execute(status -> {
                // The loaded note is managed, so the setter alone is enough. The change is flushed
                // at commit as an update, which gives the note a further audit revision after the
                // one from its insert.
                EntityManagerFactoryUtils.getTransactionalEntityManager(emf).find(Note.class, id).setText("final text");
                return null;
            });
            transaction.execute(status -> {
                final EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager(emf);
                System.out.println("revisions of note " + id + ": "
                        + AuditReaderFactory.get(em).getRevisions(Note.class, id));
                // Searches the indexed text field for the word final. After the change, only the
                // first note's text contains that word; the other holds second note.
                final List<?> hits = Search.getFullTextEntityManager(em)
                        .createFullTextQuery(new TermQuery(new Term("text", "final")), Note.class).getResultList();
                for (final Object hit : hits) {
                    System.out.println("full-text hit for 'final': note " + ((Note) hit).getId());
                }
                return null;
            });
            final JPAStatisticsService statistics = new JPAStatisticsService();
            // The service is handed the EntityManagerFactory itself. The count is looked up by the
            // entity's class name.
            statistics.setSessionFactoryHolder(emf);
            System.out.println("notes inserted: " + statistics.getEntityStatistics(Note.class.getName()).getInsertCount());
        } finally {
            context.close();
        }
    }
}
