/*
 * Extends Hibernate's JMX statistics service so its session factory can come from either a JPA
 * entity manager factory or a bare SessionFactory; in the first case the entity manager factory is
 * also kept for lookup through the getter.
 */
package com.zenveza.scale4j.persistent.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.jmx.StatisticsService;

public class JPAStatisticsService extends StatisticsService {
    private HibernateEntityManagerFactory entityManagerFactory;

    public void setSessionFactoryHolder(Object object) {
        if (object instanceof HibernateEntityManagerFactory) {
            entityManagerFactory = (HibernateEntityManagerFactory) object;
            setSessionFactory(entityManagerFactory.getSessionFactory());
        } else {
            // Any other non-null type fails this cast with ClassCastException, and
            // entityManagerFactory keeps whatever value it last had.
            setSessionFactory((SessionFactory) object);
        }
    }

    public HibernateEntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }
}
