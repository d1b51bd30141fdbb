package IsletJ;

/**
 * Settings that steer the normalization; a caller sets them before creating
 * an IsletNormalizer or an ImageNormalizerWorker.
 *
 */
public class Parameters {
    // --- Radius of the background paraboloid in pixels
    public static double bgRadius = 50;
    // --- Bright-field images have a light background
    public static boolean lightBackground = true;
    // --- Factor by which training images are subsampled
    public static int subSampling = 1;
    // --- Width in pixels of the frame along the image edges
    public static int imgBorder = 10;
    // --- Drop the blue channel of the normalized image
    public static boolean dropBlue = false;
    // --- Write the normalized slices back into the input stack
    public static boolean showNormalized = false;
    // --- Color normalization before background correction
    public static boolean invertedFlow = false;
}
