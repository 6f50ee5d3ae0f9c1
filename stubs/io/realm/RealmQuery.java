// Stand-in for io.realm.RealmQuery (Realm Java): conditions on field values, read by reflection.
// Conditions in a row must all hold; or() starts an alternative; beginGroup/endGroup bracket them.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Holds the conditions as a tree of groups and runs them only when results are read, by scanning
 * every stored object of the class; unlike Realm, which throws IllegalArgumentException for a
 * field the class does not have, this stub reads such a field as a value kept aside by a
 * migration, null when there is none, so the condition just compares with null.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Group root = new Group();
    private final Deque<Group> openGroups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        openGroups.push(root);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        openGroups.peek().add(new Condition(fieldName, value, true));
        return this;
    }

    /**
     * The match uses Long.equals, so this stub never matches a Long against an int field, while
     * Realm's equalTo with a Long also matches int fields.
     */
    public RealmQuery<E> equalTo(String fieldName, Long value) {
        openGroups.peek().add(new Condition(fieldName, value, true));
        return this;
    }

    public RealmQuery<E> isNull(String fieldName) {
        openGroups.peek().add(new Condition(fieldName, null, true));
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        openGroups.peek().add(new Condition(fieldName, null, false));
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        openGroups.peek().add(group);
        openGroups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        openGroups.peek().alternatives.add(new ArrayList<Term>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        openGroups.pop();
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, this, fieldName, sortOrder);
    }

    public E findFirst() {
        List<E> matches = select(null, null);
        return matches.isEmpty() ? null : matches.get(0);
    }

    public long count() {
        return select(null, null).size();
    }

    /** The largest value of the field among the matching objects, or null when none matches. */
    public Number max(String fieldName) {
        List<E> matches = select(fieldName, Sort.DESCENDING);
        return matches.isEmpty() ? null : (Number) matches.get(0).readField(fieldName);
    }

    /** Reads the store now: the matching objects, sorted by the field when one is given. */
    List<E> select(final String sortField, final Sort sortOrder) {
        List<E> matches = new ArrayList<>();
        for (E object : realm.store().snapshot(clazz)) {
            if (root.matches(object)) {
                matches.add(object);
            }
        }
        if (sortField != null) {
            Collections.sort(matches, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E a, E b) {
                    Comparable<Object> x = (Comparable<Object>) a.readField(sortField);
                    Object y = b.readField(sortField);
                    // Nulls sort first in ascending order.
                    int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.ASCENDING ? order : -order;
                }
            });
        }
        return matches;
    }

    private interface Term {
        boolean matches(RealmObject object);
    }

    /** The field equals the value (null included), or differs from it when equal is false. */
    private static class Condition implements Term {
        private final String fieldName;
        private final Object value;
        private final boolean equal;

        Condition(String fieldName, Object value, boolean equal) {
            this.fieldName = fieldName;
            this.value = value;
            this.equal = equal;
        }

        @Override
        public boolean matches(RealmObject object) {
            Object fieldValue = object.readField(fieldName);
            return equal == (value == null ? fieldValue == null : value.equals(fieldValue));
        }
    }

    /** Alternatives joined by or(), each a list of terms that must all hold. */
    private static class Group implements Term {
        final List<List<Term>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Term>());
        }

        void add(Term term) {
            alternatives.get(alternatives.size() - 1).add(term);
        }

        @Override
        public boolean matches(RealmObject object) {
            for (List<Term> terms : alternatives) {
                boolean all = true;
                for (Term term : terms) {
                    all = all && term.matches(object);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
