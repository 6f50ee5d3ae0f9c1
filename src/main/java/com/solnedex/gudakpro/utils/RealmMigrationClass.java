/*
 * Upgrades the stored schema when Realm opens a file whose schema version is below the configured
 * one. The version-0 step adds four nullable fields to Film, then bumps oldVersion so the same
 * call falls through into the version-1 step; a file already at version 1 runs only that second
 * step, which adds a date to Picture. Each transform gives every existing object null for the new
 * field.
 */
package com.solnedex.gudakpro.utils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class RealmMigrationClass implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {


        // DynamicRealm exposes an editable schema
        RealmSchema sessionSchema = realm.getSchema();


        // Migrate to version 1: add redevelopment and development fields to Film
        if (oldVersion == 0) {

            RealmObjectSchema sessionObjSchema = sessionSchema.get("Film");

            // Boolean.class rather than boolean makes the field nullable, so transform can store
            // null, and RealmDB's queries tell a null redeveloped apart from false.
            sessionObjSchema.addField("redeveloped", Boolean.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redeveloped", null);
                }
            });


            sessionObjSchema.addField("redevelopmentDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redevelopmentDate", null);
                }
            });


            sessionObjSchema.addField("redevelopmentInitDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("redevelopmentInitDate", null);
                }
            });

            sessionObjSchema.addField("developmentDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("developmentDate", null);
                }
            });


            // Without this increment a version-0 file would skip the Picture step.
            oldVersion++;
        }

        // Migrate to version 2: add the last modification date to Picture
        if (oldVersion == 1) {

            // sessionSchema.get returns null when the class is absent, so Picture must already
            // exist in a version-1 schema.
            RealmObjectSchema sessionObjSchema = sessionSchema.get("Picture");

            sessionObjSchema.addField("lastModifyDate", Date.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("lastModifyDate", null);
                }
            });

        }

    }


    /**
     * Every instance equals every other and shares one hash, so RealmConfiguration objects built
     * with separate migration instances compare equal when Realm checks configurations for the
     * same file.
     */
    @Override
    public int hashCode() {
        return 37;
    }


    @Override
    public boolean equals(Object o) {
        return o instanceof RealmMigrationClass;
    }
}
