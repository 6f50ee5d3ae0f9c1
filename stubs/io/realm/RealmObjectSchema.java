// Stand-in for io.realm.RealmObjectSchema (Realm Java): acts on every stored object of one class.
package io.realm;

import java.lang.reflect.Array;

public class RealmObjectSchema {

    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    /** Gives every stored object the field with the type's default value: null, or 0/false for primitives. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // An existing field is overwritten here; Realm throws instead.
        Object defaultValue = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
        for (RealmObject object : store.snapshot(className)) {
            object.writeField(fieldName, defaultValue);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (RealmObject object : store.snapshot(className)) {
            function.apply(new DynamicRealmObject(object));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
