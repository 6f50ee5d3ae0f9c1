package com.solnedex.gudakpro.media;

import io.realm.aa;
import io.realm.b;
import io.realm.c;
import io.realm.s;
import io.realm.w;

import java.util.Date;

/**
 * Brings the schema up from version 0 in sequential steps.
 */
public class FilmMigration implements s {

    @Override
    public void a(b realm, long oldVersion, long newVersion) {

        aa schema = realm.k();

        // Incrementing oldVersion at the end of this block lets a version-0 database also run the
        // version-1 step.
        if (oldVersion == 0) {

            w scheme = schema.a("Film");

            scheme.b("redeveloped", Boolean.class).b(new w.b() {
                @Override
                public void a(c obj) {
                    // Existing rows start with a null value in the new column.
                    obj.a("redeveloped", (Object) null);
                }
            });

            scheme.b("redevelopmentDate", Date.class).b(new w.b() {
                @Override
                public void a(c obj) {
                    obj.a("redevelopmentDate", (Object) null);
                }
            });


            scheme.b("redevelopmentInitDate", Date.class).b(new w.b() {
                @Override
                public void a(c obj) {
                    obj.a("redevelopmentInitDate", (Object) null);
                }
            });

            scheme.b("developmentDate", Date.class).b(new w.b() {
                @Override
                public void a(c obj) {
                    obj.a("developmentDate", (Object) null);
                }
            });

            oldVersion++;


        }

        if (oldVersion == 1) {
            w scheme = schema.a("Picture");

            scheme.b("lastModifyDate", Date.class).b(new w.b() {
                @Override
                public void a(c obj) {
                    obj.a("lastModifyDate", (Object) null);
                }
            });

        }

    }

    /**
     * Every FilmMigration is equal to every other, so two configurations built with separate
     * instances compare equal.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilmMigration;
    }
}
