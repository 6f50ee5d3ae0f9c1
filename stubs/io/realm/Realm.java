// Stand-in for io.realm.Realm (Realm Java database). Objects are kept in memory for the life of the
// process, one store per Realm file; each getInstance call opens a new instance on that store.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {

    static final String DEFAULT_REALM_NAME = "default.realm";

    private static final Map<String, RealmStore> stores = new HashMap<>();
    static Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    /** Results with change listeners; kept by identity, since equal lists are still different results. */
    private final Set<RealmResults<?>> listenedResults =
            Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private volatile boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
        store.opened(this);
    }

    /** Records the app context (for the files folder) and installs a default configuration. */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        // Before init, the configuration is null and this throws NullPointerException; Realm
        // throws IllegalStateException.
        return getInstance(defaultConfiguration);
    }

    /**
     * Opens the store of the configuration's file, made empty at the configuration's schema version
     * when new; an older store is first migrated to the configuration's version.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (stores) {
            String path = configuration.file.getAbsolutePath();
            store = stores.get(path);
            if (store == null) {
                store = new RealmStore(configuration.schemaVersion);
                stores.put(path, store);
            }
        }
        store.upgrade(configuration);
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Write transactions on one store run one at a time. */
    public void beginTransaction() {
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.writeLock.unlock();
        store.committed();
    }

    /** Stores a copy of the object (an object already in this store is returned as it is). */
    public <E extends RealmObject> E copyToRealm(E object) {
        // No open write transaction is needed here; Realm throws IllegalStateException without
        // one.
        if (object.store == store) {
            return object;
        }
        E copy = newInstance(object);
        copyFields(object, copy);
        store.insert(copy);
        return copy;
    }

    /**
     * Like copyToRealm, but when a stored object of the same class has the same primary key (the
     * field marked @PrimaryKey, else the field "id"), that object takes the new values instead.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object.store == store) {
            return object;
        }
        // A class without @PrimaryKey falls back to "id" here; Realm throws
        // IllegalArgumentException for it.
        String key = primaryKey(object.getClass());
        Object keyValue = object.readField(key);
        for (RealmObject stored : store.snapshot(object.getClass())) {
            Object storedKey = stored.readField(key);
            if (storedKey == null ? keyValue == null : storedKey.equals(keyValue)) {
                copyFields(object, stored);
                @SuppressWarnings("unchecked")
                E result = (E) stored;
                return result;
            }
        }
        return copyToRealm(object);
    }

    /** Writes every stored row as a line of text to the destination file. */
    public void writeCopyTo(File destination) {
        try {
            store.writeTo(destination);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write to " + destination, e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        store.closed(this);
        synchronized (listenedResults) {
            listenedResults.clear();
        }
    }

    RealmStore store() {
        return store;
    }

    void listen(RealmResults<?> results) {
        synchronized (listenedResults) {
            listenedResults.add(results);
        }
    }

    void unlisten(RealmResults<?> results) {
        synchronized (listenedResults) {
            listenedResults.remove(results);
        }
    }

    /** After a commit: each listened result tells its listeners on the main looper. */
    void postChange() {
        List<RealmResults<?>> targets;
        synchronized (listenedResults) {
            targets = new ArrayList<>(listenedResults);
        }
        for (final RealmResults<?> results : targets) {
            // Always the main looper here; Realm notifies on the looper of the thread that added
            // the listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!closed) {
                        results.notifyListeners();
                    }
                }
            });
        }
    }

    private static String primaryKey(Class<?> type) {
        for (Field field : RealmObject.fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field.getName();
            }
        }
        return "id";
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E newInstance(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(object.getClass() + " needs a no-argument constructor", e);
        }
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field field : RealmObject.fields(from.getClass())) {
            to.writeField(field.getName(), from.readField(field.getName()));
        }
    }
}
