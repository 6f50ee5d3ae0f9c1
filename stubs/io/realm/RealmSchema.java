// Stand-in for io.realm.RealmSchema (Realm Java): the stored classes, named by their simple class name.
package io.realm;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        // Realm gives null for a class not in the schema.
        return new RealmObjectSchema(store, className);
    }
}
