/*
 * Checks how EventListeners merges a caller's listener map with its built-in listeners. One caller
 * listener instance is registered for four event types. The test then asserts where it lands in
 * each merged list relative to the save, audit and full-text index listeners. It also checks that
 * a non-listener entry passes through, that the caller's map stays unchanged, and that a null map
 * yields the built-in listeners alone.
 */
package com.zenveza.scale4j.persistent.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.envers.event.AuditEventListener;
import org.hibernate.event.PostCollectionRecreateEvent;
import org.hibernate.event.PostCollectionRecreateEventListener;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.hibernate.event.def.DefaultSaveEventListener;
import org.hibernate.search.event.FullTextIndexEventListener;
import org.junit.Test;

public class EventListenersTest {
    /**
     * One listener of the caller's for several event types.
     */
    static class Provided implements SaveOrUpdateEventListener, PostInsertEventListener, PostDeleteEventListener,
            PostCollectionRecreateEventListener {
        @Override
        public void onSaveOrUpdate(SaveOrUpdateEvent event) {
        }

        @Override
        public void onPostInsert(PostInsertEvent event) {
        }

        @Override
        public void onPostDelete(PostDeleteEvent event) {
        }

        @Override
        public void onPostRecreateCollection(PostCollectionRecreateEvent event) {
        }
    }

    @Test
    public void providedListenersRunBeforeBuiltInOnesForSavesAndInsertsAndAfterThemForDeletesAndCollections() {
        final Provided provided = new Provided();
        final Map<String, Object> map = new HashMap<String, Object>();
        // The same instance goes in under each type as a singleton list, so assertSame can find it
        // wherever the merge puts it.
        for (final String type : new String[]{EventListeners.SAVE, EventListeners.POST_INSERT, EventListeners.POST_DELETE,
                EventListeners.POST_COLLECTION_RECREATE}) {
            map.put(type, Collections.singletonList(provided));
        }
        // A value that is not a listener list is expected to be copied to the result unchanged.
        map.put("other", "passes through");
        final Map<String, Object> listeners = new EventListeners(map).listeners();

        // For saves, the caller's listener runs first and Hibernate's default save listener
        // second.
        final List<?> save = list(listeners, EventListeners.SAVE);
        assertSame(provided, save.get(0));
        assertTrue(save.get(1) instanceof DefaultSaveEventListener);

        final List<?> insert = list(listeners, EventListeners.POST_INSERT);
        // Three entries: the caller's listener first, then audit, then full-text indexing. Each
        // built-in appears once.
        assertEquals(3, insert.size());
        assertSame(provided, insert.get(0));
        assertTrue(insert.get(1) instanceof AuditEventListener);
        assertTrue(insert.get(2) instanceof FullTextIndexEventListener);
        // one audit listener serves every event type
        assertSame(insert.get(1), list(listeners, EventListeners.POST_UPDATE).get(0));

        final List<?> delete = list(listeners, EventListeners.POST_DELETE);
        // For deletes the order is reversed: audit and indexing come first, and the caller's
        // listener comes at index 2.
        assertTrue(delete.get(0) instanceof AuditEventListener);
        assertTrue(delete.get(1) instanceof FullTextIndexEventListener);
        assertSame(provided, delete.get(2));

        // Collection recreate follows the delete rule: two built-ins, then the caller's listener
        // at index 2.
        assertSame(provided, list(listeners, EventListeners.POST_COLLECTION_RECREATE).get(2));
        assertEquals("passes through", listeners.get("other"));
        // the caller's map is left as it was
        assertEquals(Collections.singletonList(provided), map.get(EventListeners.SAVE));
        // no map: the built-in listeners alone
        assertEquals(2, list(new EventListeners(null).listeners(), EventListeners.POST_INSERT).size());
    }

    /**
     * Copies the value into a list so it can be read by index whatever collection type the merge
     * produced. The cast fails if the entry is not a collection.
     */
    private static List<?> list(Map<String, Object> listeners, String type) {
        return new ArrayList<Object>((Collection<?>) listeners.get(type));
    }
}
