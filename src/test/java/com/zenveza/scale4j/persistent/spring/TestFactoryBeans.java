/*
 * Builds data sources and factory beans the way an application would declare them. Each database
 * name gives its own in-memory H2 database. DB_CLOSE_DELAY=-1 keeps that database alive after its
 * last connection closes, so a test can open a new data source on the same name and still see the
 * tables the bean built.
 */
package com.zenveza.scale4j.persistent.spring;

import java.util.Arrays;
import java.util.Properties;

import org.hibernate.dialect.H2Dialect;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * Factory beans on fresh in-memory H2 databases, as an application would declare them.
 */
final class TestFactoryBeans {
    static SimpleDriverDataSource dataSource(String database) {
        return new SimpleDriverDataSource(new org.h2.Driver(), "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    static EntityManagedOrNativeHibernateFactoryBean factoryBean(String database, Class<?>... annotatedClasses) {
        final EntityManagedOrNativeHibernateFactoryBean bean = new EntityManagedOrNativeHibernateFactoryBean();
        bean.setDataSource(dataSource(database));
        bean.setAnnotatedClasses(Arrays.<Class>asList(annotatedClasses));
        final Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", H2Dialect.class.getName());
        // Statistics are on for the tests' counter assertions. The schema update is on unless a
        // test turns it off.
        properties.setProperty("hibernate.generate_statistics", "true");
        bean.setHibernateProperties(properties);
        bean.setSchemaUpdate(true);
        return bean;
    }

    private TestFactoryBeans() {
    }
}
