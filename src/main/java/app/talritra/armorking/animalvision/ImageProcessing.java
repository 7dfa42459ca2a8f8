/*
 * Turns one Android picture into many filtered or rearranged versions with OpenCV. The constructor
 * copies the bitmap's pixels once into a three-channel 8-bit BGR Mat, and each public method hands
 * a Mat-to-Mat function to apply. apply runs that function on the stored Mat and converts the
 * result back into a new opaque ARGB_8888 Bitmap. The private static effects are built from shared
 * helpers for grey conversion, lookup tables, channel mixing, convolution, Canny edges and
 * contours. The layout helpers (half, frame, grid, strips, join, reflect, diagonal, corner)
 * combine effects or move regions around. Because the effects leave their input unchanged, the
 * stored picture can serve any number of calls in any order.
 */
package app.talritra.armorking.animalvision;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

/**
 * The filter engine behind ImageFilter. It keeps the picture it was built from as a BGR Mat, and
 * each public method returns that picture filtered as a new Bitmap of the same size. The OpenCV
 * native library must be loaded first (ImageFilter does it in onCreate).
 */
public class ImageProcessing {
    /**
     * The picture as 8-bit, three-channel BGR, with the bitmap's height as rows and its width as
     * columns. Effects read it and build new Mats, so it stays as the constructor left it.
     */
    private final Mat source;

    public ImageProcessing(Bitmap bitmap) {
        // The pixel copy happens once here; every later filter starts from this Mat instead of
        // reading the bitmap again.
        source = toMat(bitmap);
    }

    // Bitmap and Mat: the served OpenCV jar has no org.opencv.android.Utils, so the pixels are
    // copied by hand. Alpha is dropped; results are opaque ARGB_8888.

    static Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels fills the array row by row with one packed ARGB int per pixel and a stride
        // equal to width, so index i is column i % width of row i / width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Casting to byte keeps the low 8 bits. For 0xFF336699 the three stores write blue
            // 0x99, green 0x66 and red 0x33, and the alpha byte above bit 24 is never read.
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC3);
        // put from (0, 0) fills the new Mat in row-major order, the same order as the pixel array,
        // and three bytes per pixel match CV_8UC3.
        mat.put(0, 0, bgr);
        return mat;
    }

    static Bitmap toBitmap(Mat mat) {
        // toBgr lets single-channel results through as grey BGR. The clone is a fresh continuous
        // Mat, so the bytes read by get lie back to back with three per pixel, as the loop below
        // expects.
        Mat bgr = toBgr(mat).clone();
        byte[] data = new byte[(int) bgr.total() * 3];
        bgr.get(0, 0, data);
        int[] pixels = new int[(int) bgr.total()];
        for (int i = 0; i < pixels.length; i++) {
            // Java bytes are signed, so each one is masked with 0xff before shifting; otherwise a
            // value such as 0x99 would sign-extend and overwrite the higher bytes. Alpha is set to
            // 0xff for every pixel.
            pixels[i] = 0xff000000 | (data[3 * i + 2] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | data[3 * i] & 0xff;
        }
        // The bitmap takes its width from the Mat's columns and its height from its rows, so the
        // output has whatever size the effect returned. The layout effects here scale back to the
        // source size to keep it.
        return Bitmap.createBitmap(pixels, bgr.cols(), bgr.rows(), Bitmap.Config.ARGB_8888);
    }

    private Bitmap apply(UnaryOperator<Mat> effect) {
        // The effect receives source itself, not a copy, so it has to build a new Mat and leave
        // source unwritten, because every later call reuses it.
        return toBitmap(effect.apply(source));
    }

    // Shared helpers. None of them changes its input.

    private static Mat luma(Mat m) {
        Mat d = new Mat();
        // COLOR_BGR2GRAY weights the three channels into one 8-bit brightness channel. Several
        // effects work on this and turn the result back into BGR with toBgr.
        Imgproc.cvtColor(m, d, Imgproc.COLOR_BGR2GRAY);
        return d;
    }

    private static Mat toBgr(Mat m) {
        // A three-channel Mat comes back as the same object, not a copy. A caller that will draw
        // into the result therefore clones it first, as blend and frame do.
        if (m.channels() == 3) {
            return m;
        }
        Mat d = new Mat();
        Imgproc.cvtColor(m, d, Imgproc.COLOR_GRAY2BGR);
        return d;
    }

    private static Mat convert(Mat m, int code) {
        Mat d = new Mat();
        // No conversion back is made. For the colour-space effects (rin, sam and the others) the
        // new space's three channels are shown as if they were blue, green and red, which gives
        // false colours.
        Imgproc.cvtColor(m, d, code);
        return d;
    }

    private static Mat map(Mat m, int colormap) {
        Mat d = new Mat();
        // The colour map reads only the grey level, so two pixels of equal brightness get the same
        // colour whatever their hue.
        Imgproc.applyColorMap(luma(m), d, colormap);
        return d;
    }

    private static Mat lut(Mat m, IntUnaryOperator f) {
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Each result of f is clamped to 0..255 before the narrowing cast. A function
            // returning 300 stores 255, and one returning -5 stores 0, instead of wrapping.
            table[i] = (byte) Math.max(0, Math.min(255, f.applyAsInt(i)));
        }
        Mat t = new Mat(1, 256, CvType.CV_8U), d = new Mat();
        t.put(0, 0, table);
        // Core.LUT applies the single 256-entry table to every channel of m, so each channel of a
        // BGR picture is mapped the same way.
        Core.LUT(m, t, d);
        return d;
    }

    private static Mat scale(Mat m, double alpha, double beta) {
        Mat d = new Mat();
        // Depth -1 keeps 8 bits, and convertTo computes alpha * v + beta per channel with
        // saturation. For bon (1.6, -60), a value of 100 stays 100, while 200 becomes 260 and is
        // stored as 255.
        m.convertTo(d, -1, alpha, beta);
        return d;
    }

    /** Mixes the channels: each row of k (blue, green, red) gives one output channel. */
    private static Mat transform(Mat m, double... k) {
        // put fills the 3x3 kernel row by row from k, so k must hold exactly nine values.
        // Core.transform sets output channel r to the dot product of row r with the input (blue,
        // green, red), saturating into 0..255 for 8-bit input.
        Mat kernel = new Mat(3, 3, CvType.CV_64F), d = new Mat();
        kernel.put(0, 0, k);
        Core.transform(m, d, kernel);
        return d;
    }

    private static Mat kernel(Mat m, int depth, double delta, double... k) {
        // The kernel is taken as square, so k's length must be a perfect square: nine values give
        // a 3x3 kernel.
        int n = (int) Math.sqrt(k.length);
        Mat kernel = new Mat(n, n, CvType.CV_64F), d = new Mat();
        kernel.put(0, 0, k);
        // Anchor (-1, -1) centres the kernel. delta is added to every result before saturation,
        // and depth -1 keeps the input's depth.
        Imgproc.filter2D(m, d, depth, kernel, new Point(-1, -1), delta);
        return d;
    }

    private static Mat edges(Mat m) {
        Mat d = new Mat();
        // Gradients above 150 start edges, and those between 50 and 150 only extend them. The
        // output is a single-channel 0/255 mask of m's size, which several effects use both as a
        // picture and as a copy mask.
        Imgproc.Canny(luma(m), d, 50, 150);
        return d;
    }

    private static Mat resized(Mat m, int width, int height) {
        Mat d = new Mat();
        // Math.max(1, ...) keeps a dimension from reaching zero when a small picture is divided by
        // 12 or by a tile count. INTER_AREA averages the pixels when shrinking.
        Imgproc.resize(m, d, new Size(Math.max(1, width), Math.max(1, height)), 0, 0, Imgproc.INTER_AREA);
        return d;
    }

    private static Mat flip(Mat m, int code) {
        Mat d = new Mat();
        // OpenCV flip codes: 1 mirrors left to right, 0 mirrors top to bottom, and -1 does both,
        // which is a half turn.
        Core.flip(m, d, code);
        return d;
    }

    private static Mat blend(Mat m, List<UnaryOperator<Mat>> effects) {
        // The first result is cloned because addWeighted below writes into d in place, and the
        // effect may have handed back a Mat that is not a private copy. The first result is not
        // passed through toBgr, so it must already be BGR. effects must not be empty.
        Mat d = effects.get(0).apply(m).clone();
        for (int i = 1; i < effects.size(); i++) {
            // The weights keep d the plain mean of the results so far. With three effects A, B and
            // C, step 1 gives (A + B) / 2, and step 2 gives 2/3 of that plus C / 3, which is (A +
            // B + C) / 3.
            Core.addWeighted(d, i / (i + 1.0), toBgr(effects.get(i).apply(m)), 1 / (i + 1.0), 0, d);
        }
        return d;
    }

    private static List<MatOfPoint> contours(Mat m) {
        List<MatOfPoint> contours = new ArrayList<>();
        // Contours are traced on the Canny edge mask, not on the picture. RETR_LIST returns every
        // contour without nesting, CHAIN_APPROX_SIMPLE keeps only the end points of straight runs,
        // and the hierarchy Mat is discarded.
        Imgproc.findContours(edges(m), contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        return contours;
    }

    private static Scalar colourOf(int i) {
        // The colour depends only on i, with each channel wrapped into 0..255 by % 256, so contour
        // i gets the same colour on every call.
        return new Scalar((i * 67 + 40) % 256, (i * 131 + 200) % 256, (i * 29 + 120) % 256);
    }

    /** The parts (in rows of across) put together, scaled back to m's size. */
    private static Mat join(Mat m, int across, Mat... parts) {
        List<Mat> rows = new ArrayList<>();
        // Each pass takes the next across parts as one row, so parts.length must be a multiple of
        // across. Parts in a row need equal heights, rows need equal widths, and all parts need
        // the same type.
        for (int i = 0; i < parts.length; i += across) {
            Mat row = new Mat();
            Core.hconcat(Arrays.asList(parts).subList(i, i + across), row);
            rows.add(row);
        }
        Mat d = new Mat();
        Core.vconcat(rows, d);
        // Scaling back to m's size makes the layout fit the source. Four 400x300 quarters joined 2
        // across make 800x600 again. join(m, 2, m, flip(m, 1)) on an 800x600 picture makes
        // 1600x600 and is squeezed to half width.
        return resized(d, m.cols(), m.rows());
    }

    /** Quarter q of m (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right). */
    private static Rect quarter(Mat m, int q) {
        // With odd sizes, the right and bottom quarters are measured from the far edge. For 5
        // columns, w is 2, the left quarters start at 0 and the right ones at 3, so column 2
        // belongs to none of them.
        int w = m.cols() / 2, h = m.rows() / 2;
        return new Rect(q % 2 == 0 ? 0 : m.cols() - w, q < 2 ? 0 : m.rows() - h, w, h);
    }

    /** Half side (L, R, T or B) of m; with an odd size the middle line belongs to neither. */
    private static Rect halfOf(Mat m, char side) {
        int w = m.cols() / 2, h = m.rows() / 2;
        switch (side) {
            // Any side other than L, R or T falls to the default and gives the bottom half.
            case 'L': return new Rect(0, 0, w, m.rows());
            case 'R': return new Rect(m.cols() - w, 0, w, m.rows());
            case 'T': return new Rect(0, 0, m.cols(), h);
            default: return new Rect(0, m.rows() - h, m.cols(), h);
        }
    }

    /** effect applied to one half of m; the other half stays as it was. */
    private static Mat half(Mat m, UnaryOperator<Mat> effect, char side) {
        Rect r = halfOf(m, side);
        // The effect runs on the whole picture, not on the half. Filters that look at neighbours
        // (edges, contours, blurs) therefore see the same context as the full effect.
        Mat d = m.clone();
        toBgr(effect.apply(m)).submat(r).copyTo(d.submat(r));
        return d;
    }

    /** The picture kept in the middle, with effect filling a border around it. */
    private static Mat frame(Mat m, UnaryOperator<Mat> effect) {
        // The border is an eighth of the shorter side, at least 1. For 800x600 it is 75, which
        // leaves an inner 650x450 rectangle.
        int border = Math.max(1, Math.min(m.cols(), m.rows()) / 8);
        Rect inner = new Rect(border, border, m.cols() - 2 * border, m.rows() - 2 * border);
        // Cloned because toBgr returns the effect's Mat itself when it is already BGR, and the
        // copy below writes into it.
        Mat d = toBgr(effect.apply(m)).clone();
        m.submat(inner).copyTo(d.submat(inner));
        return d;
    }

    /** n x n tiles of the picture, tile i filtered by effects i (in turn). */
    private static Mat grid(Mat m, int n, List<UnaryOperator<Mat>> effects) {
        // Every tile starts from one reduced picture. For 1000x750 and n = 3, each tile is
        // 333x250, the joined grid is 999x750, and join stretches it back to 1000x750.
        Mat tile = resized(m, m.cols() / n, m.rows() / n);
        Mat[] tiles = new Mat[n * n];
        for (int i = 0; i < tiles.length; i++) {
            // Effects are taken in turn with i % effects.size(), so a list shorter than n * n
            // starts again from its first entry. toBgr lets grey results join the BGR tiles.
            tiles[i] = toBgr(effects.get(i % effects.size()).apply(tile));
        }
        return join(m, n, tiles);
    }

    /** Vertical strips of the picture side by side, strip i filtered by effects i. */
    private static Mat strips(Mat m, List<UnaryOperator<Mat>> effects) {
        Mat d = m.clone();
        int n = effects.size();
        for (int i = 0; i < n; i++) {
            // Strip bounds are i * cols / n in integer arithmetic, so strips meet without gaps and
            // cover the whole width. For 1000 columns and three effects, the bounds are 0, 333,
            // 666 and 1000, giving widths 333, 333 and 334.
            Rect r = new Rect(i * m.cols() / n, 0, (i + 1) * m.cols() / n - i * m.cols() / n, m.rows());
            toBgr(effects.get(i).apply(m)).submat(r).copyTo(d.submat(r));
        }
        return d;
    }

    /** n x n copies of the whole picture in its own size. */
    private static Mat tile(Mat m, int n) {
        Mat d = new Mat();
        // Core.repeat builds a picture n times as wide and n times as high. Shrinking it back to
        // m's size leaves n x n smaller copies.
        Core.repeat(m, n, n, d);
        return resized(d, m.cols(), m.rows());
    }

    /** One half reflected onto the other: from is the side kept (L, R, T or B). */
    private static Mat reflect(Mat m, char from) {
        // The two strings pair each side with its opposite, so L goes to R, T goes to B, and back.
        // A char not in LRTB gives index -1, and charAt throws.
        char to = "RLBT".charAt("LRTB".indexOf(from));
        Mat d = m.clone();
        // Both halves have the same size (cols / 2 or rows / 2), so the flipped half fits exactly.
        // Left and right halves flip with code 1, top and bottom halves with code 0.
        flip(m.submat(halfOf(m, from)), from == 'L' || from == 'R' ? 1 : 0).copyTo(d.submat(halfOf(m, to)));
        return d;
    }

    /**
     * Mirrors across the left (top-left to bottom-right) or the right diagonal of the picture
     * squared: the triangle above the diagonal is kept, the one below becomes its reflection.
     */
    private static Mat diagonal(Mat m, boolean left) {
        int s = Math.min(m.cols(), m.rows());
        // The picture is first squeezed to a square of its shorter side, so its transpose has the
        // same shape. The transpose is the picture reflected across the top-left to bottom-right
        // diagonal.
        Mat square = resized(m, s, s), reflection = square.t();
        if (!left) {
            // Turning the transpose half round gives the reflection across the other diagonal,
            // from top right to bottom left.
            Core.flip(reflection, reflection, -1);
        }
        Mat mask = Mat.zeros(s, s, CvType.CV_8U);
        Point corner = left ? new Point(0, s) : new Point(s, 0);
        // The triangle is filled with 255. For the left diagonal its corners are (0, s), (s, s)
        // and (0, 0), the part below that diagonal. For the right diagonal they are (s, 0), (s, s)
        // and (0, s), the part below the other diagonal.
        Imgproc.fillPoly(mask, List.of(new MatOfPoint(corner, new Point(s, s), left ? new Point(0, 0) : new Point(0, s))), new Scalar(255));
        reflection.copyTo(square, mask);
        // Only the masked triangle receives the reflection. The square is then stretched back to
        // m's size, so a non-square picture is squeezed and later expanded.
        return resized(square, m.cols(), m.rows());
    }

    /**
     * The picture built from corner q (as in quarter) reflected into the four quarters; with
     * octant, that corner is first mirrored across its own diagonal.
     */
    private static Mat corner(Mat m, int q, boolean octant) {
        Mat part = m.submat(quarter(m, q));
        // The chosen quarter is flipped so its outer corner lands at the top left: top-right flips
        // left to right, bottom-left flips top to bottom, and bottom-right flips both ways.
        // Quarter 0 needs no flip and is cloned out of m.
        Mat topLeft = q == 0 ? part.clone() : flip(part, q == 1 ? 1 : q == 2 ? 0 : -1);
        if (octant) {
            // With octant, the top-left piece is mirrored across its own diagonal before the
            // four-way mirroring, so the result is built from eight mirrored pieces instead of
            // four.
            topLeft = diagonal(topLeft, true);
        }
        // The four pieces are the corner and its three mirror images, placed so the picture is
        // symmetric about both centre lines. join scales the 2w x 2h result back to m's size.
        return join(m, 2, topLeft, flip(topLeft, 1), flip(topLeft, 0), flip(topLeft, -1));
    }

    /** The bottom half turned half round into the top half. */
    private static Mat bottomZ(Mat m) {
        Mat d = m.clone();
        // The bottom half, turned 180 degrees, overwrites the top half. With an odd row count, the
        // middle row keeps its pixels.
        flip(m.submat(halfOf(m, 'B')), -1).copyTo(d.submat(halfOf(m, 'T')));
        return d;
    }

    private static Mat transposed(Mat m) {
        // m.t() swaps rows and columns, and resizing back to m's own size stretches the result
        // when m is not square. An 800x600 picture is transposed to 600x800 and then scaled back
        // to 800x600.
        return resized(m.t(), m.cols(), m.rows());
    }

    // Effects: each takes a BGR picture and returns a new one.

    private static Mat original(Mat m) {
        // Cloned so the result is a separate Mat from source.
        return m.clone();
    }

    private static Mat invert(Mat m) {
        Mat d = new Mat();
        Core.bitwise_not(m, d);
        return d;
    }

    private static Mat gray(Mat m) {
        return toBgr(luma(m));
    }

    private static Mat canny(Mat m) {
        return toBgr(edges(m));
    }

    /** The edges in the picture's own colours. */
    private static Mat cannyC(Mat m) {
        // A black picture of m's size and type. copyTo with the edge mask copies only the pixels
        // where Canny marked an edge.
        Mat d = Mat.zeros(m.size(), m.type());
        m.copyTo(d, edges(m));
        return d;
    }

    /** The edges coloured by a rainbow running across the picture. */
    private static Mat cannyRainbow(Mat m) {
        byte[] ramp = new byte[m.cols() * m.rows()];
        for (int i = 0; i < ramp.length; i++) {
            // The ramp depends only on the column: x * 255 / (cols - 1) runs from 0 at the left
            // edge to 255 at the right, giving 0, 63, 127, 191 and 255 for five columns.
            // Math.max(1, ...) avoids a division by zero for a one-column picture.
            ramp[i] = (byte) (i % m.cols() * 255 / Math.max(1, m.cols() - 1));
        }
        Mat gradient = new Mat(m.rows(), m.cols(), CvType.CV_8U), rainbow = new Mat();
        gradient.put(0, 0, ramp);
        Imgproc.applyColorMap(gradient, rainbow, Imgproc.COLORMAP_RAINBOW);
        Mat d = Mat.zeros(m.size(), m.type());
        rainbow.copyTo(d, edges(m));
        return d;
    }

    private static Mat gradient(Mat m, boolean scharr) {
        Mat g = luma(m), x = new Mat(), y = new Mat(), d = new Mat();
        if (scharr) {
            // Derivatives go into 16-bit signed Mats because they can be negative or exceed 255,
            // which 8-bit output would clip.
            Imgproc.Scharr(g, x, CvType.CV_16S, 1, 0);
            Imgproc.Scharr(g, y, CvType.CV_16S, 0, 1);
        } else {
            Imgproc.Sobel(g, x, CvType.CV_16S, 1, 0);
            Imgproc.Sobel(g, y, CvType.CV_16S, 0, 1);
        }
        // convertScaleAbs takes absolute values and saturates them into 8 bits, so dark-to-light
        // and light-to-dark edges look alike. The two directions are then averaged with equal
        // weight.
        Core.convertScaleAbs(x, x);
        Core.convertScaleAbs(y, y);
        Core.addWeighted(x, 0.5, y, 0.5, 0, d);
        return toBgr(d);
    }

    private static Mat sobel(Mat m) {
        return gradient(m, false);
    }

    private static Mat scharr(Mat m) {
        return gradient(m, true);
    }

    private static Mat laplace(Mat m) {
        Mat d = new Mat();
        Imgproc.Laplacian(luma(m), d, CvType.CV_16S, 3);
        // The Laplacian's absolute value is doubled before saturation, which brightens the thin
        // response: a response of -40 shows as 80.
        Core.convertScaleAbs(d, d, 2, 0);
        return toBgr(d);
    }

    private static Mat threshold(Mat m) {
        Mat d = new Mat();
        // Fixed threshold: grey values above 127 become 255, the rest become 0.
        Imgproc.threshold(luma(m), d, 127, 255, Imgproc.THRESH_BINARY);
        return toBgr(d);
    }

    private static Mat threshold2(Mat m) {
        Mat d = new Mat();
        // Each pixel is compared with the mean of its 11x11 neighbourhood minus 2, so the cut
        // follows local brightness instead of one global level.
        Imgproc.adaptiveThreshold(luma(m), d, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 2);
        return toBgr(d);
    }

    private static Mat erosion(Mat m) {
        Mat d = new Mat();
        // Erosion takes the minimum over a 9x9 square per channel, so dark areas spread by 4
        // pixels in each direction.
        Imgproc.erode(m, d, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9)));
        return d;
    }

    private static Mat morph(Mat m) {
        Mat d = new Mat();
        // The morphological gradient is dilation minus erosion over a 7x7 ellipse, so it is bright
        // only where values change within that neighbourhood.
        Imgproc.morphologyEx(m, d, Imgproc.MORPH_GRADIENT, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7, 7)));
        return d;
    }

    private static Mat poster(Mat m) {
        // Integer division snaps each channel to one of four levels: 32, 96, 160 or 224. A value
        // of 100 becomes 1 * 64 + 32 = 96.
        return lut(m, v -> v / 64 * 64 + 32);
    }

    /** A warm orange cast. */
    private static Mat tint(Mat m) {
        Mat d = new Mat();
        // Blends 60% of the picture with 40% of a solid BGR colour (0, 140, 255). A black pixel
        // becomes (0, 56, 102) and a white one becomes (153, 209, 255).
        Core.addWeighted(m, 0.6, new Mat(m.size(), m.type(), new Scalar(0, 140, 255)), 0.4, 0, d);
        return d;
    }

    private static Mat classic(Mat m) {
        // Each group of three weights is one output channel's mix of input blue, green and red.
        // The second and third groups sum above 1, so bright pixels can saturate at 255 in those
        // channels.
        return transform(m, 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393);
    }

    private static Mat yellow(Mat m) {
        // The second and third rows pass green and red through unchanged, and the zero first row
        // empties blue.
        return transform(m, 0, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    private static Mat blue(Mat m) {
        // Only the first row is non-zero, so blue is kept and green and red become 0.
        return transform(m, 1, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Green night-vision. */
    private static Mat night(Mat m) {
        // Only the middle row is non-zero, so output green is 0.15 blue + 0.75 green + 0.4 red,
        // and blue and red are 0. A white pixel gives green 1.3 * 255, saturated to 255.
        return transform(m, 0, 0, 0, 0.15, 0.75, 0.4, 0, 0, 0);
    }

    /** The colour channels rotated: blue to green, green to red, red to blue. */
    private static Mat rene(Mat m) {
        // Row r names the input channel copied into output channel r: the first row (0, 0, 1) puts
        // input red into output blue.
        return transform(m, 0, 0, 1, 1, 0, 0, 0, 1, 0);
    }

    private static Mat bgr(Mat m) {
        // Swaps the first and third channels, so red and blue trade places on screen.
        return convert(m, Imgproc.COLOR_BGR2RGB);
    }

    /** The picture's colours in outlines on black, a colour a contour. */
    private static Mat contour(Mat m) {
        Mat d = Mat.zeros(m.size(), m.type());
        List<MatOfPoint> contours = contours(m);
        for (int i = 0; i < contours.size(); i++) {
            // Contour i is drawn 2 pixels thick in colourOf(i). Drawing on a black Mat of m's type
            // keeps the result BGR.
            Imgproc.drawContours(d, contours, i, colourOf(i), 2);
        }
        return d;
    }

    /** Straight lines found in the edges, in red over the edges on the picture darkened. */
    private static Mat houghline(Mat m) {
        // d starts as the picture at 35% brightness. Every edge pixel is then painted white before
        // the lines are drawn on top.
        Mat e = edges(m), lines = new Mat(), d = scale(m, 0.35, 0);
        d.setTo(new Scalar(255, 255, 255), e);
        // HoughLinesP searches in 1-pixel and 1-degree steps and keeps segments with at least 30
        // votes and at least 20 pixels long. It joins pieces separated by gaps of up to 10 pixels.
        // Each row of lines holds x1, y1, x2, y2.
        Imgproc.HoughLinesP(e, lines, 1, Math.PI / 180, 30, 20, 10);
        for (int i = 0; i < lines.rows(); i++) {
            double[] l = lines.get(i, 0);
            Imgproc.line(d, new Point(l[0], l[1]), new Point(l[2], l[3]), new Scalar(0, 0, 255), 2);
        }
        return d;
    }

    /** Convex hulls of the shapes in green on the picture in grey. */
    private static Mat hull(Mat m) {
        Mat d = gray(m);
        List<MatOfPoint> hulls = new ArrayList<>();
        for (MatOfPoint c : contours(m)) {
            MatOfInt index = new MatOfInt();
            // convexHull with a MatOfInt returns indices into the contour, so they are mapped back
            // to its points to make a polygon polylines can draw.
            Imgproc.convexHull(c, index);
            Point[] points = c.toArray();
            hulls.add(new MatOfPoint(Arrays.stream(index.toArray()).mapToObj(i -> points[i]).toArray(Point[]::new)));
        }
        Imgproc.polylines(d, hulls, true, new Scalar(0, 200, 0), 2);
        return d;
    }

    /** Ellipses fitted to the shapes, in yellow on the picture darkened. */
    private static Mat ellipse(Mat m) {
        Mat d = scale(m, 0.5, 0);
        for (MatOfPoint c : contours(m)) {
            // fitEllipse needs at least five points, so shorter contours are skipped rather than
            // passed to it.
            if (c.rows() >= 5) {
                Imgproc.ellipse(d, Imgproc.fitEllipse(new MatOfPoint2f(c.toArray())), new Scalar(0, 255, 255), 2);
            }
        }
        return d;
    }

    /** Circles enclosing the shapes, in red on the picture inverted. */
    private static Mat circle(Mat m) {
        Mat d = invert(m);
        for (MatOfPoint c : contours(m)) {
            Point centre = new Point();
            float[] radius = new float[1];
            Imgproc.minEnclosingCircle(new MatOfPoint2f(c.toArray()), centre, radius);
            // The radius is truncated to whole pixels, so a radius of 9.8 is drawn as 9.
            Imgproc.circle(d, centre, (int) radius[0], new Scalar(0, 0, 255), 2);
        }
        return d;
    }

    /** Strong corners marked on the picture washed out. */
    private static Mat feature(Mat m) {
        // v * 0.5 + 128 squeezes each channel into 128..255, the washed-out background for the
        // marks.
        Mat d = scale(m, 0.5, 128);
        MatOfPoint corners = new MatOfPoint();
        // Finds up to 200 corners whose quality is at least 1% of the strongest, kept at least 8
        // pixels apart. Each is circled in blue.
        Imgproc.goodFeaturesToTrack(luma(m), corners, 200, 0.01, 8);
        for (Point p : corners.toArray()) {
            Imgproc.circle(d, p, 5, new Scalar(255, 0, 0), 2);
        }
        return d;
    }

    /** Each connected light region in its own colour. */
    private static Mat label(Mat m) {
        Mat binary = new Mat(), labels = new Mat(), d = new Mat();
        Imgproc.threshold(luma(m), binary, 127, 255, Imgproc.THRESH_BINARY);
        // The count includes the background label 0, so the light regions are numbered 1 to count
        // - 1.
        int count = Imgproc.connectedComponents(binary, labels);
        // Labels are spread across 0..255: with count 5, label 4 maps to 204. Math.max(1, count)
        // guards the division.
        labels.convertTo(labels, CvType.CV_8U, 255.0 / Math.max(1, count));
        Imgproc.applyColorMap(labels, d, Imgproc.COLORMAP_HSV);
        return d;
    }

    private static Mat pixel(Mat m) {
        Mat d = new Mat();
        // Shrinking to a twelfth averages each 12x12 block, and nearest-neighbour enlargement back
        // to m.size() repeats each averaged pixel as a solid block. A 1200x900 picture becomes
        // 100x75, then 12-pixel squares.
        Imgproc.resize(resized(m, m.cols() / 12, m.rows() / 12), d, m.size(), 0, 0, Imgproc.INTER_NEAREST);
        return d;
    }

    private static Mat blur1(Mat m) {
        Mat d = new Mat();
        Imgproc.blur(m, d, new Size(15, 15));
        return d;
    }

    private static Mat blur2(Mat m) {
        Mat d = new Mat();
        Imgproc.GaussianBlur(m, d, new Size(31, 31), 0);
        return d;
    }

    private static Mat blur3(Mat m) {
        Mat d = new Mat();
        // The median of a 21x21 window per channel removes fine detail while keeping strong edges
        // sharper than the box and Gaussian blurs do.
        Imgproc.medianBlur(m, d, 21);
        return d;
    }

    private static Mat blur4(Mat m) {
        Mat d = new Mat();
        // The bilateral filter smooths over a 15-pixel neighbourhood but weights neighbours by
        // colour difference, so areas flatten while edges stay.
        Imgproc.bilateralFilter(m, d, 15, 200, 200);
        return d;
    }

    /** Motion blur along the width. */
    private static Mat linger(Mat m) {
        Mat d = new Mat();
        // A 41x1 box averages along each row only, smearing the picture sideways by 20 pixels each
        // way.
        Imgproc.blur(m, d, new Size(41, 1));
        return d;
    }

    private static Mat filter2D(Mat m) {
        // The centre weight 9 minus eight neighbour weights of 1 sums to 1, so flat areas keep
        // their value and differences from neighbours are strengthened.
        return kernel(m, -1, 0, -1, -1, -1, -1, 9, -1, -1, -1, -1);
    }

    /** Emboss on mid grey. */
    private static Mat cane(Mat m) {
        // The emboss kernel sums to 0, so flat areas become the delta of 128 (mid grey). Only
        // slopes along the diagonal move away from it.
        return toBgr(kernel(luma(m), -1, 128, -2, -1, 0, -1, 0, 1, 0, 1, 2));
    }

    /** Pencil sketch: the grey picture dodged by its blurred negative. */
    private static Mat parson(Mat m) {
        Mat g = luma(m), blurred = new Mat(), d = new Mat();
        Imgproc.GaussianBlur(invert(g), blurred, new Size(21, 21), 0);
        // Divides the grey value by the inverse of the blurred negative, scaled by 256, which
        // turns flat areas white. A flat region of 100 gives a blurred negative of 155, inverse
        // 100, and 100 * 256 / 100 = 256, saturated to 255. Beside a brighter area the divisor
        // exceeds the pixel value, so the line darkens.
        Core.divide(g, invert(blurred), d, 256);
        return toBgr(d);
    }

    /** Cartoon: flattened colours inside dark outlines. */
    private static Mat cape(Mat m) {
        Mat g = new Mat(), outline = new Mat(), flat = new Mat(), d = Mat.zeros(m.size(), m.type());
        Imgproc.medianBlur(luma(m), g, 7);
        // Pixels darker than their 9x9 local mean minus 4 become 0, and all others become 255.
        // outline therefore masks the area that is not outline.
        Imgproc.adaptiveThreshold(g, outline, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 9, 4);
        Imgproc.medianBlur(poster(m), flat, 7);
        // The median-blurred posterised colours are copied only through that mask. Outline pixels
        // stay black from the zeroed d.
        flat.copyTo(d, outline);
        return d;
    }

    /** Histogram equalisation of the brightness, the colours kept. */
    private static Mat card(Mat m) {
        List<Mat> channels = new ArrayList<>();
        // In YCrCb the first channel is brightness and the other two carry colour. Equalising
        // channel 0 alone spreads the brightness histogram without shifting hues.
        Core.split(convert(m, Imgproc.COLOR_BGR2YCrCb), channels);
        Imgproc.equalizeHist(channels.get(0), channels.get(0));
        Mat d = new Mat();
        Core.merge(channels, d);
        return convert(d, Imgproc.COLOR_YCrCb2BGR);
    }

    /** Local contrast (CLAHE) of the grey picture. */
    private static Mat chad(Mat m) {
        Mat d = new Mat();
        // CLAHE equalises each region of a 4x4 grid separately, limits the contrast gain by the
        // clip limit 4, and blends across the region borders.
        Imgproc.createCLAHE(4, new Size(4, 4)).apply(luma(m), d);
        return toBgr(d);
    }

    /** A fainter copy of the picture shifted to the right. */
    private static Mat echo(Mat m) {
        Mat shift = new Mat(2, 3, CvType.CV_64F), shifted = new Mat(), d = new Mat();
        // The 2x3 affine matrix [1 0 tx; 0 1 0] moves the picture right by tx = cols / 8, which is
        // 100 pixels for 800 columns. BORDER_REFLECT fills the uncovered left strip with mirrored
        // pixels rather than black.
        shift.put(0, 0, 1, 0, m.cols() / 8.0, 0, 1, 0);
        Imgproc.warpAffine(m, shifted, shift, m.size(), Imgproc.INTER_LINEAR, Core.BORDER_REFLECT);
        Core.addWeighted(m, 0.6, shifted, 0.4, 0, d);
        return d;
    }

    /** Gamma 0.5: the shadows lifted. */
    private static Mat hold(Mat m) {
        // Square-root curve: 64 becomes round(255 * sqrt(64 / 255)) = 128, while 0 and 255 stay
        // fixed.
        return lut(m, v -> (int) Math.round(255 * Math.sqrt(v / 255.0)));
    }

    /** Solarise: the light half of each channel inverted. */
    private static Mat sone(Mat m) {
        // Values below 128 stay, and higher ones are inverted: 200 becomes 55. The table therefore
        // rises to 127 and then falls again.
        return lut(m, v -> v < 128 ? v : 255 - v);
    }

    /** Colour splash: strong colours kept, the rest grey. */
    private static Mat hsth(Mat m) {
        Mat mask = new Mat(), d = gray(m);
        // For 8-bit HSV, hue runs 0..180, so this range accepts any hue with saturation of at
        // least 90 and value of at least 40. Those pixels are copied back in colour over the grey
        // version.
        Core.inRange(convert(m, Imgproc.COLOR_BGR2HSV), new Scalar(0, 90, 40), new Scalar(180, 255, 255), mask);
        m.copyTo(d, mask);
        return d;
    }

    /** Glowing magenta outlines on black. */
    private static Mat neon(Mat m) {
        Mat glow = new Mat(), d = new Mat();
        // Edges are thickened by a 5x5 ellipse and then blurred with a 9x9 Gaussian to soften the
        // glow.
        Imgproc.dilate(edges(m), glow, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5)));
        Imgproc.GaussianBlur(glow, glow, new Size(9, 9), 0);
        // Multiplying the grey glow by (1, 0.3, 1) keeps blue and red at full strength and cuts
        // green to 30%, which gives magenta on the black background.
        Core.multiply(toBgr(glow), new Scalar(1, 0.3, 1), d);
        return d;
    }

    /** Dark diagonal hatching where the picture is dark, on white. */
    private static Mat hatch(Mat m) {
        byte[] g = new byte[m.cols() * m.rows()];
        luma(m).get(0, 0, g);
        for (int i = 0; i < g.length; i++) {
            int x = i % m.cols(), y = i / m.cols(), v = g[i] & 0xff;
            // Pixels darker than 170 get lines where (x + y) % 6 is 0. Pixels darker than 90 also
            // get the crossing lines where (x - y) % 6 is 0. Adding 6 * rows, a multiple of 6,
            // keeps the left side non-negative without changing which pixels match.
            boolean line = v < 170 && (x + y) % 6 == 0 || v < 90 && (x - y + 6 * m.rows()) % 6 == 0;
            g[i] = (byte) (line ? 0 : 255);
        }
        Mat d = new Mat(m.rows(), m.cols(), CvType.CV_8U);
        d.put(0, 0, g);
        return toBgr(d);
    }

    /** A caption band across the bottom. */
    private static Mat caption(Mat m) {
        Mat d = m.clone();
        // The band is a sixth of the height, at least 8 pixels. For 600 rows it is 100, so the
        // text starts about 33 pixels in and sits about 33 pixels above the bottom, with font
        // scale 2.5 and thickness 6.
        int band = Math.max(8, m.rows() / 6);
        // Thickness -1 fills the rectangle, blacking out the band across the full width before the
        // text is drawn.
        Imgproc.rectangle(d, new Point(0, m.rows() - band), new Point(m.cols(), m.rows()), new Scalar(0, 0, 0), -1);
        Imgproc.putText(d, "Animal Vision", new Point(band / 3.0, m.rows() - band / 3.0), Imgproc.FONT_HERSHEY_SIMPLEX,
                band / 40.0, new Scalar(255, 255, 255), Math.max(1, band / 15));
        return d;
    }

    /** The middle of the picture as a framed box over the rest blurred and dimmed. */
    private static Mat dialog(Mat m) {
        Mat d = scale(blur2(m), 0.45, 0);
        // The box starts a fifth of the way in on each axis and is three fifths wide and high, so
        // 800x600 gives a 480x360 box at (160, 120). Outside it the picture is blurred and dimmed
        // to 45%.
        Rect box = new Rect(m.cols() / 5, m.rows() / 5, m.cols() * 3 / 5, m.rows() * 3 / 5);
        m.submat(box).copyTo(d.submat(box));
        // The white border is 1% of the width, at least 2 pixels.
        Imgproc.rectangle(d, box.tl(), box.br(), new Scalar(255, 255, 255), Math.max(2, m.cols() / 100));
        return d;
    }

    /** The picture bent into waves. */
    private static Mat clumsy(Mat m) {
        float[] xs = new float[m.cols() * m.rows()], ys = new float[xs.length];
        for (int i = 0; i < xs.length; i++) {
            int x = i % m.cols(), y = i / m.cols();
            // Each output pixel samples the input shifted by a sine. x moves by up to cols / 30 as
            // y changes, with a wavelength of rows / 4 (at least 8), so a 600-row picture has four
            // waves down it. y shifts the same way along x.
            xs[i] = (float) (x + m.cols() / 30.0 * Math.sin(y * 2 * Math.PI / Math.max(8, m.rows() / 4.0)));
            ys[i] = (float) (y + m.rows() / 30.0 * Math.sin(x * 2 * Math.PI / Math.max(8, m.cols() / 4.0)));
        }
        Mat mapX = new Mat(m.rows(), m.cols(), CvType.CV_32F), mapY = new Mat(m.rows(), m.cols(), CvType.CV_32F), d = new Mat();
        mapX.put(0, 0, xs);
        mapY.put(0, 0, ys);
        // remap reads m at (xs, ys) for every output pixel with linear interpolation. Points that
        // fall outside are reflected back in.
        Imgproc.remap(m, d, mapX, mapY, Imgproc.INTER_LINEAR, Core.BORDER_REFLECT);
        return d;
    }

    /** The picture unrolled around its centre (linear or log polar). */
    private static Mat polar(Mat m, int flags) {
        Mat d = new Mat();
        // The maximum radius is half the diagonal, so the picture's corners are reached. The
        // output keeps m's size, with angle along the rows and radius along the columns.
        Imgproc.warpPolar(m, d, m.size(), new Point(m.cols() / 2.0, m.rows() / 2.0), Math.hypot(m.cols(), m.rows()) / 2, flags);
        return d;
    }

    /** The edges of the picture fading into darkness. */
    private static Mat shroud(Mat m) {
        Mat mask = Mat.zeros(m.size(), CvType.CV_8U), d = new Mat();
        // A filled white ellipse with semi-axes of a third of each side marks the bright centre;
        // the rest of the mask stays 0.
        Imgproc.ellipse(mask, new Point(m.cols() / 2.0, m.rows() / 2.0), new Size(m.cols() / 3.0, m.rows() / 3.0), 0, 0, 360, new Scalar(255), -1);
        // k is forced odd, as GaussianBlur needs. For 800x600 it is 800 / 4 * 2 + 1 = 401, so the
        // ellipse's edge fades over a wide band.
        int k = Math.max(m.cols(), m.rows()) / 4 * 2 + 1;
        Imgproc.GaussianBlur(mask, mask, new Size(k, k), 0);
        // Multiplying by the mask with scale 1/255 keeps pixels where the mask is 255, blacks them
        // out where it is 0, and dims them in between.
        Core.multiply(m, toBgr(mask), d, 1 / 255.0);
        return d;
    }

    private static Mat rainbow(Mat m) {
        return map(m, Imgproc.COLORMAP_RAINBOW);
    }

    private static Mat square(Mat m) {
        // q is the picture at half size. Its quarter turn swaps width and height, so it is
        // stretched back to q's size before the four parts are joined.
        Mat q = resized(m, m.cols() / 2, m.rows() / 2), turned = new Mat();
        Core.rotate(q, turned, Core.ROTATE_90_CLOCKWISE);
        Mat right = resized(turned, q.cols(), q.rows()), left = flip(right, -1);
        // Top left is q, top right is the turned copy, bottom left is that copy turned half round,
        // and bottom right is q turned half round.
        return join(m, 2, q, right, left, flip(q, -1));
    }

    private static Mat ocean(Mat m) {
        return map(m, Imgproc.COLORMAP_OCEAN);
    }

    // Effect

    public Bitmap original() { return apply(ImageProcessing::original); }
    public Bitmap invert() { return apply(ImageProcessing::invert); }
    public Bitmap gray() { return apply(ImageProcessing::gray); }
    public Bitmap bgr() { return apply(ImageProcessing::bgr); }
    public Bitmap canny() { return apply(ImageProcessing::canny); }
    public Bitmap cannyC() { return apply(ImageProcessing::cannyC); }
    public Bitmap cannyRainbow() { return apply(ImageProcessing::cannyRainbow); }
    public Bitmap sobel() { return apply(ImageProcessing::sobel); }
    public Bitmap scharr() { return apply(ImageProcessing::scharr); }
    public Bitmap laplace() { return apply(ImageProcessing::laplace); }
    public Bitmap filter2D() { return apply(ImageProcessing::filter2D); }
    public Bitmap threshold() { return apply(ImageProcessing::threshold); }
    public Bitmap threshold2() { return apply(ImageProcessing::threshold2); }
    public Bitmap erosion() { return apply(ImageProcessing::erosion); }
    public Bitmap morph() { return apply(ImageProcessing::morph); }
    public Bitmap poster() { return apply(ImageProcessing::poster); }
    public Bitmap tint() { return apply(ImageProcessing::tint); }
    public Bitmap contour() { return apply(ImageProcessing::contour); }
    public Bitmap houghline() { return apply(ImageProcessing::houghline); }
    public Bitmap hull() { return apply(ImageProcessing::hull); }
    public Bitmap feature() { return apply(ImageProcessing::feature); }
    public Bitmap label() { return apply(ImageProcessing::label); }
    public Bitmap ellipse() { return apply(ImageProcessing::ellipse); }
    public Bitmap circle() { return apply(ImageProcessing::circle); }
    public Bitmap pixel() { return apply(ImageProcessing::pixel); }
    public Bitmap blur1() { return apply(ImageProcessing::blur1); }
    public Bitmap blur2() { return apply(ImageProcessing::blur2); }
    public Bitmap blur3() { return apply(ImageProcessing::blur3); }
    public Bitmap blur4() { return apply(ImageProcessing::blur4); }
    public Bitmap classic() { return apply(ImageProcessing::classic); }
    public Bitmap yellow() { return apply(ImageProcessing::yellow); }
    public Bitmap blue() { return apply(ImageProcessing::blue); }
    public Bitmap night() { return apply(ImageProcessing::night); }
    public Bitmap rene() { return apply(ImageProcessing::rene); }
    public Bitmap linger() { return apply(ImageProcessing::linger); }
    public Bitmap cane() { return apply(ImageProcessing::cane); }
    public Bitmap parson() { return apply(ImageProcessing::parson); }
    public Bitmap cape() { return apply(ImageProcessing::cape); }
    public Bitmap card() { return apply(ImageProcessing::card); }
    public Bitmap chad() { return apply(ImageProcessing::chad); }
    public Bitmap echo() { return apply(ImageProcessing::echo); }
    public Bitmap hold() { return apply(ImageProcessing::hold); }
    public Bitmap sone() { return apply(ImageProcessing::sone); }
    public Bitmap hsth() { return apply(ImageProcessing::hsth); }
    public Bitmap neon() { return apply(ImageProcessing::neon); }
    public Bitmap hatch() { return apply(ImageProcessing::hatch); }
    public Bitmap caption() { return apply(ImageProcessing::caption); }
    public Bitmap dialog() { return apply(ImageProcessing::dialog); }
    public Bitmap clumsy() { return apply(ImageProcessing::clumsy); }
    public Bitmap shroud() { return apply(ImageProcessing::shroud); }
    public Bitmap arc() { return apply(m -> polar(m, Imgproc.WARP_POLAR_LINEAR)); }
    public Bitmap wings() { return apply(m -> polar(m, Imgproc.WARP_POLAR_LOG)); }
    /**
     * bon computes 1.6 v - 60, which leaves 100 unchanged and spreads values away from it. white
     * adds 80 to every channel. Both saturate at 0 and 255.
     */
    public Bitmap bon() { return apply(m -> scale(m, 1.6, -60)); }
    public Bitmap white() { return apply(m -> scale(m, 1, 80)); }
    /**
     * These pass the result of convert straight to toBitmap, so another colour space's channels
     * are displayed as blue, green and red.
     */
    public Bitmap rin() { return apply(m -> convert(m, Imgproc.COLOR_BGR2HSV)); }
    public Bitmap sam() { return apply(m -> convert(m, Imgproc.COLOR_BGR2Lab)); }
    public Bitmap uzi() { return apply(m -> convert(m, Imgproc.COLOR_BGR2YCrCb)); }
    public Bitmap cahs() { return apply(m -> convert(m, Imgproc.COLOR_BGR2HLS)); }
    public Bitmap rehs() { return apply(m -> convert(m, Imgproc.COLOR_BGR2Luv)); }
    public Bitmap neth() { return apply(m -> convert(m, Imgproc.COLOR_BGR2XYZ)); }
    public Bitmap parula() { return apply(m -> map(m, Imgproc.COLORMAP_PARULA)); }
    public Bitmap spring() { return apply(m -> map(m, Imgproc.COLORMAP_SPRING)); }
    public Bitmap summer() { return apply(m -> map(m, Imgproc.COLORMAP_SUMMER)); }
    public Bitmap winter() { return apply(m -> map(m, Imgproc.COLORMAP_WINTER)); }
    public Bitmap ocean() { return apply(ImageProcessing::ocean); }
    public Bitmap bone() { return apply(m -> map(m, Imgproc.COLORMAP_BONE)); }
    public Bitmap hot() { return apply(m -> map(m, Imgproc.COLORMAP_HOT)); }
    public Bitmap hsv() { return apply(m -> map(m, Imgproc.COLORMAP_HSV)); }
    public Bitmap jet() { return apply(m -> map(m, Imgproc.COLORMAP_JET)); }
    public Bitmap pink() { return apply(m -> map(m, Imgproc.COLORMAP_PINK)); }
    public Bitmap cool() { return apply(m -> map(m, Imgproc.COLORMAP_COOL)); }
    public Bitmap flair() { return apply(m -> map(m, Imgproc.COLORMAP_AUTUMN)); }
    public Bitmap nebula() { return apply(m -> map(m, Imgproc.COLORMAP_MAGMA)); }
    public Bitmap scarl() { return apply(m -> map(m, Imgproc.COLORMAP_INFERNO)); }
    public Bitmap aglet() { return apply(m -> map(m, Imgproc.COLORMAP_PLASMA)); }
    public Bitmap myth() { return apply(m -> map(m, Imgproc.COLORMAP_VIRIDIS)); }
    public Bitmap sloth() { return apply(m -> map(m, Imgproc.COLORMAP_CIVIDIS)); }
    public Bitmap modal() { return apply(m -> map(m, Imgproc.COLORMAP_TWILIGHT)); }
    public Bitmap quack() { return apply(m -> map(m, Imgproc.COLORMAP_TWILIGHT_SHIFTED)); }
    public Bitmap radio() { return apply(m -> map(m, Imgproc.COLORMAP_TURBO)); }
    public Bitmap thron() { return apply(m -> map(m, Imgproc.COLORMAP_DEEPGREEN)); }

    // Half

    public Bitmap cannyBH() { return apply(m -> half(m, ImageProcessing::canny, 'B')); }
    public Bitmap cannyLH() { return apply(m -> half(m, ImageProcessing::canny, 'L')); }
    public Bitmap cannyRH() { return apply(m -> half(m, ImageProcessing::canny, 'R')); }
    public Bitmap cannyTH() { return apply(m -> half(m, ImageProcessing::canny, 'T')); }
    public Bitmap posterBH() { return apply(m -> half(m, ImageProcessing::poster, 'B')); }
    public Bitmap posterLH() { return apply(m -> half(m, ImageProcessing::poster, 'L')); }
    public Bitmap posterRH() { return apply(m -> half(m, ImageProcessing::poster, 'R')); }
    public Bitmap posterTH() { return apply(m -> half(m, ImageProcessing::poster, 'T')); }
    public Bitmap tintBH() { return apply(m -> half(m, ImageProcessing::tint, 'B')); }
    public Bitmap tintLH() { return apply(m -> half(m, ImageProcessing::tint, 'L')); }
    public Bitmap tintRH() { return apply(m -> half(m, ImageProcessing::tint, 'R')); }
    public Bitmap tintTH() { return apply(m -> half(m, ImageProcessing::tint, 'T')); }
    public Bitmap contourBH() { return apply(m -> half(m, ImageProcessing::contour, 'B')); }
    public Bitmap contourLH() { return apply(m -> half(m, ImageProcessing::contour, 'L')); }
    public Bitmap contourRH() { return apply(m -> half(m, ImageProcessing::contour, 'R')); }
    public Bitmap contourTH() { return apply(m -> half(m, ImageProcessing::contour, 'T')); }
    public Bitmap rainBBH() { return apply(m -> half(m, ImageProcessing::rainbow, 'B')); }
    public Bitmap rainBLH() { return apply(m -> half(m, ImageProcessing::rainbow, 'L')); }
    public Bitmap rainBRH() { return apply(m -> half(m, ImageProcessing::rainbow, 'R')); }
    public Bitmap rainBTH() { return apply(m -> half(m, ImageProcessing::rainbow, 'T')); }
    public Bitmap morphBH() { return apply(m -> half(m, ImageProcessing::morph, 'B')); }
    public Bitmap morphLH() { return apply(m -> half(m, ImageProcessing::morph, 'L')); }
    public Bitmap morphRH() { return apply(m -> half(m, ImageProcessing::morph, 'R')); }
    public Bitmap morphTH() { return apply(m -> half(m, ImageProcessing::morph, 'T')); }
    public Bitmap sobelBH() { return apply(m -> half(m, ImageProcessing::sobel, 'B')); }
    public Bitmap sobelLH() { return apply(m -> half(m, ImageProcessing::sobel, 'L')); }
    public Bitmap sobelRH() { return apply(m -> half(m, ImageProcessing::sobel, 'R')); }
    public Bitmap sobelTH() { return apply(m -> half(m, ImageProcessing::sobel, 'T')); }
    public Bitmap laplaceBH() { return apply(m -> half(m, ImageProcessing::laplace, 'B')); }
    public Bitmap laplaceLH() { return apply(m -> half(m, ImageProcessing::laplace, 'L')); }
    public Bitmap laplaceRH() { return apply(m -> half(m, ImageProcessing::laplace, 'R')); }
    public Bitmap laplaceTH() { return apply(m -> half(m, ImageProcessing::laplace, 'T')); }

    // Copy: 4^n copies (a 2x2 tiling repeated n times), 9^n copies, or the picture inside itself.

    public Bitmap copy2x2(int n) { return apply(m -> copies(m, 2, n)); }
    public Bitmap copy3x3(int n) { return apply(m -> copies(m, 3, n)); }

    private static Mat copies(Mat m, int across, int times) {
        Mat d = m;
        // Each pass multiplies the copies by across * across and then shrinks back, so copy2x2(2)
        // gives 16 copies and copy3x3(2) gives 81. Detail is lost at every pass. With times 0, m
        // itself is returned, and toBitmap only reads it.
        for (int i = 0; i < times; i++) {
            d = tile(d, across);
        }
        return d;
    }

    public Bitmap deepLoop(int levels) {
        return apply(m -> {
            Mat d = m;
            for (int i = 0; i < levels; i++) {
                // Each level shrinks the picture built so far to half size and pastes it into the
                // centre of a fresh copy of m. With levels 2, the picture holds a half-size copy,
                // which holds a quarter-size copy. With levels 0, the source is returned as it is.
                Mat inner = resized(d, m.cols() / 2, m.rows() / 2);
                d = m.clone();
                // The paste rectangle is centred: for 801x600 the inner part is 400x300 at (200,
                // 150).
                inner.copyTo(d.submat(new Rect((m.cols() - inner.cols()) / 2, (m.rows() - inner.rows()) / 2, inner.cols(), inner.rows())));
            }
            return d;
        });
    }

    // Mirror

    public Bitmap mirror1() { return apply(m -> flip(m, 1)); }
    public Bitmap mirror2() { return apply(m -> flip(m, 0)); }
    public Bitmap mirror3() { return apply(m -> flip(m, -1)); }
    /**
     * mirror4 to mirror7 keep one half and mirror it onto the other. mirror8 to mirror11 then flip
     * that result across the other axis.
     */
    public Bitmap mirror4() { return apply(m -> reflect(m, 'L')); }
    public Bitmap mirror5() { return apply(m -> reflect(m, 'R')); }
    public Bitmap mirror6() { return apply(m -> reflect(m, 'T')); }
    public Bitmap mirror7() { return apply(m -> reflect(m, 'B')); }
    public Bitmap mirror8() { return apply(m -> flip(reflect(m, 'L'), 0)); }
    public Bitmap mirror9() { return apply(m -> flip(reflect(m, 'R'), 0)); }
    public Bitmap mirror10() { return apply(m -> flip(reflect(m, 'T'), 1)); }
    public Bitmap mirror11() { return apply(m -> flip(reflect(m, 'B'), 1)); }
    /**
     * Two or three copies are placed side by side or stacked, then squeezed by join to the
     * original size, so each copy is narrowed or flattened.
     */
    public Bitmap mirror12() { return apply(m -> join(m, 2, m, flip(m, 1))); }
    public Bitmap mirror13() { return apply(m -> join(m, 2, flip(m, 1), m)); }
    public Bitmap mirror14() { return apply(m -> join(m, 1, m, flip(m, 0))); }
    public Bitmap mirror15() { return apply(m -> join(m, 1, flip(m, 0), m)); }
    /**
     * Four copies in a 2x2 grid, each a mirror of its neighbours; mirror17 uses the same four in
     * reverse order.
     */
    public Bitmap mirror16() { return apply(m -> join(m, 2, m, flip(m, 1), flip(m, 0), flip(m, -1))); }
    public Bitmap mirror17() { return apply(m -> join(m, 2, flip(m, -1), flip(m, 0), flip(m, 1), m)); }
    public Bitmap mirror18() { return apply(ImageProcessing::transposed); }
    /**
     * A half turn followed by a transpose reflects the picture across the other diagonal, from top
     * right to bottom left.
     */
    public Bitmap mirror19() { return apply(m -> transposed(flip(m, -1))); }
    public Bitmap mirror20() { return apply(m -> join(m, 3, m, flip(m, 1), m)); }

    // Pattern: diagonals, corners, their 2x2 ("4") and 3x3 ("9") tilings and diagonal ("D") forms

    public Bitmap ld() { return apply(m -> diagonal(m, true)); }
    /**
     * The 4 and 9 forms tile the result 2x2 or 3x3 at the picture's size. The D forms first
     * transpose the picture or turn it half round, so the same diagonal acts on a differently
     * oriented picture.
     */
    public Bitmap ld4() { return apply(m -> tile(diagonal(m, true), 2)); }
    public Bitmap ld9() { return apply(m -> tile(diagonal(m, true), 3)); }
    public Bitmap ldD() { return apply(m -> diagonal(transposed(m), true)); }
    public Bitmap ldD4() { return apply(m -> tile(diagonal(transposed(m), true), 2)); }
    public Bitmap ldD9() { return apply(m -> tile(diagonal(transposed(m), true), 3)); }
    public Bitmap rd() { return apply(m -> diagonal(m, false)); }
    public Bitmap rd4() { return apply(m -> tile(diagonal(m, false), 2)); }
    public Bitmap rd9() { return apply(m -> tile(diagonal(m, false), 3)); }
    public Bitmap rdD() { return apply(m -> diagonal(flip(m, -1), false)); }
    public Bitmap rdD4() { return apply(m -> tile(diagonal(flip(m, -1), false), 2)); }
    public Bitmap rdD9() { return apply(m -> tile(diagonal(flip(m, -1), false), 3)); }
    /**
     * The left diagonal is applied first and the right one then mirrors that result. The final
     * picture comes from the top triangle between the two diagonals, the only part kept by both
     * passes.
     */
    public Bitmap xd() { return apply(m -> diagonal(diagonal(m, true), false)); }
    public Bitmap xdD() { return apply(m -> diagonal(diagonal(transposed(m), true), false)); }
    /**
     * tlc, trc, blc and brc build the four-way mirrored picture from one corner. The 4 forms tile
     * it 2x2, and the D forms also mirror it across the left diagonal.
     */
    public Bitmap tlc() { return apply(m -> corner(m, 0, false)); }
    public Bitmap tlc4() { return apply(m -> tile(corner(m, 0, false), 2)); }
    public Bitmap tlcD() { return apply(m -> diagonal(corner(m, 0, false), true)); }
    public Bitmap trc() { return apply(m -> corner(m, 1, false)); }
    public Bitmap trc4() { return apply(m -> tile(corner(m, 1, false), 2)); }
    public Bitmap trcD() { return apply(m -> diagonal(corner(m, 1, false), true)); }
    public Bitmap blc() { return apply(m -> corner(m, 2, false)); }
    public Bitmap blc4() { return apply(m -> tile(corner(m, 2, false), 2)); }
    public Bitmap blcD() { return apply(m -> diagonal(corner(m, 2, false), true)); }
    public Bitmap brc() { return apply(m -> corner(m, 3, false)); }
    public Bitmap brc4() { return apply(m -> tile(corner(m, 3, false), 2)); }
    public Bitmap brcD() { return apply(m -> diagonal(corner(m, 3, false), true)); }
    /**
     * The do forms pass octant, so the chosen corner is mirrored across its own diagonal before
     * the four-way mirroring.
     */
    public Bitmap tldo() { return apply(m -> corner(m, 0, true)); }
    public Bitmap tldo4() { return apply(m -> tile(corner(m, 0, true), 2)); }
    public Bitmap tldo9() { return apply(m -> tile(corner(m, 0, true), 3)); }
    public Bitmap trdo() { return apply(m -> corner(m, 1, true)); }
    public Bitmap trdo4() { return apply(m -> tile(corner(m, 1, true), 2)); }
    public Bitmap trdo9() { return apply(m -> tile(corner(m, 1, true), 3)); }
    public Bitmap bldo() { return apply(m -> corner(m, 2, true)); }
    public Bitmap brdo() { return apply(m -> corner(m, 3, true)); }
    /** Each quarter turned half round in its place. */
    public Bitmap plus() { return apply(ImageProcessing::plus); }
    public Bitmap plus4() { return apply(m -> tile(plus(m), 2)); }
    public Bitmap square() { return apply(ImageProcessing::square); }
    public Bitmap bottomZ() { return apply(ImageProcessing::bottomZ); }
    public Bitmap bottomZ4() { return apply(m -> tile(bottomZ(m), 2)); }
    public Bitmap bottomZB() { return apply(m -> reflect(bottomZ(m), 'L')); }
    public Bitmap bottomZD() { return apply(m -> diagonal(bottomZ(m), true)); }

    private static Mat plus(Mat m) {
        // Each quarter is read from the untouched m and written into the clone, so quarters
        // already turned never feed later ones. With odd sizes, the middle row or column keeps its
        // pixels.
        Mat d = m.clone();
        for (int q = 0; q < 4; q++) {
            Rect r = quarter(m, q);
            flip(m.submat(r), -1).copyTo(d.submat(r));
        }
        return d;
    }

    // Frame

    public Bitmap frameBgr() { return apply(m -> frame(m, ImageProcessing::bgr)); }
    public Bitmap frameCannyC() { return apply(m -> frame(m, ImageProcessing::cannyC)); }
    public Bitmap frameCircle() { return apply(m -> frame(m, ImageProcessing::circle)); }
    public Bitmap frameClassic() { return apply(m -> frame(m, ImageProcessing::classic)); }
    public Bitmap frameCannyRainbow() { return apply(m -> frame(m, ImageProcessing::cannyRainbow)); }
    /**
     * Any effect can serve as a frame, even a layout such as square, because frame keeps only the
     * effect's border pixels.
     */
    public Bitmap frameSquare() { return apply(m -> frame(m, ImageProcessing::square)); }
    public Bitmap frameThresh() { return apply(m -> frame(m, ImageProcessing::threshold)); }
    public Bitmap frameBlue() { return apply(m -> frame(m, ImageProcessing::blue)); }
    public Bitmap frameCanny() { return apply(m -> frame(m, ImageProcessing::canny)); }
    public Bitmap frameEllipse() { return apply(m -> frame(m, ImageProcessing::ellipse)); }
    public Bitmap frameFeature() { return apply(m -> frame(m, ImageProcessing::feature)); }
    public Bitmap frameGray() { return apply(m -> frame(m, ImageProcessing::gray)); }
    public Bitmap frameHull() { return apply(m -> frame(m, ImageProcessing::hull)); }
    public Bitmap frameLaplace() { return apply(m -> frame(m, ImageProcessing::laplace)); }
    public Bitmap frameMorph() { return apply(m -> frame(m, ImageProcessing::morph)); }
    public Bitmap frameNeon() { return apply(m -> frame(m, ImageProcessing::neon)); }
    public Bitmap framePoster() { return apply(m -> frame(m, ImageProcessing::poster)); }
    public Bitmap frameColor() { return apply(m -> frame(m, ImageProcessing::contour)); }
    public Bitmap frameSobel() { return apply(m -> frame(m, ImageProcessing::sobel)); }
    public Bitmap frameTint() { return apply(m -> frame(m, ImageProcessing::tint)); }
    public Bitmap frameYellow() { return apply(m -> frame(m, ImageProcessing::yellow)); }

    // Mix: two or three effects blended, grids of tiles, and strips side by side

    public Bitmap mixBO() { return apply(m -> blend(m, List.of(m1 -> map(m1, Imgproc.COLORMAP_BONE), ImageProcessing::ocean))); }
    /**
     * Each mix averages the listed effects' results with equal weights through blend. mixBO and
     * mixOD give the bone and deep-green colour maps as lambdas.
     */
    public Bitmap mixCC() { return apply(m -> blend(m, List.of(ImageProcessing::canny, ImageProcessing::contour))); }
    public Bitmap mixCS() { return apply(m -> blend(m, List.of(ImageProcessing::canny, ImageProcessing::sobel))); }
    public Bitmap mixCT() { return apply(m -> blend(m, List.of(ImageProcessing::canny, ImageProcessing::threshold))); }
    public Bitmap mixLC() { return apply(m -> blend(m, List.of(ImageProcessing::laplace, ImageProcessing::canny))); }
    public Bitmap mixMP() { return apply(m -> blend(m, List.of(ImageProcessing::morph, ImageProcessing::poster))); }
    public Bitmap mixMT() { return apply(m -> blend(m, List.of(ImageProcessing::morph, ImageProcessing::threshold))); }
    public Bitmap mixO() { return apply(m -> blend(m, List.of(ImageProcessing::original, ImageProcessing::ocean))); }
    public Bitmap mixOD() { return apply(m -> blend(m, List.of(ImageProcessing::ocean, m1 -> map(m1, Imgproc.COLORMAP_DEEPGREEN)))); }
    public Bitmap mixPC() { return apply(m -> blend(m, List.of(ImageProcessing::poster, ImageProcessing::canny))); }
    public Bitmap mixPS() { return apply(m -> blend(m, List.of(ImageProcessing::poster, ImageProcessing::sobel))); }
    public Bitmap mixRC() { return apply(m -> blend(m, List.of(ImageProcessing::rainbow, ImageProcessing::canny))); }
    public Bitmap mixSL() { return apply(m -> blend(m, List.of(ImageProcessing::sobel, ImageProcessing::laplace))); }
    public Bitmap mixSM() { return apply(m -> blend(m, List.of(ImageProcessing::sobel, ImageProcessing::morph))); }
    public Bitmap mixTG() { return apply(m -> blend(m, List.of(ImageProcessing::tint, ImageProcessing::gray))); }
    public Bitmap mixCRL() { return apply(m -> blend(m, List.of(ImageProcessing::canny, ImageProcessing::rainbow, ImageProcessing::laplace))); }
    public Bitmap mixCoT() { return apply(m -> blend(m, List.of(ImageProcessing::contour, ImageProcessing::tint))); }
    public Bitmap mixPoC() { return apply(m -> blend(m, List.of(ImageProcessing::poster, ImageProcessing::contour))); }
    public Bitmap mixYB1() { return apply(m -> blend(m, List.of(ImageProcessing::yellow, ImageProcessing::blue))); }
    /**
     * mixYB2 shows the same two filters in two strips instead of blending them as mixYB1 does.
     */
    public Bitmap mixYB2() { return apply(m -> strips(m, List.of(ImageProcessing::yellow, ImageProcessing::blue))); }
    /**
     * Grid effects run on the shrunken tile, so fixed pixel sizes such as blur windows and the
     * 12-pixel blocks act larger relative to the picture than on the full picture.
     */
    public Bitmap mix1_2x2() { return apply(m -> grid(m, 2, List.of(ImageProcessing::canny, ImageProcessing::sobel, ImageProcessing::laplace, ImageProcessing::scharr))); }
    public Bitmap mix2_2x2() { return apply(m -> grid(m, 2, List.of(ImageProcessing::rainbow, ImageProcessing::ocean, ImageProcessing::classic, ImageProcessing::invert))); }
    public Bitmap mix3_2x2() { return apply(m -> grid(m, 2, List.of(ImageProcessing::gray, ImageProcessing::tint, ImageProcessing::night, ImageProcessing::bgr))); }
    public Bitmap mix4_2x2() { return apply(m -> grid(m, 2, List.of(ImageProcessing::poster, ImageProcessing::pixel, ImageProcessing::cape, ImageProcessing::parson))); }
    public Bitmap mix5_2x2() { return apply(m -> grid(m, 2, List.of(ImageProcessing::blur1, ImageProcessing::erosion, ImageProcessing::morph, ImageProcessing::threshold))); }
    /**
     * Nine effects fill the 3x3 grid one each, in row-major order from the top left.
     */
    public Bitmap mix1_3x3() { return apply(m -> grid(m, 3, List.of(ImageProcessing::original, ImageProcessing::invert, ImageProcessing::gray, ImageProcessing::bgr,
            ImageProcessing::classic, ImageProcessing::tint, ImageProcessing::yellow, ImageProcessing::blue, ImageProcessing::night))); }
    public Bitmap mix2_3x3() { return apply(m -> grid(m, 3, List.of(ImageProcessing::canny, ImageProcessing::sobel, ImageProcessing::scharr, ImageProcessing::laplace,
            ImageProcessing::threshold, ImageProcessing::threshold2, ImageProcessing::morph, ImageProcessing::cannyC, ImageProcessing::cannyRainbow))); }
    public Bitmap mix3_3x3() { return apply(m -> grid(m, 3, List.of(ImageProcessing::rainbow, ImageProcessing::ocean, ImageProcessing::hold, ImageProcessing::sone,
            ImageProcessing::card, ImageProcessing::rene, ImageProcessing::hsth, ImageProcessing::echo, ImageProcessing::shroud))); }
    public Bitmap mix4_3x3() { return apply(m -> grid(m, 3, List.of(ImageProcessing::original, ImageProcessing::blur1, ImageProcessing::blur2, ImageProcessing::blur3,
            ImageProcessing::pixel, ImageProcessing::poster, ImageProcessing::cane, ImageProcessing::parson, ImageProcessing::cape))); }
    /**
     * Sixteen effects, one per tile of the 4x4 grid, so none repeats.
     */
    public Bitmap mix_4x4() { return apply(m -> grid(m, 4, List.of(ImageProcessing::canny, ImageProcessing::sobel, ImageProcessing::laplace, ImageProcessing::poster,
            ImageProcessing::tint, ImageProcessing::gray, ImageProcessing::invert, ImageProcessing::rainbow, ImageProcessing::ocean, ImageProcessing::classic,
            ImageProcessing::pixel, ImageProcessing::threshold, ImageProcessing::night, ImageProcessing::bgr, ImageProcessing::morph, ImageProcessing::contour))); }
    /**
     * Strip effects run on the whole picture and keep one vertical slice each, so the slices line
     * up with one another.
     */
    public Bitmap multiF1() { return apply(m -> strips(m, List.of(ImageProcessing::original, ImageProcessing::gray, ImageProcessing::invert))); }
    public Bitmap multiF2() { return apply(m -> strips(m, List.of(ImageProcessing::canny, ImageProcessing::sobel, ImageProcessing::laplace))); }
    public Bitmap multiF3() { return apply(m -> strips(m, List.of(ImageProcessing::rainbow, ImageProcessing::ocean, ImageProcessing::invert))); }
    public Bitmap multiF4() { return apply(m -> strips(m, List.of(ImageProcessing::poster, ImageProcessing::pixel, ImageProcessing::blur2))); }
    public Bitmap multiF5() { return apply(m -> strips(m, List.of(ImageProcessing::classic, ImageProcessing::tint, ImageProcessing::night))); }
    public Bitmap multiF6() { return apply(m -> strips(m, List.of(ImageProcessing::yellow, ImageProcessing::blue, ImageProcessing::bgr))); }
    public Bitmap multiF7() { return apply(m -> strips(m, List.of(ImageProcessing::threshold, ImageProcessing::threshold2, ImageProcessing::erosion))); }
    public Bitmap multiF8() { return apply(m -> strips(m, List.of(ImageProcessing::cane, ImageProcessing::parson, ImageProcessing::cape, ImageProcessing::original))); }
    public Bitmap multiF9() { return apply(m -> strips(m, List.of(ImageProcessing::hold, ImageProcessing::sone, ImageProcessing::card, ImageProcessing::rene))); }
    public Bitmap multiF10() { return apply(m -> strips(m, List.of(ImageProcessing::contour, ImageProcessing::hull, ImageProcessing::ellipse))); }
    public Bitmap multiF11() { return apply(m -> strips(m, List.of(ImageProcessing::neon, ImageProcessing::original, ImageProcessing::neon))); }
    public Bitmap multiF12() { return apply(m -> strips(m, List.of(ImageProcessing::echo, ImageProcessing::shroud, ImageProcessing::hsth, ImageProcessing::dialog))); }
}
