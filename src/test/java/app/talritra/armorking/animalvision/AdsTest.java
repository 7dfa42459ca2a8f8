/*
 * Checks when the filter screen shows full-screen ad breaks and banners, using the launch,
 * reflection and wait helpers of ImageFilterTest. Each test sets the stored settings or the ad
 * load outcome, launches the screen and makes filter changes that alternate between two filters.
 * It then advances the main looper's emulated clock and reads the ad-break container and private
 * counters. Delays are measured from the clock reading taken just before the last filter click.
 */
package app.talritra.armorking.animalvision;

import static app.talritra.armorking.animalvision.ImageFilterTest.field;
import static app.talritra.armorking.animalvision.ImageFilterTest.finish;
import static app.talritra.armorking.animalvision.ImageFilterTest.label;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void adsLoad() {
        // Ad loads succeed unless a test switches them off, so a failing-load test cannot carry
        // over into the next one.
        IronSource.setLoadsFail(false);
    }

    private static void settings(boolean showAdvertisement, int noOfTimesAppUsed) {
        // commit writes synchronously, so a launch made right after sees both values.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("showAdvertisement", showAdvertisement).putInt("noOfTimesAppUsed", noOfTimesAppUsed).commit();
    }

    /** Changes the filter that many times; returns the (emulated) time of the last change. */
    private static long changeFilters(ImageFilter activity, int times) throws InterruptedException {
        TextView invert = label(activity, "Invert"), gray = label(activity, "Gray");
        long lastChange = 0;
        for (int i = 0; i < times; i++) {
            // Taken before the click, so callers measure delays from the start of the last change.
            lastChange = SystemClock.uptimeMillis();
            (field(activity, "previousSelectedFilter") == invert ? gray : invert).performClick();
            // Each change must end before the next click; otherwise a click lands while a filter
            // is still applying.
            finish(activity);
        }
        return lastChange;
    }

    /** Lets the main thread run until that time; waiting on the screen moves the clock a little. */
    private static void passUntil(long time) {
        // Only the remaining gap is idled, because time already spent in finish is subtracted from
        // the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - SystemClock.uptimeMillis()));
    }

    private static int adBreak(ImageFilter activity) {
        return activity.findViewById(R.id.adBreakContainer).getVisibility();
    }

    @Test
    public void fromTheThirdStartAnAdFollowsEveryFifteenChangesThenTheGapWidens() throws Exception {
        // The first launch reads 40 in filterAdCounter, while the third reads 15, so the counter
        // depends on the launches made before.
        assertEquals(40, field(ImageFilterTest.start(), "filterAdCounter"));
        ImageFilterTest.start();
        ActivityController<ImageFilter> third = ImageFilterTest.launch();
        ImageFilter activity = third.get();
        assertEquals(15, field(activity, "filterAdCounter"));
        changeFilters(activity, 14);
        assertEquals(View.GONE, adBreak(activity));
        // The fifteenth change reaches the counter of 15 and opens the break.
        long adTurn = changeFilters(activity, 1);
        assertEquals(View.VISIBLE, adBreak(activity));
        // The break lasts about one and a half seconds: still shown 1400 ms after the change and
        // gone by 1600 ms.
        passUntil(adTurn + 1400);
        assertEquals(View.VISIBLE, adBreak(activity));
        passUntil(adTurn + 1600);
        assertEquals(View.GONE, adBreak(activity));
        // Closing the break resets the change count and widens the gap from 15 to 35 changes.
        assertEquals(0, field(activity, "filterChangeCount"));
        assertEquals(35, field(activity, "filterAdCounter"));
        third.pause().stop().destroy();
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.imageFilterBannerAd)).getChildCount());
    }

    @Test
    public void aFailedLoadIsRetriedOnceThirtySecondsLaterAndNotAfterThreeFailures() throws Exception {
        IronSource.setLoadsFail(true);
        settings(true, 2);
        ImageFilter activity = ImageFilterTest.start();
        // Starting the screen already makes one load attempt, which fails here.
        assertEquals(1, field(activity, "fullScreenAdLoadFailCount"));
        long turn = changeFilters(activity, 15);
        // With nothing loaded, the ad turn opens no break.
        assertEquals(View.GONE, adBreak(activity));
        // One retry comes about 30 s after the ad turn: none at 29.9 s, one at 30.1 s, and no more
        // by 90 s.
        passUntil(turn + 29900);
        assertEquals(1, field(activity, "fullScreenAdLoadFailCount"));
        passUntil(turn + 30100);
        assertEquals(2, field(activity, "fullScreenAdLoadFailCount"));
        passUntil(turn + 90000);
        assertEquals(2, field(activity, "fullScreenAdLoadFailCount"));
        passUntil(changeFilters(activity, 15) + 30100);
        assertEquals(3, field(activity, "fullScreenAdLoadFailCount"));
        // After three failures, a further ad turn makes no attempt.
        passUntil(changeFilters(activity, 15) + 30100);
        assertEquals(3, field(activity, "fullScreenAdLoadFailCount"));
    }

    @Test
    public void withAdsOffNoBannerOrInterstitialIsSetUp() throws Exception {
        // The same launch count gives ads in the other test, so only the switch differs.
        settings(false, 2);
        ActivityController<ImageFilter> controller = ImageFilterTest.launch();
        ImageFilter activity = controller.get();
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.imageFilterBannerAd)).getChildCount());
        changeFilters(activity, 15);
        assertEquals(View.GONE, adBreak(activity));
        controller.pause().stop().destroy();
    }
}
