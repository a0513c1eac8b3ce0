/*
 * Wraps the Envers audit listener's post-insert, post-update and post-delete handlers with a trace
 * log of the entity and then delegates to the inherited behaviour; the other inherited handlers,
 * including the collection events, run unchanged.
 */
package com.zenveza.scale4j.persistent.hibernate;

import com.zenveza.scale4j.log.LogFactory;
import com.zenveza.scale4j.log.Logger;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.envers.event.AuditEventListener;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * {@link LocalAuditEventListener} adds logging to the original {@link
 * AuditEventListener}.
 */
@ThreadSafe
public class LocalAuditEventListener extends AuditEventListener {
    /**
     * Named after the runtime class, so a further subclass logs under its own name.
     */
    private final Logger logger = LogFactory.getLogger(this.getClass());

    @Override
    public void onPostInsert(PostInsertEvent event) {
        logger.trace("onPostInsert %s", event.getEntity());
        super.onPostInsert(event);
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        logger.trace("onPostUpdate %s", event.getEntity());
        super.onPostUpdate(event);
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        logger.trace("onPostDelete %s", event.getEntity());
        super.onPostDelete(event);
    }
}
