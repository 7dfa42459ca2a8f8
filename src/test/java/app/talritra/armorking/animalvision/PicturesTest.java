/*
 * Checks how ImageFilter gets its picture and hands results on: picking from the gallery, taking a
 * photo, saving the filtered image into MediaStore and sharing it. Each test starts the activity
 * through ImageFilterTest.start and clicks its views. It answers the activities it starts through
 * Robolectric's shadows, then reads the outcome from toasts, intents, the content resolver and
 * reflected fields. The picture fed in always comes from photo, tagged to be turned, so a correct
 * load shows 40x60.
 */
package app.talritra.armorking.animalvision;

import static app.talritra.armorking.animalvision.ImageFilterTest.field;
import static app.talritra.armorking.animalvision.ImageFilterTest.finish;
import static app.talritra.armorking.animalvision.ImageFilterTest.label;
import static app.talritra.armorking.animalvision.ImageFilterTest.pixels;
import static app.talritra.armorking.animalvision.ImageFilterTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * Must equal the authority the app's FileProvider is declared under; the tests check the Uris
     * the activity hands out against it.
     */
    private static final String AUTHORITY = "app.talritra.armorking.animalvision.fileprovider";

    /** FileProvider keeps the folders of the first app it served; each test has folders of its own. */
    @Before
    public void forgetTheFoldersOfEarlierTests() throws Exception {
        // sCache is private and static, so it is reached by reflection; if it is absent,
        // getDeclaredField throws and every test fails here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Writes a 60x40 JPEG whose EXIF says to turn it 90 degrees, so it stands 40x60 upright. */
    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        int[] colours = new int[60 * 40];
        for (int i = 0; i < colours.length; i++) {
            // Pixel i lies in column i % 60, so columns 0 to 19 are blue and 20 to 59 yellow;
            // index 65 is column 5, blue.
            colours[i] = i % 60 < 20 ? Color.BLUE : Color.YELLOW;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(colours, 60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // EXIF orientation 6 means turn 90 degrees clockwise, mapping the stored 60x40 to the
        // 40x60 that assertUpright expects.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file;
    }

    private static void pick(ImageFilter activity) throws Exception {
        // getUriForFile throws IllegalArgumentException unless the app's FileProvider paths cover
        // cache/images, so this also checks that mapping.
        Uri picked = FileProvider.getUriForFile(activity, AUTHORITY, photo(new File(activity.getCacheDir(), "images/picked.jpg")));
        activity.findViewById(R.id.galleryImage).performClick();
        // Null if the click started nothing for a result, which then fails as a
        // NullPointerException on the next line.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Robolectric hands this result to the activity at once, as if the gallery had returned
        // the picked Uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void assertUpright(ImageFilter activity) {
        Bitmap picture = (Bitmap) field(activity, "mainImage");
        // Width 40 and height 60 hold only if the activity applied the EXIF turn while loading; an
        // unturned load gives 60x40.
        assertEquals(40, picture.getWidth());
        assertEquals(60, picture.getHeight());
    }

    @Test
    public void aPickedPictureIsShownUprightAndIsWhatFiltersWorkOn() throws Exception {
        ImageFilter activity = ImageFilterTest.start();
        TextView invert = label(activity, "Invert");
        invert.performClick();
        finish(activity);
        pick(activity);
        assertUpright(activity);
        // After the pick the selected-filter label is white and Invert black, so picking dropped
        // the filter chosen before it.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.selectedFilter)).getCurrentTextColor());
        assertEquals(Color.BLACK, invert.getCurrentTextColor());
        int[] picked = shown(activity);
        invert.performClick();
        finish(activity);
        assertUpright(activity);
        // Only the first pixel is compared; it must change, showing Invert worked on the picked
        // picture, which stayed 40x60.
        assertNotEquals(picked[0], shown(activity)[0]);
    }

    @Test
    public void aPhotoTakenIsShownUprightAndScannedIntoTheGallery() throws Exception {
        ImageFilter activity = ImageFilterTest.start();
        activity.findViewById(R.id.cameraImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // Exactly one file exists here before any result comes back, so the activity creates the
        // photo's target file before starting the camera.
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}_\\d+\\.jpg"));
        photo(files[0]);
        // The data intent is null, so the activity can only find the photo through the file it
        // created.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertUpright(activity);
        // get(0) throws IndexOutOfBoundsException if nothing was broadcast; the first broadcast
        // must ask the media scanner to index the new file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    @Test
    public void withNoCameraAppAToastSaysSo() {
        ImageFilter activity = ImageFilterTest.start();
        // With this on, startActivity throws ActivityNotFoundException for an intent nothing
        // resolves; the toast shows the activity caught it.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.cameraImage).performClick();
        assertEquals("No app found to handle this request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheFilterResultIntoTheGalleryAndOffersToOpenIt() throws Exception {
        ImageFilter activity = ImageFilterTest.start();
        activity.findViewById(R.id.saveImage).performClick();
        assertEquals("Please Apply Some Filter", ShadowToast.getTextOfLatestToast());
        label(activity, "Invert").performClick();
        finish(activity);
        ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1); // the first insert's id
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // When the activity opens that Uri for writing, its bytes land in png instead of a real
        // file.
        resolver.registerOutputStream(saved, png);
        activity.findViewById(R.id.saveImage).performClick();
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/Animal Vision", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Animal_Vision_\\d{8}_\\d{6}\\.png"));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(shown(activity), pixels(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())));
        // Runs posted main-thread work so the Snackbar is in the view tree before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Image Saved to Gallery", message.getText().toString());
        TextView open = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OPEN", open.getText().toString());
        open.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved, view.getData());
        assertEquals("image/*", view.getType());
        // A new picture clears the filter again, so the next save is refused until Invert is
        // applied once more.
        pick(activity);
        activity.findViewById(R.id.saveImage).performClick();
        assertEquals("Please Apply Some Filter", ShadowToast.getTextOfLatestToast());
        label(activity, "Invert").performClick();
        finish(activity);
        // The second insert gets id 2; this stream fails on every byte, as OutputStream's array
        // writes go through write(int), so the save must report failure.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        activity.findViewById(R.id.saveImage).performClick();
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersThePictureOnScreenAsAPng() throws Exception {
        ImageFilter activity = ImageFilterTest.start();
        activity.findViewById(R.id.shareFilterImage).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageTransparentBackgroung).getVisibility());
        assertEquals(activity.getString(R.string.prepareShare), ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        finish(activity);
        assertEquals(false, field(activity, "anyImageFilterMenuClicked"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageTransparentBackgroung).getVisibility());
        File written = new File(activity.getCacheDir(), "images/image.png");
        // The shared file is a lossless PNG in cache/images, so its pixels must equal those shown.
        assertArrayEquals(shown(activity), pixels(BitmapFactory.decodeFile(written.getPath())));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, stream.getAuthority());
        assertEquals(stream, send.getData());
        // The Uri is both EXTRA_STREAM and data with the read grant, so the receiving app may open
        // it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
