package oracle.rat.tfa.singletons;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import oracle.rat.tfa.util.Properties;

/**
 * The Berkeley DB JE store of the TFA home (Properties.tfaHome): one EntityStore, opened on first
 * use, in <tfa_home>/database. Only one process may hold it at a time.
 */
public class DbManager {

    private static DbManager instance;

    private Environment env;
    private EntityStore store;

    private DbManager(String home)
    {
        File dir = new File(home + File.separator + "database");
        dir.mkdirs();
        EnvironmentConfig envConfig = new EnvironmentConfig();
        envConfig.setAllowCreate(true);
        envConfig.setTransactional(true);
        env = new Environment(dir, envConfig);
        StoreConfig storeConfig = new StoreConfig();
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);
        store = new EntityStore(env, "TFAStore", storeConfig);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run()
            {
                if (beforeClose != null)
                    beforeClose.run();
                closeConnections();
            }
        }, "DbManagerClose"));
    }

    public static synchronized DbManager getInstance()
    {
        if (instance == null)
        {
            Properties.getInstance();
            instance = new DbManager(Properties.tfaHome);
        }
        return instance;
    }

    public EntityStore getEntityStore()
    {
        return store;
    }

    /** The primary index of an entity whose primary key is a String. */
    public <T> PrimaryIndex<String, T> getAllEntities(Class<T> entityClass)
    {
        return store.getPrimaryIndex(String.class, entityClass);
    }

    public <K, E> PrimaryIndex<K, E> getAllEntitiesWithKeyClass(Class<K> keyClass, Class<E> entityClass)
    {
        return store.getPrimaryIndex(keyClass, entityClass);
    }

    /** Closes the store and its environment; the next getInstance() opens them again. */
    public synchronized void closeConnections()
    {
        synchronized (DbManager.class)
        {
            if (store == null)
                return;
            store.close();
            env.close();
            store = null;
            env = null;
            if (instance == this)
                instance = null;
        }
    }

    /** Work that must end before the store closes at exit (the collector's scanner). */
    public static Runnable beforeClose;
}
