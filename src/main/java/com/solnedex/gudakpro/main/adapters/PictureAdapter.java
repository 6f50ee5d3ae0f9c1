/*
 * Binds a live Realm list of pictures into grid cells that show the image and a selection marker.
 * A flag chooses which of two stored paths is shown and reported: the file path when showProcessed
 * is true, otherwise the name. The selection list is shared by reference and only read here.
 * Marker taps go to the object callback, which decides membership, and cell taps report the
 * picture id and the chosen path to the keyed callback. Glide loads images from file without disk
 * caching, and recycling a cell clears its pending load.
 */
package com.solnedex.gudakpro.main.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.media.KeyedCallback;
import com.solnedex.gudakpro.media.ObjectCallback;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PictureAdapter extends RealmRecyclerViewAdapter<Picture, PictureAdapter.PictureViewHolder> {

    private final Context context;
    private final KeyedCallback<String> pathListener;
    private final List<Picture> selectedPictures;
    private final ObjectCallback clickListener;
    /**
     * Read on every bind and every cell tap. setShowProcessed does not notify the adapter, so
     * cells already on screen keep their image until they are bound again, while taps use the new
     * value at once.
     */
    private Boolean showProcessed = true;

    public PictureAdapter(
            Context context,
            OrderedRealmCollection<Picture> pictureList,
            List<Picture> selectedPictures, KeyedCallback<String> listener, ObjectCallback clickListener) {
        // With autoUpdate true, the Realm adapter refreshes rows itself when the picture
        // collection changes.
        super(pictureList, true);
        this.context = context;
        this.clickListener = clickListener;
        this.selectedPictures = selectedPictures;
        pathListener = listener;
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item, parent, false);
        return new PictureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        Picture picture = getItem(position);
        holder.bind(context, picture);
    }

    public void setShowProcessed(Boolean show) {
        showProcessed = show;
    }

    @Override
    public void onViewRecycled(PictureViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder != null) {
            // Cancels the pending Glide load for this cell so an old picture cannot appear in a
            // reused cell.
            Glide.clear(holder.imageView);
        }
    }

    public class PictureViewHolder extends RecyclerView.ViewHolder  {

        final public View view;

        private final ImageView imageView;
        private final ImageView selectedMarker;

        public PictureViewHolder(View v) {
            super(v);
            this.view = v;
            imageView = (ImageView) v.findViewById(R.id.image);
            selectedMarker = (ImageView) v.findViewById(R.id.selected);
        }

        public void bind(Context context, final Picture picture) {
            // Both calls empty the image view first, so a reused cell shows nothing rather than
            // the previous picture while Glide loads.
            imageView.setImageURI(null);
            imageView.setImageDrawable(null);
            Uri uri = Uri.fromFile(new File(showProcessed ? picture.getFilePath() : picture.getName()));
            // The Glide signature comes from the finished date when it is set, otherwise from the
            // last modify date, at one-second resolution. A picture that gets a finished date
            // after being modified therefore gets a new key and is reloaded.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
            String creationTime = sdf.format(picture.getLastModifyDate());
            if (picture.getFinishedDate() != null) {
                creationTime = sdf.format(picture.getFinishedDate());
            }
            Glide.with(context).load(uri).signature(new StringSignature(creationTime)).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);

            if (!selectedPictures.contains(picture)) {
                selectedMarker.setImageResource(R.drawable.unselected_marker);
            } else {
                selectedMarker.setImageResource(R.drawable.selected_marker);
            }
            if (clickListener != null) {
                selectedMarker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image is flipped from the current membership before the callback
                        // runs, so it matches the list once the callback toggles the picture.
                        if (selectedPictures.contains(picture)) {
                            selectedMarker.setImageResource(R.drawable.unselected_marker);
                        } else {
                            selectedMarker.setImageResource(R.drawable.selected_marker);
                        }
                        clickListener.onValue(picture);
                    }
                });
            }
            if (pathListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads showProcessed at tap time, so the reported path matches the
                        // current flag even if the image on screen was bound under the other
                        // value.
                        pathListener.onKeyed(picture.getId(), showProcessed ? picture.getFilePath() : picture.getName());
                    }
                });
            }
        }
    }
}
