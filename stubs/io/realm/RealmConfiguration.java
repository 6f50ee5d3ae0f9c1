// Stand-in for io.realm.RealmConfiguration (Realm Java): names the Realm file (default.realm in the app's
// files folder, which picks the in-memory store), its schema version and its migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {

        private final File directory;
        private long schemaVersion;
        private RealmMigration migration;

        /** Realm.init(Context) must have run: the file lives in the app's files folder. */
        public Builder() {
            // Without Realm.init this throws NullPointerException; Realm's Builder throws
            // IllegalStateException.
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, Realm.DEFAULT_REALM_NAME), schemaVersion, migration);
        }
    }
}
