/*
 * Fetches the primary index of event map entities, keyed by EventMapKey, from the shared store
 * when an instance is made; EventMapEntity.store uses a fresh one each time.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored EventMapEntity entities.
 */
public class EventMapDA {

    public PrimaryIndex<EventMapKey, EventMapEntity> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
}
