// Part of the Realm stand-in (no published counterpart): the in-memory rows of one Realm file, kept for
// the life of the process, with its schema version, its write lock and its open Realm instances.
package io.realm;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class RealmStore {

    private final Map<Class<?>, List<RealmObject>> rows = new LinkedHashMap<>();
    private final List<Realm> openRealms = new ArrayList<>();
    final ReentrantLock writeLock = new ReentrantLock();
    private long schemaVersion;

    RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /** Runs the configured migration when the configuration is newer than the stored rows. */
    void upgrade(RealmConfiguration configuration) {
        writeLock.lock();
        try {
            // An older configuration version is ignored here and the stored version is kept,
            // unlike Realm, which throws when a file is opened with a lower schema version than it
            // holds.
            if (configuration.schemaVersion > schemaVersion) {
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(this), schemaVersion, configuration.schemaVersion);
                }
                schemaVersion = configuration.schemaVersion;
            }
        } finally {
            writeLock.unlock();
        }
    }

    synchronized void opened(Realm realm) {
        openRealms.add(realm);
    }

    synchronized void closed(Realm realm) {
        openRealms.remove(realm);
    }

    /** Tells every open Realm on this store that a transaction was committed. */
    void committed() {
        List<Realm> realms;
        synchronized (this) {
            realms = new ArrayList<>(openRealms);
        }
        for (Realm realm : realms) {
            realm.postChange();
        }
    }

    synchronized void insert(RealmObject object) {
        List<RealmObject> list = rows.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            rows.put(object.getClass(), list);
        }
        list.add(object);
        object.store = this;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> list = rows.get(object.getClass());
        if (list != null) {
            list.remove(object);
        }
    }

    /** A copy of the stored objects of one class, in insertion order. */
    synchronized <E> List<E> snapshot(Class<E> type) {
        List<E> result = new ArrayList<>();
        List<RealmObject> list = rows.get(type);
        if (list != null) {
            for (RealmObject object : list) {
                result.add(type.cast(object));
            }
        }
        return result;
    }

    /** The stored objects whose class has the given simple name, as the dynamic schema names them. */
    synchronized List<RealmObject> snapshot(String className) {
        List<RealmObject> result = new ArrayList<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : rows.entrySet()) {
            if (entry.getKey().getSimpleName().equals(className)) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    /** Writes one line per stored object: its class name and each field with its value. */
    synchronized void writeTo(File destination) throws IOException {
        PrintWriter out = new PrintWriter(destination, "UTF-8");
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : rows.entrySet()) {
                for (RealmObject object : entry.getValue()) {
                    StringBuilder line = new StringBuilder(entry.getKey().getSimpleName());
                    for (Field field : RealmObject.fields(entry.getKey())) {
                        line.append('\t').append(field.getName()).append('=').append(object.readField(field.getName()));
                    }
                    for (Map.Entry<String, Object> extra : object.extraFields.entrySet()) {
                        line.append('\t').append(extra.getKey()).append('=').append(extra.getValue());
                    }
                    out.println(line);
                }
            }
        } finally {
            out.close();
        }
    }
}
