/*
 * Drives GalleryActivity under Robolectric against films and pictures stored through the
 * FilmRepository that AppPreferences provides, backed by real JPEG files in the app's files
 * directory. Helpers create finished films and their pictures, start the activity, and reach into
 * the film list, the picture list and the pager's current page; most of them idle the main looper
 * first so that posted UI work has run. Rotation, import and redevelopment results are read only
 * after the activity's background looper is idled. Licence-gated actions are unlocked by passing a
 * successful purchase to the activity's controller.
 */
package com.solnedex.gudakpro.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.pictures.FilmListFragment;
import com.solnedex.gudakpro.main.pictures.PictureListFragment;
import com.solnedex.gudakpro.main.services.TaskService;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery from GalleryActivity on stored films and pictures. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * Milliseconds in one hour, used for due dates and development delays.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private FilmRepository repo;
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.initialize(app);
        repo = AppPreferences.getHelper();
        // FileProvider keeps resolved path roots in a static map, so the map is emptied before
        // each test and this test's files directory is used.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // earlier tests' roots
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Finished; developed, or waiting until due. */
    private Film film(long id, boolean developed, Date due) {
        // The id also serves as the film's creation and development time, and the tests later look
        // the film up by that same number.
        Film film = new Film(new Date(id));
        film.realmSet$developed(developed);
        film.setFinished(true);
        film.setDevelopmentDate(new Date(id));
        film.setExpectedDate(due);
        repo.getRealm().beginTransaction();
        // Callers get the managed copy that copyToRealm returns, so later changes such as
        // setSummary act on the stored film.
        film = repo.getRealm().copyToRealm(film);
        repo.getRealm().commitTransaction();
        return film;
    }

    /** With original and filtered JPEG; the first is the cover. */
    private Picture picture(Film film) throws Exception {
        long id = repo.nextId();
        // Both files are named after the new id, the original with an original_ prefix; the
        // picture is tied to its film through the film's creation millis.
        String filtered = jpeg(id + "", 0);
        repo.savePicture(new Picture(id, jpeg("original_" + id, 0), filtered, film.getCreationMillis()));
        // Only a film's first picture sets the summary, which makes its filtered file the cover
        // that the deletion tests expect to see replaced.
        if (film.getSummary() == null) {
            film.setSummary(filtered);
        }
        return repo.findPictureById(id);
    }

    private String jpeg(String name, int orientation) throws Exception {
        File file = new File(app.getFilesDir(), name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // A blank 40x20 landscape image, so a decoded width of 20 means the file was turned a
        // quarter.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // Stored pictures get orientation 0; the import test passes a rotation tag to check that
        // the turn is applied.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return file.getPath();
    }

    private void start() {
        // setup() takes the activity through create, start and resume before any view is read.
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    /** Once posted work has run. */
    private <T extends View> T view(int id) {
        // Idling first lets posted work, such as list updates, run before the view is looked up.
        idleMainLooper();
        return (T) activity.findViewById(id);
    }

    private View cell(int index, int id) {
        View cell = ((RecyclerView) view(R.id.recycler_view)).getChildAt(index);
        // An id of 0 returns the whole cell, which is used for taps that open a film or a picture.
        return id == 0 ? cell : cell.findViewById(id);
    }

    private int cells() {
        return ((RecyclerView) view(R.id.recycler_view)).getChildCount();
    }

    private View page(int id) {
        ViewPager pager = view(R.id.pager);
        // Looks inside the fragment on the pager's current page, so it targets whichever picture
        // is currently shown.
        return ((FragmentPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(id);
    }

    /** ROTATE, then the buttons; the original's width once turned, with the preview left upright. */
    private int turn(Picture picture, int... buttons) {
        page(R.id.rotate).performClick();
        for (int button : buttons) {
            page(button).performClick();
        }
        // The rotation is saved on the background looper, which is idled before the file is read.
        shadowOf(activity.getBackgroundHandler().getLooper()).idle();
        // The preview's own rotation is back at zero once the action ends, whether it ended with
        // done or cancel.
        assertEquals(0f, page(R.id.photo_view).getRotation(), 0f);
        // In these tests getName is the original's path; its width is 40 when upright and 20 after
        // a quarter turn.
        return BitmapFactory.decodeFile(picture.getName()).getWidth();
    }

    private void assertShown(Class<?> screen) {
        idleMainLooper();
        assertEquals(screen, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the confirmed action's
     * posted work runs.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private File inGallery(String path) {
        // The gallery copy keeps the source file's name under the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new File(path).getName());
    }

    private void assertToast(int id) {
        idleMainLooper();
        assertEquals(str(id), ShadowToast.getTextOfLatestToast());
    }

    private String str(int id) {
        return app.getString(id);
    }

    private void assertGone(Picture picture) {
        assertNull(repo.findPictureById(picture.getId()));
        // Checks both the database record and the filtered file on disk.
        assertFalse(new File(picture.getFilePath()).exists());
    }

    private void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private void buyLicence() {
        // An OK result for the express purchase unlocks the licence-gated actions with no billing
        // service involved.
        activity.getController().onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"),
                new BillingHelper.Purchase("express"));
    }

    @Test
    public void filmListShowsDevelopedFilmsAndTheWaitingCountdown() throws Exception {
        // Creation times 1000 and 2000 set the order of the films; the waiting film is due one
        // hour ahead.
        picture(film(1000L, true, null));
        picture(film(2000L, true, null));
        film(3000L, false, new Date(System.currentTimeMillis() + HOUR));
        start();
        assertShown(FilmListFragment.class);
        assertEquals(2, cells());
        // The newest film is listed first.
        assertEquals(MediaUtils.formatDate(new Date(2000L)), ((TextView) cell(0, R.id.label)).getText().toString());
        assertEquals("1 " + str(R.string.films_waiting), text(R.id.films_production_label));
        // The due time is an hour from creation, so by the time the countdown is read it has
        // dropped below one hour and starts with 00:59.
        assertTrue(text(R.id.films_production_timer).startsWith(str(R.string.next_film) + " 00:59:"));
        ImageView cover = (ImageView) cell(0, R.id.image);
        // The cover loads off the main thread; the loop polls up to 100 times at 20 ms, about two
        // seconds, idling between tries.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        assertNotNull(cover.getDrawable());
    }

    @Test
    public void deletingFilmsRemovesPicturesButSparesTheCurrent() throws Exception {
        Picture kept = picture(film(1000L, true, null));
        Picture gone = picture(film(2000L, true, null));
        AppPreferences.setCurrentFilmId(1000L);
        start();
        // A cell that showed the current film, bound again to another, shows that film's overlay and marker.
        RecyclerView list = view(R.id.recycler_view);
        // Position 0 is film 2000 and position 1 is the current film 1000, so binding 1 and then 0
        // checks that current-film state is undone on rebind.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 0);
        assertArrayEquals(new int[]{View.VISIBLE, View.GONE, View.VISIBLE}, new int[]{holder.itemView.findViewById(R.id.thumbnail_overlay).getVisibility(),
                holder.itemView.findViewById(R.id.thumbnail_overlay_current).getVisibility(), holder.itemView.findViewById(R.id.selected).getVisibility()});
        cell(0, R.id.selected).performClick();
        cell(1, R.id.selected).performClick(); // hidden on the current film
        // Only film 2000 is deleted, and the toast explains that the current film was left out.
        view(R.id.trash).performClick();
        confirm();
        assertToast(R.string.removing_current_film);
        assertNull(repo.findFilmById(2000L));
        assertGone(gone);
        assertTrue(new File(kept.getFilePath()).exists());
        assertEquals(1, cells());
    }

    /** Decodes as the platform does; Robolectric's own gives a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            // Reads the picked URI through the resolver so that the imported bitmap has the JPEG's
            // real pixels.
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    @Test
    @Config(shadows = PlatformMedia.class)
    public void importNeedsTheLicenceThenSavesItUprightAndFiltered() throws Exception {
        start();
        view(R.id.import_button).performClick();
        // Without the licence, the import button opens a dialog offering to buy.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy));
        buyLicence();
        view(R.id.import_button).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        // The grant is recorded in the shadow and the result callback is called directly, which
        // lets the activity go on to start the picker.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // A 40x20 file tagged ROTATE_90 checks that importing applies the EXIF turn.
        Uri picked = Uri.fromFile(new File(jpeg("picked", ExifInterface.ORIENTATION_ROTATE_90)));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity.getBackgroundHandler().getLooper()).idle();
        assertToast(R.string.import_successful);
        Picture saved = repo.findPicturesByFilmId(AppPreferences.getCurrentFilmId()).get(0);
        Bitmap original = BitmapFactory.decodeFile(saved.getName());
        Bitmap filtered = BitmapFactory.decodeFile(saved.getFilePath());
        // The saved original is 20x40, turned upright per its tag; the filtered copy is also
        // portrait and differs from it.
        assertEquals("20x40", original.getWidth() + "x" + original.getHeight());
        assertTrue(filtered.getHeight() > filtered.getWidth() && !original.sameAs(filtered));
    }

    @Test
    public void changingTheDelayResetsWaitingFilms() {
        film(1000L, false, new Date(System.currentTimeMillis() + 100 * HOUR));
        start();
        // The express dialog's spinner selects a new development time, and dismissing the dialog
        // applies it.
        view(R.id.express).performClick();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.development_time)).setSelection(1);
        idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        idleMainLooper();
        // The waiting film's due time is recomputed from its creation time rather than kept at 100
        // hours: 1000 + HOUR, so spinner entry 1 means one hour here.
        assertEquals(1000L + HOUR, repo.findFilmById(1000L).getExpectedDate().getTime());
        assertStarted(TaskService.class, shadowOf(app).getNextStartedService());
    }

    @Test
    public void pictureListSavesDeletesAndRedevelops() throws Exception {
        Film film = film(1000L, true, null);
        Picture cover = picture(film);
        Picture second = picture(film);
        picture(film);
        start();
        cell(0, 0).performClick();
        assertShown(PictureListFragment.class);
        assertEquals(3, cells());
        // Selecting the second picture and saving copies its filtered file to the gallery and
        // shows the state toggle.
        cell(1, R.id.selected).performClick();
        view(R.id.save).performClick();
        assertTrue(inGallery(second.getFilePath()).exists());
        assertEquals(View.VISIBLE, view(R.id.state).getVisibility());

        // Only the cover is deleted after this (3 cells become 2), so the earlier selection did
        // not carry past the save; the summary moves to the second picture.
        cell(0, R.id.selected).performClick();
        view(R.id.trash).performClick();
        confirm();
        assertGone(cover);
        assertEquals(second.getFilePath(), repo.findFilmById(1000L).getSummary());
        assertEquals(2, cells());

        // Redevelopment reopens the film as unfinished, starts TaskService and returns to the film
        // list.
        view(R.id.redevelop).performClick();
        confirm();
        assertFalse(repo.findFilmById(1000L).isFinished());
        assertStarted(TaskService.class, shadowOf(app).getNextStartedService());
        assertShown(FilmListFragment.class);
        AppPreferences.scheduleAdTime(); // no interstitial: back leaves the gallery
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagerOpensOnTheTappedPictureToShareSaveRotateDelete() throws Exception {
        Film film = film(1000L, true, null);
        picture(film);
        Picture second = picture(film);
        start();
        cell(0, 0).performClick();
        // A tap in the picture list opens the pager on that picture's page.
        cell(1, 0).performClick();
        assertEquals(1, ((ViewPager) view(R.id.pager)).getCurrentItem());

        page(R.id.share).performClick();
        // Sharing goes through a chooser whose inner intent carries a content URI rather than a
        // file path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        page(R.id.save).performClick();
        assertToast(R.string.picture_saved);
        assertTrue(inGallery(second.getFilePath()).exists());

        page(R.id.rotate).performClick();
        // One quarter turn to the right rewrites both stored files, and each becomes 20 wide.
        page(R.id.rotate_right).performClick();
        page(R.id.done).performClick();
        shadowOf(activity.getBackgroundHandler().getLooper()).idle();
        assertToast(R.string.redevelopment_successfull);
        assertEquals(20, BitmapFactory.decodeFile(second.getName()).getWidth());
        assertEquals(20, BitmapFactory.decodeFile(second.getFilePath()).getWidth());
        // Starting from a quarter turn: right again gives 40, left returns to 20, a cancelled
        // right keeps 20, and left back to upright gives 40.
        assertEquals(40, turn(second, R.id.rotate_right, R.id.done));
        assertEquals(20, turn(second, R.id.rotate_left, R.id.done));
        assertEquals(20, turn(second, R.id.rotate_right, R.id.cancel));
        assertEquals(40, turn(second, R.id.rotate_left, R.id.done));

        // Deleting from the pager returns to the picture list with one picture left.
        page(R.id.trash).performClick();
        confirm();
        assertGone(second);
        assertShown(PictureListFragment.class);
        assertEquals(1, cells());
    }

    @Test
    public void backShowsTheAdThenTheCameraOrClosesTheGallery() {
        start();
        // The gallery's back button leads to MainActivity.
        view(R.id.back).performClick();
        idleMainLooper();
        assertStarted(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        start();
        // System back on a fresh activity finishes the gallery without starting anything.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyListTellsIfFilmsAreDevelopingUntilOneIs() {
        start();
        // With no films at all one message is shown; with films still developing a different one
        // is shown.
        assertEquals(str(R.string.no_finished_films), text(R.id.empty_list_text));
        final Film waiting = film(1000L, false, new Date(System.currentTimeMillis() + HOUR));
        final Film next = film(2000L, false, new Date(System.currentTimeMillis() + HOUR));
        start();
        assertEquals(str(R.string.no_developed_films), text(R.id.empty_list_text));
        // Changing the stored film inside a transaction updates the open list without restarting
        // the activity.
        repo.runInTransaction(new GrantedAction() {
            public void run() {
                waiting.realmSet$developed(true);
            }
        });
        assertEquals(1, cells());
        // Deleted, the list is empty again until the next film is developed.
        cell(0, R.id.selected).performClick();
        view(R.id.trash).performClick();
        confirm();
        // Deleting the only developed film brings the empty view back.
        assertEquals(View.VISIBLE, view(R.id.empty_list_view).getVisibility());
        // Once the other waiting film is developed, the list shows again.
        repo.runInTransaction(() -> next.realmSet$developed(true));
        assertEquals(View.VISIBLE, view(R.id.recycler_view).getVisibility());
        assertEquals(1, cells());
    }

    @Test
    public void originalsNeedTheLicence() throws Exception {
        Picture picture = picture(film(1000L, true, null));
        start();
        cell(0, 0).performClick();
        assertEquals(str(R.string.show_original), text(R.id.state));
        // Before the licence is bought, the toggle opens the licence dialog instead of switching.
        view(R.id.state).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tell_fiend));
        buyLicence();
        view(R.id.state).performClick();
        // Once licensed, the toggle switches to originals and its label now offers the processed
        // view.
        assertEquals(str(R.string.show_processed), text(R.id.state));
        cell(0, 0).performClick();
        page(R.id.save).performClick();
        // With originals shown, save copies the original file (getName) to the gallery.
        assertTrue(inGallery(picture.getName()).exists());
    }

    @Test
    public void deletedCoverIsReplacedAndEmptiedFilmsLeave() throws Exception {
        Film film = film(1000L, true, null);
        picture(film);
        Picture other = picture(film);
        picture(film(2000L, true, null));
        start();
        // The film list is newest first, so cell 1 is film 1000; in the picture list, cell 0 is
        // its cover.
        cell(1, 0).performClick();
        cell(0, 0).performClick();
        page(R.id.trash).performClick();
        confirm();
        // Deleting the cover makes the remaining picture's filtered file the new summary.
        assertEquals(other.getFilePath(), repo.findFilmById(1000L).getSummary());
        cell(0, 0).performClick();
        page(R.id.trash).performClick();
        confirm();
        // Deleting a film's last picture removes the film and returns to the film list.
        assertNull(repo.findFilmById(1000L));
        assertShown(FilmListFragment.class);

        // Opens film 2000 and deletes its only picture from the picture list, which also returns
        // to the film list.
        cell(0, 0).performClick();
        cell(0, R.id.selected).performClick();
        view(R.id.trash).performClick();
        confirm();
        assertShown(FilmListFragment.class);
    }
}
