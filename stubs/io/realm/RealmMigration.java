// Stand-in for io.realm.RealmMigration (Realm Java): brings a store written at an older schema version up to date.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
