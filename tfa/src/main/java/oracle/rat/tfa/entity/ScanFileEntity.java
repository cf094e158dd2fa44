/*
 * Marks files for real-time scanning by storing one keyed row per path. deleteScanEntities removes
 * the marks for a list of paths through the same index.
 */
package oracle.rat.tfa.entity;

import java.util.Vector;

import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A file marked for real-time scanning.
 */
@Entity
public class ScanFileEntity {

    @PrimaryKey
    private String fileName;

    private ScanFileEntity()
    {
    }

    public ScanFileEntity(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void store()
    {
        index().put(this);
    }

    /** Removes the scan marks of these files. */
    public static void deleteScanEntities(Vector<String> fileNames)
    {
        PrimaryIndex<String, ScanFileEntity> idx = index();
        // Deleting a path that has no mark does nothing, and an empty vector leaves the index
        // unchanged.
        for (String fileName : fileNames)
            idx.delete(fileName);
    }

    private static PrimaryIndex<String, ScanFileEntity> index()
    {
        return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
    }
}
