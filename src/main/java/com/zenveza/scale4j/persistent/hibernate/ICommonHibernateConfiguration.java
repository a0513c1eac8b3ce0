/*
 * Declares four setters through which an implementation receives mapping resources, annotated
 * classes, configuration locations and Hibernate properties.
 */
package com.zenveza.scale4j.persistent.hibernate;

import java.util.List;
import java.util.Properties;

public interface ICommonHibernateConfiguration {
    void setMappingResources(List<?> mappingResources);

    void setAnnotatedClasses(List<Class> annotatedClasses);

    void setConfigLocations(List<?> configs);

    void setHibernateProperties(Properties configProperties);
}
