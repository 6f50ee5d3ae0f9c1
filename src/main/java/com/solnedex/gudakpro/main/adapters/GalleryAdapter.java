/*
 * Fills a RecyclerView from a live Realm collection of Film records, one row per film with its
 * first picture, end date and a selection marker. The film whose id matches AppPreferences'
 * current film gets its own overlay and no marker. The caller owns the selectedItems list: the
 * adapter only reads it to pick each marker's image, and a marker tap hands the film to
 * onRemoveAction. A row tap sends the film's id, end time, picture path and unfinished flag to
 * onClickAction. Either callback may be null, and then no listener is set for it.
 */
package com.solnedex.gudakpro.main.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.models.Film;
import com.solnedex.gudakpro.utils.OnSelectActionRemoveItem;
import com.solnedex.gudakpro.utils.OnSelectFilmAction;
import com.solnedex.gudakpro.media.MediaUtils;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class GalleryAdapter extends RealmRecyclerViewAdapter<Film, GalleryAdapter.ViewHolder> {

    private final List<Film> selectedItems;
    private final OnSelectFilmAction onClickAction;
    private final Context context;
    private final OnSelectActionRemoveItem onRemoveAction;

    public GalleryAdapter(Context context, OrderedRealmCollection<Film> data,
                          List<Film> selectedItems, OnSelectFilmAction action,
                          OnSelectActionRemoveItem onRemoveAction) {
        // Passing true makes the Realm adapter watch the collection and refresh the rows itself
        // when it changes.
        super(data, true);
        this.context = context;
        this.onRemoveAction = onRemoveAction;
        this.selectedItems = selectedItems;
        this.onClickAction = action;
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.film_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getItem can return null, and bindData then skips the picture and overlays but still sets
        // the marker.
        final Film item = getItem(position);
        holder.bindData(context, item);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder != null) {
            // Clearing the image cancels any pending Glide load, so a load that finishes late
            // cannot draw an old film into a reused row.
            Glide.clear(holder.image);
        }
    }

    /**
     * Not static, so each holder reads the adapter's selectedItems and callbacks directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ImageView image;
        private final ImageView select;
        private final TextView label;
        private final ImageView thumbnail_overlay;
        private final ImageView thumbnail_overlay_current;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            image = (ImageView) view.findViewById(R.id.image);
            select = (ImageView) view.findViewById(R.id.selected);
            label = (TextView) view.findViewById(R.id.label);
            thumbnail_overlay = (ImageView) view.findViewById(R.id.thumbnail_overlay);
            thumbnail_overlay_current = (ImageView) view.findViewById(R.id.thumbnail_overlay_current);
        }

        public void bindData(Context context, final Film item) {
            if (item != null && item.getFirstPictureUrl() != null) {

                // The formatted timestamp serves only as Glide's cache signature, so a new
                // images-last-change time gives a new cache key and the file is read again.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
                String lastModified = sdf.format(item.getImagesLastChange());

                // For the current film the marker is hidden, and the label is not set in this
                // branch.
                if (item.getId().equals(AppPreferences.getCurrentFilmId())) {
                    thumbnail_overlay.setVisibility(View.GONE);
                    thumbnail_overlay_current.setVisibility(View.VISIBLE);
                    select.setVisibility(View.GONE);
                } else {
                    // A recycled row may have shown the current film, so its overlays and marker
                    // are set back.
                    thumbnail_overlay.setVisibility(View.VISIBLE);
                    thumbnail_overlay_current.setVisibility(View.GONE);
                    select.setVisibility(View.VISIBLE);
                    label.setText(MediaUtils.formatDate(item.getEndDate()));
                }

                // The picture is a local file path. With the disk cache off, only the memory cache
                // is used, and it is keyed by the signature above.
                Glide.with(context)
                        .load(new File(item.getFirstPictureUrl()))
                        .signature(new StringSignature(lastModified))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(image);
            }

            // Membership uses the list's contains, so the marker shows selected only when
            // selectedItems holds an element equal to this film.
            if (!selectedItems.contains(item)) {
                select.setImageResource(R.drawable.unselected_marker);
            } else {
                select.setImageResource(R.drawable.selected_marker);
            }

            // The listener is set again on every bind, so a recycled row calls back with the film
            // it now shows.
            if (onRemoveAction != null) {
                select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // shows the state the item will have after the toggle below
                        if (selectedItems.contains(item)) {
                            select.setImageResource(R.drawable.unselected_marker);
                        } else {
                            select.setImageResource(R.drawable.selected_marker);
                        }

                        // The adapter never changes selectedItems itself; updating the list is
                        // left to this callback.
                        onRemoveAction.onSelect(item);
                    }
                });
            }

            if (onClickAction != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The end date goes out as epoch milliseconds, and the last argument is
                        // true while the film is not finished.
                        onClickAction.onSelect(item.getId(), item.getEndDate().getTime(), item.getFirstPictureUrl(), !item.isFinished());
                    }
                });
            }
        }
    }
}
