// Stand-in for io.realm.RealmResults (Realm Java): live query results. Every access runs the query
// again; an iterator walks a snapshot, so deleting rows while iterating still visits every row.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private List<E> rows() {
        return query.select(sortField, sortOrder);
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /**
     * Unlike Realm, which throws IllegalArgumentException for a null listener, this stub adds it,
     * and the null fails only when a commit calls it on the main looper.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        realm.listen(this);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (!listeners.isEmpty()) {
                return;
            }
        }
        realm.unlisten(this);
    }

    public void removeAllChangeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
        realm.unlisten(this);
    }

    /** Runs on the main looper after a commit. */
    void notifyListeners() {
        List<OrderedRealmCollectionChangeListener<RealmResults<E>>> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : targets) {
            listener.onChange(this, null);
        }
    }
}
