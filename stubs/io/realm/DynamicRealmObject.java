// Stand-in for io.realm.DynamicRealmObject (Realm Java): one stored object, its fields set by name.
package io.realm;

public class DynamicRealmObject {

    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    /** Sets the Java field of that name, or keeps the value aside when the class has no such field. */
    public void set(String fieldName, Object value) {
        // Realm itself throws for a field name the class lacks.
        object.writeField(fieldName, value);
    }
}
