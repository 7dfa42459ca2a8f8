/*
 * Starts ImageFilter as a device would and dumps its drawn screen to a PNG; nothing is asserted,
 * so it fails only if start-up or writing throws.
 */
package app.talritra.armorking.animalvision;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start: launches ImageFilter in Robolectric as Android would (the launcher intent, create,
 * start, resume, visible) and saves a picture of its screen as target/ImageFilter.png. The normal
 * test run leaves it out; run it with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Built from the manifest's launcher entry, so ImageFilter sees a home-screen start's
        // action and category.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ImageFilter activity = Robolectric.buildActivity(ImageFilter.class, launch).create().start().resume().visible().get();
        View screen = activity.getWindow().getDecorView();
        SubsamplingScaleImageView picture = activity.findViewById(R.id.mainFilterImage);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The picture view decodes its image only after it was first drawn.
        for (int i = 0; i < 50 && !picture.isImageLoaded(); i++) {
            // Up to 50 rounds of about 100 ms: the draw prompts the view, idling runs its posted
            // main-thread work and the sleep gives decoding time; after that the shot is taken,
            // loaded or not.
            screen.draw(new Canvas(shot));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Drawn again so the shot holds the decoded picture, not the last frame from before the
        // load.
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/ImageFilter.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
