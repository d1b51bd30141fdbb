/*
 * Drives IsletNormalizer on 100x100 synthetic islet images. In the normal flow it must give float
 * R, G, B slices with a flat background near 1 and save intermediates. With invertedFlow it must
 * give an RGB image whose background is at least 245. removeBlue and adjustLevel are checked on
 * RGB images and float stacks. invertedFlow is static, so it is reset after each test.
 */
package inputprocessor;

import static org.junit.Assert.*;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IsletNormalizerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void resetParameters(){
        Parameters.invertedFlow = false;
    }

    /** Uneven light background with a colour cast, and a dark red disc of radius 15 at (cx, 50). */
    static ColorProcessor islet(int cx){
        // The background falls with x and y, and the casts truncate. At (0, 0) it is 230, 215,
        // 195; at (99, 99) it is 215, 205, 185. This gives both an uneven level and a colour cast.
        ColorProcessor cp = new ColorProcessor(100, 100);
        for(int y = 0; y < 100; y++)
            for(int x = 0; x < 100; x++)
                cp.putPixel(x, y, Math.hypot(x - cx, y - 50) < 15
                    ? new int[]{150, 40, 40}
                    : new int[]{(int)(230 - 0.15*x), (int)(215 - 0.1*y), (int)(195 - 0.05*(x + y))});
        return cp;
    }

    static boolean isBackground(int x, int y, int cx){
        // A 10-pixel margin beyond the disc's radius of 15 keeps the blurred rim of the corrected
        // disc out of the background checks.
        return Math.hypot(x - cx, y - 50) > 25;
    }

    @Test
    public void normalFlowGivesFlatNeutralBackgroundAndSavesIntermediates(){
        IsletNormalizer normalizer = new IsletNormalizer();
        normalizer.setSavePath(dir.getRoot().getPath());
        ImageStack out = normalizer.getNormalized(new ImagePlus("a", islet(50))).getStack();
        double gray = 0;
        for(int y = 0; y < 100; y++)
            for(int x = 0; x < 100; x++){
                // isBackground sits in the loop condition, so disc pixels skip the assert but
                // still count toward the gray sum below.
                for(int c = 1; c <= 3 && isBackground(x, y, 50); c++)
                    assertEquals(1.0, out.getProcessor(c).getf(x, y), 0.05);
                // BT.601 luma weights. The mean over all 10000 pixels must reach 195/255, the same
                // level adjustLevel targets below.
                gray += 0.2989*out.getProcessor(1).getf(x, y) + 0.5870*out.getProcessor(2).getf(x, y)
                      + 0.1140*out.getProcessor(3).getf(x, y);
            }
        assertTrue(gray / 10000 >= 195.0/255);
        // Disc green starts at 40 and must stay dark after normalization.
        assertTrue(out.getProcessor(2).getf(50, 50) < 0.5);
        assertTrue(new File(dir.getRoot(), "normalized/background/a_I.png").exists());
        assertTrue(new File(dir.getRoot(), "normalized/color/a_C.png").exists());
    }

    @Test
    public void invertedFlowGivesRgbWithFlatBackground(){
        Parameters.invertedFlow = true;
        ImagePlus out = new IsletNormalizer().getNormalized(new ImagePlus("b", islet(50)));
        assertEquals(24, out.getBitDepth());
        ColorProcessor cp = (ColorProcessor)out.getProcessor();
        int[] rgb = new int[3];
        for(int y = 0; y < 100; y++)
            for(int x = 0; x < 100; x++)
                if(isBackground(x, y, 50))
                    for(int v : cp.getPixel(x, y, rgb))
                        assertTrue(v >= 245);
        // Disc green is checked on the 0–255 scale here, since this flow returns RGB.
        assertTrue(cp.getPixel(50, 50, rgb)[1] < 100);
    }

    @Test
    public void removeBlueZeroesBlueOfRgbAndThirdSliceOfStack(){
        IsletNormalizer normalizer = new IsletNormalizer();
        ColorProcessor cp = filled(10, 20, 30);
        // The RGB image is changed in place: blue 30 becomes 0, red and green stay.
        normalizer.removeBlue(new ImagePlus("rgb", cp));
        assertArrayEquals(new int[]{10, 20, 0}, cp.getPixel(1, 1, null));

        ImagePlus stack = channels(0.5f, 0.5f, 0.5f);
        // For a float stack the third slice is zeroed and the others are kept.
        normalizer.removeBlue(stack);
        assertEquals(0, stack.getStack().getProcessor(3).getf(1, 1), 0);
        assertEquals(0.5, stack.getStack().getProcessor(1).getf(1, 1), 0);
    }

    @Test
    public void adjustLevelRaisesDarkImageOrRgbWithClippingAndLeavesBrightOne(){
        IsletNormalizer normalizer = new IsletNormalizer();
        ImagePlus dark = channels(0.9f, 0.2f, 0.2f);
        normalizer.adjustLevel(dark);
        // Luma is 0.26901 + 0.1174 + 0.0228 = 0.40921. The target 0.76471 gives a scale of about
        // 1.869. Red becomes 0.9 × 1.869 = 1.68, clipped to 1.0, and green becomes about 0.374.
        double scale = (195.0/255) / (0.2989*0.9 + 0.5870*0.2 + 0.1140*0.2);
        assertEquals(1.0, dark.getStack().getProcessor(1).getf(1, 1), 0);
        assertEquals(0.2*scale, dark.getStack().getProcessor(2).getf(1, 1), 1e-3);

        ColorProcessor cp = filled(200, 100, 100);
        normalizer.adjustLevel(new ImagePlus("rgb", cp));
        // Luma is 59.78 + 58.70 + 11.40 = 129.88, so the scale is 195 / 129.88 ≈ 1.501. Red 300
        // clips to 255, and green 150.1 rounds to 150.
        assertArrayEquals(new int[]{255, 150, 150}, cp.getPixel(1, 1, null));

        ImagePlus bright = channels(0.9f, 0.8f, 0.7f);
        normalizer.adjustLevel(bright);
        // Luma 0.269 + 0.470 + 0.080 = 0.818 is already above 0.765, so nothing changes.
        assertEquals(0.8, bright.getStack().getProcessor(2).getf(1, 1), 1e-6);
    }

    static ColorProcessor filled(int r, int g, int b){
        ColorProcessor cp = new ColorProcessor(2, 2);
        cp.setColor(new java.awt.Color(r, g, b));
        cp.fill();
        return cp;
    }

    static ImagePlus channels(float r, float g, float b){
        ImageStack stack = new ImageStack(2, 2);
        for(float v : new float[]{r, g, b}){
            FloatProcessor fp = new FloatProcessor(2, 2);
            fp.set(v);
            stack.addSlice(fp);
        }
        return new ImagePlus("channels", stack);
    }
}
