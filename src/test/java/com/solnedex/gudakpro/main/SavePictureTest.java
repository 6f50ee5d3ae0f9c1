/*
 * Calls MainActivity's static savePicture directly, with a plain Activity and the repository from
 * AppPreferences, and checks the saved JPEGs, the Picture rows, the film's summary and the GPS
 * EXIF tags. Each save() call builds an 800 × 600 gray frame and reads back the pictures of the
 * film it saved into, which is the given id or, when the id is null, the current film.
 */
package com.solnedex.gudakpro.main;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;

import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity.savePicture: both JPEGs, the Picture row, the film's cover and GPS EXIF. */
@RunWith(RobolectricTestRunner.class)
public class SavePictureTest {
    private Activity activity;
    private FilmRepository repository;
    /**
     * Counts the callback runs across every savePicture call in a test.
     */
    private int saved;

    @Before
    public void setUp() {
        AppPreferences.initialize(RuntimeEnvironment.getApplication());
        repository = AppPreferences.getHelper();
        activity = Robolectric.setupActivity(Activity.class);
    }

    private List<Picture> save(Long filmId, Location location) {
        Bitmap frame = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        MainActivity.savePicture(frame, activity, repository, location, new GrantedAction() {
            @Override
            public void run() {
                saved++;
            }
        }, null, filmId);
        return repository.findPicturesByFilmId(filmId == null ? AppPreferences.getCurrentFilmId() : filmId);
    }

    @Test
    public void savesBothJpegsIntoTheFilm() {
        Picture picture = save(null, null).get(0);
        Film film = repository.findFilmById(AppPreferences.getCurrentFilmId());
        // Both files keep the frame's 800 × 600 size, and the processed path becomes the current
        // film's summary.
        assertEquals(800, BitmapFactory.decodeFile(picture.getName()).getWidth());
        assertEquals(600, BitmapFactory.decodeFile(picture.getFilePath()).getHeight());
        assertEquals(picture.getFilePath(), film.getSummary());
        // A second save into the same film adds a second row.
        assertEquals(2, save(null, null).size());
        final Film other = repository.createFilm();
        // Writes to the stored film go through runInTransaction.
        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                other.setSummary("cover");
            }
        });
        // Saving into a film that already has a summary adds its picture but keeps "cover".
        assertEquals(1, save(other.getCreationMillis(), null).size());
        assertEquals("cover", other.getSummary());
        // One callback per save: three saves, three runs.
        assertEquals(3, saved);
    }

    @Test
    public void locationGoesIntoExifUnlessDenied() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(-33.8568);
        location.setLongitude(151.2153);
        Picture picture = save(null, location).get(0);
        float[] latLong = new float[2];
        for (String path : new String[]{picture.getName(), picture.getFilePath()}) {
            // Both files carry the coordinates within 1e-4 degrees.
            assertTrue(new ExifInterface(path).getLatLong(latLong));
            assertEquals(-33.8568, latLong[0], 1e-4);
            assertEquals(151.2153, latLong[1], 1e-4);
        }
        // After setLocationDenied, the next save's processed file has no coordinates even though a
        // location was passed.
        AppPreferences.setLocationDenied(true);
        assertFalse(new ExifInterface(save(null, location).get(1).getFilePath()).getLatLong(latLong));
    }
}
