/*
 * Runs FilterHelper's filtering, JPEG export, rotation, decoding and brightness code on bitmaps
 * built in memory under Robolectric, and checks sizes, colours and pixel positions. Each test sets
 * its options through AppPreferences, which setUp initializes first, and filter() always passes
 * the same fixed calendar day. The printed date is checked by stamp(), which matches the frame's
 * bright cells against the glyph table, so the assertions compare text rather than images.
 */
package com.solnedex.gudakpro.main;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The film filter on bitmaps made here; the stamp is read back glyph by glyph. */
@RunWith(RobolectricTestRunner.class)
public class FilterHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * GregorianCalendar months count from zero, so the month argument 2 appears as 3 in the
     * expected stamps.
     */
    private final Date date = new GregorianCalendar(2021, 2, 5).getTime();
    // The placeholder stamp glyphs, 5 rows of cells.
    private static final String CHARS = "' 0123456789";
    /**
     * Entry c is the glyph for CHARS.charAt(c), written as five rows of cells one row after
     * another, so its column count is its length divided by five; '1' marks a cell that must be
     * bright.
     */
    private static final String[] FONT = {"11000", "0000000000", "111101101101111", "010110010010111",
            "111001111100111", "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001010010", "111101111101111", "111101111001111"};

    @Before
    public void setUp() {
        AppPreferences.initialize(app);
    }

    private static Bitmap frame(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Clipping limits drawColor to the rectangle, which gives a solid block on an otherwise
     * unchanged frame; the same bitmap is returned so calls can be chained.
     */
    private static Bitmap patch(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(left, top, right, bottom);
        canvas.drawColor(color);
        return bitmap;
    }

    private Bitmap filter(Bitmap bitmap) {
        return FilterHelper.applyFilter(app, bitmap, date);
    }

    private static void effects(boolean effect3d, boolean leak, boolean stamp) {
        AppPreferences.set3dEffectEnabled(effect3d);
        AppPreferences.setLightLeakEnabled(leak);
        AppPreferences.setTimeStampActive(stamp);
    }

    /** Reads n glyphs leftwards from the stamp's end (rotated: on a portrait's left). */
    private static String stamp(Bitmap b, int n, boolean rotated) {
        // Unrotated, the stamp runs along the width just above the bottom edge; rotated, it runs
        // along the height with its baseline 11% of the width in from the left edge, which is why
        // the pixel is read at x = -v.
        float along = rotated ? b.getHeight() : b.getWidth();
        float x = along - 0.12f * along, base = rotated ? -0.11f * b.getWidth() : b.getHeight() - 0.11f * b.getHeight();
        // One grid unit: a glyph cell is 4 units and a glyph advances 4 units per column plus 4.
        // For an 800-wide frame the unit is 800*0.035/24 ≈ 1.17 px, x starts at 704, and a
        // three-column glyph spans 16 units, about 18.7 px.
        float cell = along * 0.035f / 24;
        String text = "";
        for (int i = 0; i < n; i++) {
            char found = '?';
            // Glyphs are tried in CHARS order and the first one whose every cell agrees wins; if
            // none agrees, '?' is recorded and x stays where it is.
            for (int c = 0; c < CHARS.length() && found == '?'; c++) {
                int cols = FONT[c].length() / 5;
                float left = x - (cols * 4 + 4) * cell;
                boolean match = true;
                for (int k = 0; k < FONT[c].length(); k++) {
                    // Samples each 4-unit cell: columns lie 4, 8, 12… units right of the glyph's
                    // left edge, and rows lie 20, 16, 12, 8 and 4 units above the baseline.
                    float u = left + (4 + 4 * (k % cols)) * cell, v = base + (4 * (k / cols) - 20) * cell;
                    int pixel = rotated ? b.getPixel((int) -v, (int) u) : b.getPixel((int) u, (int) v);
                    // A cell counts as bright only when its red exceeds 170, so these assertions
                    // need a strongly red stamp in every theme.
                    match &= (Color.red(pixel) > 170) == (FONT[c].charAt(k) == '1');
                }
                found = match ? CHARS.charAt(c) : '?';
                x = match ? left : x;
            }
            // Prepended because the glyphs are read from the right end towards the left.
            text = found + text;
        }
        return text;
    }

    @Test
    public void filterToJpegMakesStampedPictureInEveryTheme() {
        for (int theme = 0; theme < 3; theme++) {
            AppPreferences.setFilterThemeId(theme);
            // 2000x1500 comes back as 1440x1080, with the long side scaled to 1440 and the aspect
            // ratio kept.
            byte[] jpeg = FilterHelper.filterToJpeg(app, frame(2000, 1500, Color.BLACK), date);
            Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(1440, out.getWidth());
            assertEquals(1080, out.getHeight());
            assertEquals("theme " + theme, "'21 3 5", stamp(out, 7, false));
        }
    }

    @Test
    public void dateStampFollowsFormatYearAndLeadingZero() {
        effects(false, false, true);
        AppPreferences.setDateStampFormat("MM dd yy");
        // By default month and day have no leading zero, and the year is printed as an apostrophe
        // followed by its last two digits.
        assertEquals("3 5 '21", stamp(filter(frame(800, 600, Color.BLACK)), 7, false));
        AppPreferences.setDateStampFormat("dd MM yy");
        AppPreferences.setDateShowLeadingZero(true);
        assertEquals("05 03 '21", stamp(filter(frame(800, 600, Color.BLACK)), 9, false));
        AppPreferences.setDateStampFormat("yy MM dd");
        AppPreferences.setDateStampYear(1987);
        AppPreferences.setFilterThemeId(2);
        assertEquals("'87 03 05", stamp(filter(frame(800, 600, Color.BLACK)), 9, false));
        // A portrait frame carries its stamp along the left edge and is read rotated, until
        // setDateStampAtBottom moves the stamp under the picture.
        assertEquals("'87 03 05", stamp(filter(frame(600, 800, Color.BLACK)), 9, true));
        AppPreferences.setDateStampAtBottom(true);
        assertEquals("'87 03 05", stamp(filter(frame(600, 800, Color.BLACK)), 9, false));
    }

    @Test
    public void scalesToTheLongSideLimit() {
        effects(false, false, false);
        // A long side of 3000 is scaled to 1440, so a width of 1500 becomes 720; 1000x800 is
        // already under the limit and is not enlarged.
        assertEquals(720, filter(frame(1500, 3000, Color.BLACK)).getWidth());
        assertEquals(1000, filter(frame(1000, 800, Color.BLACK)).getWidth());
        AppPreferences.setUseHighResolution(true);
        boolean roomy = FilterHelper.hasFreeMemory();
        // With high resolution on, the cap is 4000 when hasFreeMemory reports room and 2000
        // otherwise: 3000 stays or drops to 2000, and 4400 becomes 4000 or 2000.
        assertEquals(roomy ? 3000 : 2000, filter(frame(3000, 1500, Color.BLACK)).getWidth());
        assertEquals(roomy ? 4000 : 2000, filter(frame(4400, 2200, Color.BLACK)).getWidth());
    }

    @Test
    public void themesColourTheFrameTheirOwnWay() {
        effects(false, false, false);
        int grey = Color.rgb(200, 200, 200);
        // Classic: darker and green-tinted; warm: the warm matrix only, no leak or 3D.
        int classic = filter(frame(400, 300, grey)).getPixel(200, 150);
        assertTrue(Integer.toHexString(classic), Color.red(classic) < 175 && Color.green(classic) > Color.red(classic) + 8);
        effects(true, true, false);
        AppPreferences.setFilterThemeId(2);
        // An exact colour with 3D and light leak both switched on shows that theme 2 applies
        // neither to a flat grey frame.
        assertEquals(Color.rgb(242, 210, 160), filter(frame(400, 300, grey)).getPixel(200, 150));
    }

    @Test
    public void effect3dSplitsTheChannels() {
        effects(true, false, false);
        // Blue moves furthest, red not at all: right of the square only blue shows.
        Bitmap square = patch(frame(1000, 1000, Color.BLACK), 500, 500, 600, 600, Color.WHITE);
        Bitmap copy = square.copy(Bitmap.Config.ARGB_8888, false);
        // Masking each channel's top two bits leaves only blue at 0xc0 just right of the square;
        // red and green stay below 0x40.
        assertEquals(0xc0, filter(square).getPixel(603, 560) & 0xc0c0c0);
        AppPreferences.set3dEffectEnabled(false);
        assertEquals(Color.BLACK, filter(copy).getPixel(603, 560));
    }

    private static int redAt(int rotation, boolean mirror, int x, int y) {
        // Red sits only at the top-left corner of a 2x3 frame; the output is 2 wide for 0 and 180
        // degrees and 3 wide for quarter turns.
        Bitmap b = frame(2, 3, Color.BLACK);
        b.setPixel(0, 0, Color.RED);
        Bitmap out = FilterHelper.applyJniTransform(rotation, b, mirror);
        assertEquals(rotation % 180 == 0 ? 2 : 3, out.getWidth());
        return out.getPixel(x, y);
    }

    @Test
    public void jniTransformsMovePixels() {
        // Traced: 90 moves the corner to the top-right of the 3x2 result, 180 to the bottom-right,
        // 270 to the bottom-left, mirroring alone moves it to the right, and mirroring with 90
        // leaves it at the top-left.
        assertEquals(Color.RED, redAt(90, false, 2, 0));
        assertEquals(Color.RED, redAt(180, false, 1, 2));
        assertEquals(Color.RED, redAt(270, false, 0, 1));
        assertEquals(Color.RED, redAt(0, true, 1, 0));
        assertEquals(Color.RED, redAt(90, true, 0, 0));
    }

    @Test
    public void decodesCameraJpegTurnedAndScaled() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        patch(frame(800, 400, Color.BLACK), 0, 0, 200, 100, Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The 800x400 JPEG turned a quarter comes back 800 tall, with its red block still at the
        // top-left.
        Bitmap turned = FilterHelper.decodeWithEffect(jpeg.toByteArray(), 90, true);
        assertEquals(800, turned.getHeight());
        assertTrue(Color.red(turned.getPixel(50, 50)) > 200 && Color.red(turned.getPixel(350, 50)) < 40);
        // Even with a 10 by 10 request the preview is 300 wide, and after the 270 turn the red
        // block sits at the bottom-left.
        Bitmap preview = FilterHelper.decodeScaled(jpeg.toByteArray(), 270, false, 10, 10);
        assertEquals(300, preview.getWidth());
        assertTrue(Color.red(preview.getPixel(20, 380)) > 200 && Color.red(preview.getPixel(280, 20)) < 40);
    }

    @Test
    public void brightFramesAreTonedDownDarkOnesLeft() {
        assertEquals(0f, FilterHelper.measureBrightness(frame(50, 50, Color.rgb(70, 70, 70))), 0f);
        assertEquals(30f, FilterHelper.measureBrightness(frame(50, 50, Color.rgb(170, 170, 170))), 0.01f);
        float bright = FilterHelper.measureBrightness(frame(50, 50, Color.rgb(250, 250, 250)));
        assertEquals(40f, bright, 0f);
        // A score of 40 scales the red entry to (255 - 40) / 255 = 215/255; a score of 0 gives the
        // identity matrix.
        float[] toned = FilterMatrices.brightnessMatrix(bright, 255).getArray();
        assertEquals(215 / 255f, toned[0], 1e-5f);
        assertArrayEquals(new ColorMatrix().getArray(), FilterMatrices.brightnessMatrix(0, 255).getArray(), 0f);
    }
}
