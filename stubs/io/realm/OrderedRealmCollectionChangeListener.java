// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm Java): told on the main looper after each commit.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
