package com.zenveza.scale4j.common.lock;

import java.util.concurrent.locks.Lock;

/**
 * Locks shared by all nodes of a cluster, and a flag telling whether the work they guard is done.
 * Applications hand in their own implementation.
 */
public interface IDistributedLockProvider {
    /**
     * @param name lock name, the same on every node
     * @return the lock shared under that name
     */
    Lock lockFor(String name);

    /**
     * @return true once some node has marked the guarded work done
     */
    boolean isWorkDone();

    /**
     * Marks the guarded work done for all nodes.
     */
    void markWorkDone();
}
