// Stand-in for io.realm.DynamicRealm (Realm Java): the store as a migration sees it, by class name.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
