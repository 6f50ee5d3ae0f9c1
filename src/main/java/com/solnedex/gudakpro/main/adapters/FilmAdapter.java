/*
 * Binds a live Realm list of films into grid cells, each showing a cover image, an overlay that
 * marks the current film, a development date label and a selection marker. The adapter holds the
 * selection list by reference and only reads it to pick the marker image. The click callback it is
 * given decides whether a tapped film joins or leaves that list. A tap on the marker goes to the
 * object callback. A tap on the cell goes to the picture callback with the film's id, development
 * time, cover path and whether it is still undeveloped. Glide loads covers from file, and
 * recycling a cell clears its pending load.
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
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.ObjectCallback;
import com.solnedex.gudakpro.media.PictureCallback;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class FilmAdapter extends RealmRecyclerViewAdapter<Film, FilmAdapter.FilmViewHolder> {

    private final Context context;
    /**
     * Receives whole-cell taps; when null, cells get no click listener.
     */
    private final PictureCallback openListener;
    private final List<Film> selectedFilms;
    /**
     * Receives marker taps; when null, the marker is not clickable.
     */
    private final ObjectCallback clickListener;

    public FilmAdapter(
            Context context,
            OrderedRealmCollection<Film> filmList,
            List<Film> selectedFilms, PictureCallback listener, ObjectCallback clickListener) {
        // With autoUpdate true, the Realm adapter listens to the collection and refreshes rows
        // itself when films are added, changed or removed.
        super(filmList, true);
        this.context = context;
        this.clickListener = clickListener;
        this.selectedFilms = selectedFilms;
        openListener = listener;
        setHasStableIds(true);
    }

    @Override
    public FilmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.film_item, parent, false);
        return new FilmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilmViewHolder holder, int position) {
        Film film = getItem(position);
        holder.bind(context, film);
    }

    @Override
    public void onViewRecycled(FilmViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder != null) {
            // Cancels any pending Glide load into this cell's image view, so a slow cover load for
            // an old film cannot land in a cell reused for another film.
            Glide.clear(holder.imageView);
        }
    }

    public class FilmViewHolder extends RecyclerView.ViewHolder {

        public final View view;

        private final ImageView imageView;
        private final TextView label;
        private final ImageView selectedMarker;
        private final ImageView thumbnailOverlay;
        private final ImageView currentOverlay;

        public FilmViewHolder(View v) {
            super(v);
            this.view = v;
            imageView = (ImageView) v.findViewById(R.id.image);
            selectedMarker = (ImageView) v.findViewById(R.id.selected);
            label = (TextView) v.findViewById(R.id.label);
            thumbnailOverlay = (ImageView) v.findViewById(R.id.thumbnail_overlay);
            currentOverlay = (ImageView) v.findViewById(R.id.thumbnail_overlay_current);
        }

        /**
         * Image and overlay work runs only when the film and its summary path exist. The marker
         * image is set in every case, and the listeners are fixed per adapter, so either every
         * cell gets them or none does.
         */
        public void bind(Context context, final Film film) {
            if (film != null && film.getSummary() != null) {
                // The signature string is the latest date at one-second resolution, so a film
                // whose latest date moves gets a new Glide key and its cover is reloaded; with
                // disk caching off, no cached copy is read from disk. For example, a change from
                // 12:00:05 to 12:00:06 yields a different string.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
                String creationTime = sdf.format(film.getLatestDate());
                // The current film is matched by its creation millis against the stored current
                // film id; it shows the current overlay and hides the selection marker.
                if (film.getCreationMillis().equals(AppPreferences.getCurrentFilmId())) {
                    thumbnailOverlay.setVisibility(View.GONE);
                    currentOverlay.setVisibility(View.VISIBLE);
                    selectedMarker.setVisibility(View.GONE);
                } else {
                    // A recycled cell may have shown the current film, so its overlays and marker
                    // are set back.
                    thumbnailOverlay.setVisibility(View.VISIBLE);
                    currentOverlay.setVisibility(View.GONE);
                    selectedMarker.setVisibility(View.VISIBLE);
                    label.setText(MediaUtils.formatDate(film.getDevelopmentDate()));
                }
                Glide.with(context).load(new File(film.getSummary())).signature(new StringSignature(creationTime)).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }

            // Selection uses the shared list's contains, so the marker reflects whatever the list
            // holds at bind time.
            if (!selectedFilms.contains(film)) {
                selectedMarker.setImageResource(R.drawable.unselected_marker);
            } else {
                selectedMarker.setImageResource(R.drawable.selected_marker);
            }
            if (clickListener != null) {
                selectedMarker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image is flipped from the membership before the callback runs; the
                        // callback then adds or removes the film, so the image matches the list
                        // afterwards.
                        if (selectedFilms.contains(film)) {
                            selectedMarker.setImageResource(R.drawable.unselected_marker);
                        } else {
                            selectedMarker.setImageResource(R.drawable.selected_marker);
                        }
                        clickListener.onValue(film);
                    }
                });
            }
            if (openListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last argument is true for a film that is not yet developed.
                        openListener.onFilmSelected(
                                film.getCreationMillis(),
                                film.getDevelopmentDate().getTime(),
                                film.getSummary(), !film.isDeveloped()
                        );
                    }
                });
            }
        }
    }
}
