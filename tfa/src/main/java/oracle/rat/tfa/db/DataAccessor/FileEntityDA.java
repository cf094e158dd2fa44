/*
 * Fetches the primary index of file entities keyed by their path string; FileEntity.store(da) lets
 * one instance serve many stores.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored FileEntity entities.
 */
public class FileEntityDA {

    public PrimaryIndex<String, FileEntity> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
}
