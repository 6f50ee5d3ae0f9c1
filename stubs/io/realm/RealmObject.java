// Stand-in for io.realm.RealmObject (Realm Java): base of the stored model classes. Fields are read and
// written by name through reflection; a field a migration adds that the class lacks is kept aside.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RealmObject {

    /** The store holding this object; null while the object is unmanaged. */
    RealmStore store;

    /** Values of migration-added fields that the Java class does not declare. */
    final Map<String, Object> extraFields = new HashMap<>();

    public final void deleteFromRealm() {
        // Unmanaged objects fail here with NullPointerException; Realm rejects them with
        // IllegalArgumentException.
        store.remove(this);
    }

    Object readField(String name) {
        Field field = findField(getClass(), name);
        if (field == null) {
            return extraFields.get(name);
        }
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeField(String name, Object value) {
        Field field = findField(getClass(), name);
        if (field == null) {
            extraFields.put(name, value);
            return;
        }
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field findField(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /** The instance fields a model class declares, its own and its superclasses' below RealmObject. */
    static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }
}
