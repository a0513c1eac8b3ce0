/*
 * Builds, once and on demand, the map of Hibernate event listeners keyed by event-type name,
 * merging caller-supplied listeners with built-in ones. The constructor keeps the supplied map. On
 * its first call, listeners() copies that map and then replaces the entry for each of the thirteen
 * named event types with an ordered set holding the supplied listeners plus built-ins: defaults,
 * trace-logging default wrappers, Spring's merge listener, an Envers audit listener and a
 * Hibernate Search full-text listener. The audit and full-text listeners are single shared fields
 * placed into several sets, so initialize prepares both wherever they sit and cleanup tears down
 * the full-text one.
 */
package com.zenveza.scale4j.persistent.hibernate;

import com.zenveza.scale4j.log.LogFactory;
import com.zenveza.scale4j.log.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.envers.event.AuditEventListener;
import org.hibernate.event.Destructible;
import org.hibernate.event.FlushEventListener;
import org.hibernate.event.Initializable;
import org.hibernate.event.MergeEventListener;
import org.hibernate.event.PostCollectionRecreateEventListener;
import org.hibernate.event.PostCollectionRemoveEventListener;
import org.hibernate.event.PostCollectionUpdateEventListener;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreCollectionRemoveEventListener;
import org.hibernate.event.PreCollectionUpdateEventListener;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.hibernate.event.def.DefaultFlushEventListener;
import org.hibernate.event.def.DefaultSaveEventListener;
import org.hibernate.event.def.DefaultSaveOrUpdateEventListener;
import org.hibernate.event.def.DefaultUpdateEventListener;
import org.hibernate.search.event.FullTextIndexEventListener;
import org.springframework.orm.hibernate3.support.IdTransferringMergeEventListener;

/**
 * {@link EventListeners} aggregates various default, custom and integration
 * {@link org.hibernate.event.EventListeners}.
 *
 */
public class EventListeners implements Initializable, Destructible {
    // @formatter:off

    public static final String SAVE = "save";

    /**
     * Keys shared by the provided map and the built map; each key in this group has its own add
     * method called from listeners(), while any other key passes through untouched.
     */
    public static final String UPDATE = "update";

    public static final String FLUSH = "flush";

    public static final String SAVE_UPDATE = "save-update";

    public static final String MERGE = "merge";

    public static final String POST_INSERT = "post-insert";

    public static final String POST_UPDATE = "post-update";

    public static final String POST_DELETE = "post-delete";

    public static final String PRE_COLLECTION_UPDATE = "pre-collection-update";

    public static final String PRE_COLLECTION_REMOVE = "pre-collection-remove";

    public static final String POST_COLLECTION_REMOVE = "post-collection-remove";

    public static final String POST_COLLECTION_UPDATE = "post-collection-update";

    public static final String POST_COLLECTION_RECREATE = "post-collection-recreate";

    // @formatter:on
    private Logger logger = LogFactory.getLogger(EventListeners.class);

    /**
     * One shared audit listener, the logging subclass, added to the post-insert, post-update,
     * post-delete, pre-collection-update, pre-collection-remove and post-collection-recreate sets.
     */
    private AuditEventListener auditEventListener = new LocalAuditEventListener();

    /**
     * One shared full-text listener in single-instance mode, added to the flush, post-insert,
     * post-update and post-delete sets and to all three post-collection sets.
     */
    private FullTextIndexEventListener fullTextIndexEventListener = new FullTextIndexEventListener(FullTextIndexEventListener.Installation.SINGLE_INSTANCE);

    /**
     * Caller-supplied listeners by event-type name; the value under each known key is cast to a
     * Collection whose elements must be of that event's listener type, otherwise listeners()
     * throws ClassCastException.
     */
    private Map<String, Object> providedListeners;

    /**
     * Null until the first listeners() call, then the same map instance is returned on every call,
     * so changes made to providedListeners afterwards are not seen.
     */
    private Map<String, Object> actualListeners;

    public EventListeners(Map<String, Object> listeners) {
        // A null argument becomes an empty map so the add methods can call get without a null
        // check; a non-null map is held by reference until listeners() first copies it.
        this.providedListeners = listeners != null ? listeners : Collections.<String, Object>emptyMap();
    }

    public Map<String, Object> listeners() {
        if (actualListeners == null) {

            // Copying first keeps entries under keys this class does not know, which survive
            // as-is, while each of the thirteen known keys is overwritten by the calls below.
            actualListeners = new HashMap<String, Object>(providedListeners);

            // Each add method reads its key from providedListeners, not from the copy, and put
            // replaces that one key; since the calls touch distinct keys, their order does not
            // change the result.
            addSaveListeners(actualListeners);
            addFlushListeners(actualListeners);
            addUpdateListeners(actualListeners);
            addSaveOrUpdateListeners(actualListeners);
            addMergeListeners(actualListeners);
            addPostInsertListeners(actualListeners);
            addPostUpdateListeners(actualListeners);
            addPostDeleteListeners(actualListeners);
            addPreCollectionUpdateListeners(actualListeners);
            addPreCollectionRemoveListeners(actualListeners);
            addPostCollectionRemoveListeners(actualListeners);
            addPostCollectionUpdateListeners(actualListeners);
            addPostCollectionRecreateListeners(actualListeners);
        }
        return actualListeners;
    }

    /**
     * Because the same two instances sit in the sets built by listeners(), this prepares them
     * whether or not listeners() has run yet.
     */
    public void initialize(Configuration cfg) {
        auditEventListener.initialize(cfg);
        fullTextIndexEventListener.initialize(cfg);
        logger.debug("audit_listener=%s initialized using configuration=%s", auditEventListener, cfg);
        logger.debug("fullTextIndexEventListener=%s initialized using configuration=%s", fullTextIndexEventListener, cfg);
    }

    /**
     * Only the full-text listener is cleaned up here; the audit listener has no matching call.
     */
    public void cleanup() {
        fullTextIndexEventListener.cleanup();
    }

    /**
     * The set is an anonymous LinkedHashSet filled in its instance initializer, so it keeps
     * insertion order and drops an element equal to one already added; provided listeners come
     * first, then the logging default.
     */
    protected void addSaveListeners(Map<String, Object> listeners) {
        // Unchecked cast: a non-Collection value under this key fails here, and a missing key
        // yields null, leaving only the built-in listener.
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(SAVE);
        listeners.put(SAVE, new LinkedHashSet<SaveOrUpdateEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((SaveOrUpdateEventListener) next);
                    }
                }
                // For example, provided save = [A] gives [A, logging default], and no save entry
                // gives [logging default].
                add(new DefaultSaveEventListener() {
                    @Override
                    public void onSaveOrUpdate(SaveOrUpdateEvent event) {
                        logger.trace("onSave[%s]", event.getObject());
                        super.onSaveOrUpdate(event);
                    }
                });
            }
        });
    }

    /**
     * Flush set order: provided listeners, then a plain DefaultFlushEventListener, then the shared
     * full-text listener.
     */
    protected void addFlushListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(FLUSH);
        listeners.put(FLUSH, new LinkedHashSet<FlushEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((FlushEventListener) next);
                    }
                }
                // The full-text listener runs after the default flush listener, so it indexes what
                // that flush wrote outside a transaction.
                add(new DefaultFlushEventListener());
                add(fullTextIndexEventListener);
            }
        });
    }

    /**
     * Same shape as addSaveListeners, ending with a DefaultUpdateEventListener subclass that logs
     * "onUpdate" and delegates.
     */
    protected void addUpdateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(UPDATE);
        listeners.put(UPDATE, new LinkedHashSet<SaveOrUpdateEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((SaveOrUpdateEventListener) next);
                    }
                }
                add(new DefaultUpdateEventListener() {
                    @Override
                    public void onSaveOrUpdate(SaveOrUpdateEvent event) {
                        logger.trace("onUpdate[%s]", event.getObject());
                        super.onSaveOrUpdate(event);
                    }
                });
            }
        });
    }

    /**
     * Same shape again for save-update, ending with a logging DefaultSaveOrUpdateEventListener.
     */
    protected void addSaveOrUpdateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(SAVE_UPDATE);
        listeners.put(SAVE_UPDATE, new LinkedHashSet<SaveOrUpdateEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((SaveOrUpdateEventListener) next);
                    }
                }
                add(new DefaultSaveOrUpdateEventListener() {
                    @Override
                    public void onSaveOrUpdate(SaveOrUpdateEvent event) throws HibernateException {
                        logger.trace("onSaveOrUpdate[%s]", event.getObject());
                        super.onSaveOrUpdate(event);
                    }
                });
            }
        });
    }

    /**
     * Merge set: provided listeners followed by Spring's IdTransferringMergeEventListener, with no
     * logging wrapper.
     */
    protected void addMergeListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(MERGE);
        listeners.put(MERGE, new LinkedHashSet<MergeEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((MergeEventListener) next);
                    }
                }
                add(new IdTransferringMergeEventListener());
            }
        });
    }

    /**
     * Provided post-insert listeners come before the audit and full-text listeners; a provided
     * listener listed twice is kept once at its first position.
     */
    protected void addPostInsertListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_INSERT);
        listeners.put(POST_INSERT, new LinkedHashSet<PostInsertEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostInsertEventListener) next);
                    }
                }
                add(auditEventListener);
                add(fullTextIndexEventListener);
            }
        });
    }

    /**
     * Same order as post-insert: provided listeners, then audit, then full-text.
     */
    protected void addPostUpdateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_UPDATE);
        listeners.put(POST_UPDATE, new LinkedHashSet<PostUpdateEventListener>() {
            {
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostUpdateEventListener) next);
                    }
                }
                add(auditEventListener);
                add(fullTextIndexEventListener);
            }
        });
    }

    /**
     * Here the order flips: the built-ins come first and provided post-delete listeners follow, so
     * provided [B] gives [audit, full-text, B].
     */
    protected void addPostDeleteListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_DELETE);
        listeners.put(POST_DELETE, new LinkedHashSet<PostDeleteEventListener>() {
            {
                add(auditEventListener);
                add(fullTextIndexEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostDeleteEventListener) next);
                    }
                }
            }
        });
    }

    /**
     * Pre-collection-update gets only the audit listener built in, placed ahead of any provided
     * listeners.
     */
    protected void addPreCollectionUpdateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(PRE_COLLECTION_UPDATE);
        listeners.put(PRE_COLLECTION_UPDATE, new LinkedHashSet<PreCollectionUpdateEventListener>() {
            {
                add(auditEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PreCollectionUpdateEventListener) next);
                    }
                }
            }
        });
    }

    /**
     * Same as pre-collection-update: the audit listener first, then provided listeners.
     */
    protected void addPreCollectionRemoveListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(PRE_COLLECTION_REMOVE);
        listeners.put(PRE_COLLECTION_REMOVE, new LinkedHashSet<PreCollectionRemoveEventListener>() {
            {
                add(auditEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PreCollectionRemoveEventListener) next);
                    }
                }
            }
        });
    }

    /**
     * Post-collection-remove gets only the full-text listener built in, ahead of provided
     * listeners; no audit listener is added.
     */
    protected void addPostCollectionRemoveListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_COLLECTION_REMOVE);
        listeners.put(POST_COLLECTION_REMOVE, new LinkedHashSet<PostCollectionRemoveEventListener>() {
            {
                add(fullTextIndexEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostCollectionRemoveEventListener) next);
                    }
                }
            }
        });
    }

    /**
     * Like post-collection-remove: full-text first, then provided listeners, and no audit
     * listener.
     */
    protected void addPostCollectionUpdateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_COLLECTION_UPDATE);
        listeners.put(POST_COLLECTION_UPDATE, new LinkedHashSet<PostCollectionUpdateEventListener>() {
            {
                add(fullTextIndexEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostCollectionUpdateEventListener) next);
                    }
                }
            }
        });
    }

    /**
     * Post-collection-recreate gets both built-ins, audit then full-text, ahead of any provided
     * listeners.
     */
    protected void addPostCollectionRecreateListeners(Map<String, Object> listeners) {
        final Collection<Object> provided = (Collection<Object>) providedListeners.get(POST_COLLECTION_RECREATE);
        listeners.put(POST_COLLECTION_RECREATE, new LinkedHashSet<PostCollectionRecreateEventListener>() {
            {
                add(auditEventListener);
                add(fullTextIndexEventListener);
                if (provided != null) {
                    for (Object next : provided) {
                        add((PostCollectionRecreateEventListener) next);
                    }
                }
            }
        });
    }
}
