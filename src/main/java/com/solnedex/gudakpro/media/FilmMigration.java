/*
 * Upgrades the stored Realm schema step by step from the on-disk version: from version 0 it adds
 * four nullable development and redevelopment fields to Film, bumps the local version, and then
 * falls into the version 1 step, which adds lastModifyDate to Picture. Each added field is filled
 * with null for every existing object through transform. Equality is class-based, so separate
 * instances count as the same migration.
 */
package com.solnedex.gudakpro.media;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class FilmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {

            RealmObjectSchema scheme = schema.get("Film");

            // The boxed Boolean type makes the field nullable, so the null set here is allowed and
            // later queries can test isNull on it.
            scheme.addField("redeveloped", Boolean.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redeveloped", null);
                }
            });

            scheme.addField("redevelopmentDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redevelopmentDate", null);
                }
            });


            scheme.addField("redevelopmentInitDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redevelopmentInitDate", null);
                }
            });

            scheme.addField("developmentDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("developmentDate", null);
                }
            });

            // Lets a file at version 0 also run the version 1 step within the same call.
            oldVersion++;


        }

        if (oldVersion == 1) {
            RealmObjectSchema scheme = schema.get("Picture");

            scheme.addField("lastModifyDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("lastModifyDate", null);
                }
            });

        }

    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with the class-based equals below, as the
        // hashCode contract requires.
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilmMigration;
    }
}
