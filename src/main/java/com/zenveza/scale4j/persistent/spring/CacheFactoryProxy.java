/*
 * Lets Hibernate use a region factory object prepared in code, even though Hibernate creates its
 * region factory from a class name. The constructor reads the factory held in
 * LocalAnnotationEntityManagerFactory's config-time holder. Every RegionFactory method then
 * forwards unchanged to that one delegate. Start, stop, default access type, timestamps and all
 * region building therefore come from it.
 */
package com.zenveza.scale4j.persistent.spring;

import java.util.Properties;

import org.hibernate.cache.CacheDataDescription;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.CollectionRegion;
import org.hibernate.cache.EntityRegion;
import org.hibernate.cache.QueryResultsRegion;
import org.hibernate.cache.RegionFactory;
import org.hibernate.cache.TimestampsRegion;
import org.hibernate.cache.access.AccessType;
import org.hibernate.cfg.Settings;

/**
 * Region factory that Hibernate creates by class name while {@link LocalAnnotationEntityManagerFactory} builds;
 * every call goes to the region factory handed to that builder.
 */
public class CacheFactoryProxy implements RegionFactory {
    /**
     * Fixed at construction and shared by every call.
     */
    private final RegionFactory regionFactory;

    public CacheFactoryProxy() {
        // The delegate is read once, here. The holder must already carry the factory when
        // Hibernate calls this constructor. A value put into the holder later does not reach this
        // instance.
        regionFactory = (RegionFactory) LocalAnnotationEntityManagerFactory.getConfigTimeRegionFactoryHolder().get();
    }

    @Override
    public void start(Settings settings, Properties properties) throws CacheException {
        // Settings and properties pass straight through, so the delegate is started exactly as
        // Hibernate would start it directly.
        regionFactory.start(settings, properties);
    }

    @Override
    public void stop() {
        regionFactory.stop();
    }

    @Override
    public boolean isMinimalPutsEnabledByDefault() {
        return regionFactory.isMinimalPutsEnabledByDefault();
    }

    @Override
    public AccessType getDefaultAccessType() {
        return regionFactory.getDefaultAccessType();
    }

    @Override
    public long nextTimestamp() {
        return regionFactory.nextTimestamp();
    }

    @Override
    public EntityRegion buildEntityRegion(String regionName, Properties properties, CacheDataDescription metadata)
            throws CacheException {
        // Region name, properties and metadata go to the delegate unchanged. The delegate decides
        // how and where entity data is cached.
        return regionFactory.buildEntityRegion(regionName, properties, metadata);
    }

    @Override
    public CollectionRegion buildCollectionRegion(String regionName, Properties properties,
                                                  CacheDataDescription metadata) throws CacheException {
        return regionFactory.buildCollectionRegion(regionName, properties, metadata);
    }

    @Override
    public QueryResultsRegion buildQueryResultsRegion(String regionName, Properties properties) throws CacheException {
        return regionFactory.buildQueryResultsRegion(regionName, properties);
    }

    @Override
    public TimestampsRegion buildTimestampsRegion(String regionName, Properties properties) throws CacheException {
        return regionFactory.buildTimestampsRegion(regionName, properties);
    }
}
