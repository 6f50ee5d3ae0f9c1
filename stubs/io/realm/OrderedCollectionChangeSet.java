// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java). No caller reads the change set, so
// the stand-in passes null, as Realm does when it reports no fine-grained changes.
package io.realm;

public interface OrderedCollectionChangeSet {
}
