/*
 * Runs ImageNormalizerWorker in the background on synthetic islet images and reads the per-slice
 * results through get(). Parameters fields are static and shared by every test, so @After puts
 * back showNormalized and subSampling.
 */
package inputprocessor;

import static org.junit.Assert.*;

import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageNormalizerWorkerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void resetParameters(){
        // Without this reset, a later test would inherit write-back and a subsampled radius.
        Parameters.showNormalized = false;
        Parameters.subSampling = 1;
    }

    @Test
    public void normalizesEverySliceInOrderSavesAndWritesBack() throws Exception {
        Parameters.showNormalized = true;
        ImageStack stack = new ImageStack(100, 100);
        stack.addSlice("s1", IsletNormalizerTest.islet(40));
        stack.addSlice("s2", IsletNormalizerTest.islet(60));
        ImagePlus imp = new ImagePlus("stack", stack);
        ImageNormalizerWorker worker = new ImageNormalizerWorker(imp, RunningMode.SEGMENTATION);
        worker.setSavePath(dir.getRoot().getPath());
        worker.execute();
        List<ImagePlus> out = worker.get();

        assertEquals(2, out.size());
        // Each result has its own slice's disc.
        assertTrue(out.get(0).getStack().getProcessor(2).getf(40, 50) < 0.5);
        assertTrue(out.get(1).getStack().getProcessor(2).getf(60, 50) < 0.5);
        // Pixel (60, 50) is 20 pixels from the first disc's centre at x = 40, outside its radius
        // of 15. So it must read as background there, which proves the slices were not mixed up.
        assertTrue(out.get(0).getStack().getProcessor(2).getf(60, 50) > 0.9);
        // Intermediates go under normalized/, with the background-corrected image suffixed _I and
        // the colour-normalized one _C, named after each slice label.
        for(String name : new String[]{"background/s1_I", "background/s2_I", "color/s1_C", "color/s2_C"})
            assertTrue(name, new File(dir.getRoot(), "normalized/" + name + ".png").exists());
        // The input, as seen through its current slice, now holds the normalized image.
        assertArrayEquals(new int[]{255, 255, 255}, imp.getProcessor().getPixel(90, 10, null));
    }

    @Test
    public void trainingCorrectsWithTheSubsampledRadius() throws Exception {
        // Radius 0.5: the paraboloid is curved enough to follow the disc, which is taken as background.
        Parameters.subSampling = 100;
        float[] disc = new float[2];
        // Each mode stores its disc value at its ordinal, so the asserts below can index by mode.
        for(RunningMode mode : RunningMode.values()){
            ImageNormalizerWorker worker = new ImageNormalizerWorker(
                new ImagePlus("a", IsletNormalizerTest.islet(50)), mode);
            worker.execute();
            disc[mode.ordinal()] = worker.get().get(0).getStack().getProcessor(2).getf(50, 50);
        }
        // In training the disc is flattened toward the background level; segmentation keeps it
        // dark.
        assertTrue(disc[RunningMode.TRAINING.ordinal()] > 0.8);
        assertTrue(disc[RunningMode.SEGMENTATION.ordinal()] < 0.5);
    }
}
