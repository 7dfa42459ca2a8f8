/*
 * Checks the OpenCV-based ImageProcessing operations directly on a small generated bitmap, without
 * the screen. Every test builds ImageProcessing from the same 36 by 36 picture and compares the
 * returned bitmap's ARGB pixels with the source pixels, whole or tile by tile.
 */
package app.talritra.armorking.animalvision;

import static app.talritra.armorking.animalvision.ImageFilterTest.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {
    /**
     * 36 divides by both 2 and 3, so the 2x2 and 3x3 copies give whole tiles of 18 and 12 pixels.
     */
    private static final int SIZE = 36;
    /**
     * Instance fields, so JUnit builds a fresh picture for every test.
     */
    private final Bitmap picture = picture();
    private final int[] source = pixels(picture);

    /** A colour ramp with a dark square in it, so every tile and half differs from the others. */
    private static Bitmap picture() {
        int[] colours = new int[SIZE * SIZE];
        for (int i = 0; i < colours.length; i++) {
            int x = i % SIZE, y = i / SIZE;
            // The dark square covers x 9 to 19 and y 11 to 23.
            boolean square = x > 8 && x < 20 && y > 10 && y < 24;
            colours[i] = square ? Color.rgb(20, 30, 40) : Color.rgb(60 + 5 * x, 240 - 4 * y, 100 + 3 * (x + y) % 120);
        }
        return Bitmap.createBitmap(colours, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    @Before
    public void loadOpenCv() {
        // Loaded before each test, since ImageProcessing calls into OpenCV's native code.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private static int[] tile(int[] pixels, int across, int tx, int ty) {
        int side = SIZE / across;
        int[] tile = new int[side * side];
        for (int y = 0; y < side; y++) {
            // Row y of tile (tx, ty) starts at (ty * side + y) * SIZE + tx * side; for 3 across,
            // tile (1, 2) row 0 starts at 24 * 36 + 12 = 876.
            System.arraycopy(pixels, (ty * side + y) * SIZE + tx * side, tile, y * side, side);
        }
        return tile;
    }

    @Test
    public void thePictureGoesToOpenCvAndBackUnchanged() {
        Bitmap back = new ImageProcessing(picture).original();
        assertEquals(Bitmap.Config.ARGB_8888, back.getConfig());
        assertArrayEquals(source, pixels(back));
    }

    @Test
    public void aHalfFilterChangesItsHalfAlone() {
        int[] result = pixels(new ImageProcessing(picture).tintBH());
        // Half the pixels is the top 18 rows; the first half must stay as it was and every pixel
        // of the bottom half must change.
        int half = SIZE * SIZE / 2;
        assertArrayEquals(Arrays.copyOf(source, half), Arrays.copyOf(result, half));
        for (int i = half; i < result.length; i++) {
            assertNotEquals(source[i], result[i]);
        }
    }

    @Test
    public void copiesAreWholeEqualTilesOfThePicture() {
        for (int across : new int[] {2, 3}) {
            ImageProcessing processing = new ImageProcessing(picture);
            // Both sizes take 1 as the argument.
            Bitmap copies = across == 2 ? processing.copy2x2(1) : processing.copy3x3(1);
            assertEquals(SIZE, copies.getWidth());
            assertEquals(SIZE, copies.getHeight());
            int[] result = pixels(copies), first = tile(result, across, 0, 0);
            for (int t = 1; t < across * across; t++) {
                assertArrayEquals(first, tile(result, across, t % across, t / across));
            }
            // Each tile is the whole picture shrunk: the dark square at (15, 16) stands in it.
            assertEquals(Color.rgb(20, 30, 40), first[16 / across * (SIZE / across) + 15 / across]);
            // The top-left corner lies outside the square, so the square is not simply filling the
            // tile.
            assertNotEquals(Color.rgb(20, 30, 40), first[0]);
        }
    }

    @Test
    public void aColourMapAndAnEdgeFilterChangeThePicture() {
        ImageProcessing processing = new ImageProcessing(picture);
        assertFalse(Arrays.equals(source, pixels(processing.jet())));
        int[] edges = pixels(processing.canny());
        // The corner and pixel (14, 16), inside the flat dark square, have no edge and stay black,
        // while the square's border gives white.
        assertEquals(Color.BLACK, edges[0]);
        assertEquals(Color.BLACK, edges[16 * SIZE + 14]);
        assertTrue(Arrays.stream(edges).anyMatch(p -> p == Color.WHITE));
    }
}
