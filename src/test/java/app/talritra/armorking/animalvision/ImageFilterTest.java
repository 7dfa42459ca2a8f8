/*
 * Drives the image-filter screen through Robolectric and supplies helpers that AdsTest also uses:
 * launching the screen as the launcher does, reading private fields by reflection, finding filter
 * buttons by their text and waiting for a filter to finish. A filter runs in the background, so
 * tests click a button, call finish to poll the applyingFilter flag while idling the main looper,
 * and only then read the displayed bitmap from the mainImage field. The tests cover category rows,
 * the progress overlay, highlight colours, the distinct output of every filter and the back
 * button.
 */
package app.talritra.armorking.animalvision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
    /**
     * The six filter rows, in the same order as the category names in
     * aCategoryOptionShowsItsRowAloneAndIsRecoloured; label and the tests search them all, hidden
     * or not.
     */
    static final int[] ROWS = {R.id.effectLayout, R.id.copyLayout, R.id.patternLayout, R.id.mixLayout, R.id.halfLayout, R.id.mirrorLayout};

    /** Starts the screen as the launcher does, through create, start, resume and visible. */
    static ActivityController<ImageFilter> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, resume and visible in one call.
        return Robolectric.buildActivity(ImageFilter.class, launcher).setup();
    }

    static ImageFilter start() {
        // The controller is dropped, so a screen started this way is never destroyed by the test.
        return launch().get();
    }

    static Object field(ImageFilter activity, String name) {
        try {
            // getDeclaredField finds only fields declared on ImageFilter itself, not inherited
            // ones.
            java.lang.reflect.Field f = ImageFilter.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field turns into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    static TextView label(ImageFilter activity, String text) {
        for (int row : ROWS) {
            LinearLayout layout = activity.findViewById(row);
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Every child of a row is taken to be a TextView; any other view type would throw
                // a ClassCastException here.
                if (((TextView) layout.getChildAt(i)).getText().toString().equals(text)) {
                    return (TextView) layout.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Lets the background work end and its result reach the screen. */
    static void finish(ImageFilter activity) throws InterruptedException {
        // The loop is bounded at 2000 rounds of 5 ms, about 10 s of real time, so a filter that
        // never ends fails the test instead of hanging it.
        for (int i = 0; i < 2000 && (Boolean) field(activity, "applyingFilter"); i++) {
            Thread.sleep(5);
            // The background result is posted to the main looper, so idling is what lets it clear
            // the flag.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse((Boolean) field(activity, "applyingFilter"));
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so the array is row-major: pixel (x, y) sits at y * width +
        // x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static int[] shown(ImageFilter activity) {
        return pixels((Bitmap) field(activity, "mainImage"));
    }

    @Test
    public void startShowsThePictureThePatternRowAndTheBanner() {
        ImageFilter activity = start();
        assertFalse(activity.isFinishing());
        assertNotNull(field(activity, "imageProcessing"));
        assertTrue(((SubsamplingScaleImageView) activity.findViewById(R.id.mainFilterImage)).hasImage());
        for (int row : ROWS) {
            // Only the pattern row shows at start.
            assertEquals(row == R.id.patternLayout ? View.VISIBLE : View.GONE, activity.findViewById(row).getVisibility());
        }
        // White marks the current filter, and selectedFilter starts as the current one.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.selectedFilter)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageTransparentBackgroung).getVisibility());
        assertTrue(((FrameLayout) activity.findViewById(R.id.imageFilterBannerAd)).getChildAt(0) instanceof IronSourceBannerLayout);
    }

    @Test
    public void aCategoryOptionShowsItsRowAloneAndIsRecoloured() {
        ImageFilter activity = start();
        LinearLayout options = activity.findViewById(R.id.filtersOptions);
        TextView previous = (TextView) options.getChildAt(0);
        // Tapping the first option at start leaves the pattern row showing.
        previous.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patternLayout).getVisibility());
        String[] names = {"Effect", "Copy", "Pattern", "Mix", "Half", "Mirror"};
        // The first option comes last, so every option is tapped after a different one and the
        // recolouring of the previous option is checked each time.
        for (int i : new int[] {1, 2, 3, 4, 5, 0}) {
            TextView option = (TextView) options.getChildAt(i);
            option.performClick();
            for (int row = 0; row < ROWS.length; row++) {
                boolean tapped = names[row].contentEquals(option.getText());
                assertEquals(tapped ? View.VISIBLE : View.GONE, activity.findViewById(ROWS[row]).getVisibility());
            }
            // The tapped option turns to this cyan, and only the one tapped before goes back to
            // black.
            assertEquals(0xff00ddff, option.getCurrentTextColor());
            assertEquals(Color.BLACK, previous.getCurrentTextColor());
            previous = option;
        }
    }

    @Test
    public void aFilterRunsBehindTheOverlayThenShowsAndHighlightsItsResult() throws Exception {
        ImageFilter activity = start();
        int[] before = shown(activity);
        TextView invert = label(activity, "Invert");
        invert.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageTransparentBackgroung).getVisibility());
        assertEquals(activity.getString(R.string.processing), ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        // A second tap while the first filter still runs is refused with a toast.
        label(activity, "Gray").performClick();
        assertEquals("Please wait, till Finish", ShadowToast.getTextOfLatestToast());
        finish(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
        assertFalse(Arrays.equals(before, shown(activity)));
        // After the filter ends, the highlight moves from selectedFilter to the tapped button.
        assertEquals(Color.WHITE, invert.getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.selectedFilter)).getCurrentTextColor());
    }

    @Test
    public void everyLabelStandsInOneRowAndGivesAPictureOfItsOwn() throws Exception {
        ImageFilter activity = start();
        int[] source = shown(activity);
        Set<String> labels = new HashSet<>();
        Set<Integer> pictures = new HashSet<>();
        for (int row : ROWS) {
            LinearLayout layout = activity.findViewById(row);
            for (int i = 0; i < layout.getChildCount(); i++) {
                TextView button = (TextView) layout.getChildAt(i);
                String text = button.getText().toString();
                // Labels are counted before the skip below, so selectedFilter's label is part of
                // the 249.
                assertTrue("twice: " + text, labels.add(text));
                // selectedFilter is checked last, since it restores the source picture.
                if (button.getId() == R.id.selectedFilter) {
                    continue;
                }
                button.performClick();
                finish(activity);
                int[] result = shown(activity);
                assertFalse("unchanged: " + text, Arrays.equals(source, result));
                // Results are compared by hash, so two different pictures with the same hash would
                // also fail here.
                assertTrue("same as another: " + text, pictures.add(Arrays.hashCode(result)));
            }
        }
        assertEquals(249, labels.size());
        activity.findViewById(R.id.selectedFilter).performClick();
        finish(activity);
        // The source picture comes back exactly, pixel for pixel.
        assertArrayEquals(source, shown(activity));
    }

    @Test
    public void backClosesTheScreen() {
        ImageFilter activity = start();
        // onBackPressed only starts finishing, so isFinishing is the check and not a destroyed
        // state.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
