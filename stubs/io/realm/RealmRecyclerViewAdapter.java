// Stand-in for io.realm.RealmRecyclerViewAdapter (Realm's android-adapters library): a RecyclerView
// adapter over a live collection. With auto-update on, it refreshes when the collection's change
// listener is told of a commit, while attached to a RecyclerView.
package io.realm;

import android.support.v7.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final OrderedRealmCollection<T> adapterData;
    private final boolean hasAutoUpdates;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        this.listener = new OrderedRealmCollectionChangeListener<RealmResults<T>>() {
            @Override
            public void onChange(RealmResults<T> collection, OrderedCollectionChangeSet changeSet) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only RealmResults data works here; Realm's adapter also listens to a RealmList.
        if (hasAutoUpdates) {
            ((RealmResults<T>) adapterData).addChangeListener(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates) {
            ((RealmResults<T>) adapterData).removeChangeListener(listener);
        }
    }

    /** The position is the id. */
    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    public T getItem(int index) {
        return adapterData.get(index);
    }
}
