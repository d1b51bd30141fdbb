/*
 * Normalizes every slice of an RGB image stack on a SwingWorker background thread, keeping the
 * work off the Swing event thread. Each slice goes through the paraboloid background Corrector,
 * then LBR with optional edge correction, then the ColorCorrector. A fresh IsletNormalizer then
 * applies optional blue removal and level adjustment. Results are appended in slice order to one
 * list, which doInBackground returns and getResult exposes. When setSavePath has been called
 * before execution, intermediate images are written as PNGs under normalized/background and
 * normalized/color.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.util.RGB2Img;

import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBR;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.SwingWorker;

/**
* This is a worker for asynchronous background correction.
* It runs background and color normalization of every slice off the Swing event thread; the
* result is the list of normalized images, one per slice, in slice order.
*
*/
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void>{
    
    private final ImagePlus img;
    private final Corrector bgCorrector;
    private final ColorCorrector colCorrector;
    /**
     * The same list object is returned by both getResult and doInBackground. While the worker
     * runs, getResult can therefore see a partly filled list.
     */
    private List<ImagePlus> output = new ArrayList<>();
    private final int nSlices;

    private Function<FloatProcessor, FloatProcessor> corrector;
    private String path;

    /**
     * Set an input image.
     *
     * @param img
     * @param mode
     */

    public ImageNormalizerWorker(ImagePlus img, RunningMode mode){
        if(img == null) throw new IllegalArgumentException("parameter img equal to null");
        this.img = img;

        // --- Background corrector
        double radius = Parameters.bgRadius;
        // In training mode the radius shrinks with the subsampling factor. For example, bgRadius
        // 50 with subSampling 2 gives a radius of 25.
        if(mode.equals(RunningMode.TRAINING))
            radius /= Parameters.subSampling;
        corrector = new ParaboloidCorrector(radius, Parameters.lightBackground);
        bgCorrector = new Corrector(corrector, Parameters.imgBorder, 0);
        colCorrector = new ColorCorrector();
        // Captured once, so slices added to the image after construction are not processed.
        nSlices = img.getNSlices();
    }

    /**
     * Set the path to save normalized texture images.
     * 
     * @param path 
     */

    public void setSavePath(String path){
        this.path = path;
    }

    /**
     * Saving with no path set is an error here, unlike saveColorNormalize, which silently does
     * nothing. The caller therefore checks the path first. A failed directory creation only shows
     * a message, and the save is still attempted.
     */
    private void saveImage(ImagePlus rgb){
        if(this.path != null){
            Path dir = Paths.get(this.path, "normalized/background");
            if(!Files.exists(dir)){
                try {
                    Files.createDirectories(dir);
                } catch (IOException ex) {
                    IJ.showMessage(
                        "<html>Could not create directory"
                        +"<br>for intenzity-normalized images</html>"
                    );
                }
            }
            String fn = rgb.getTitle()+"_I.png";
            IJ.save(rgb, Paths.get(dir.toString(), fn).toString());
        } else {
            throw new IllegalStateException(
                "Save path for normalized images not defined"
            );
        }
    }

    private void saveColorNormalize(ImageStack image, String filename){
        if(this.path != null){
            Path dir = Paths.get(this.path, "normalized/color");
            if(!Files.exists(dir)){
                try {
                    Files.createDirectories(dir);
                } catch (IOException ex) {
                    IJ.showMessage(
                        "<html>Could not create directory"
                            +"<br>for color-normalized images</html>"
                    );
                }
            }

            // The channel stack is packed into a single color processor before saving. A label
            // such as "islet1" becomes "islet1_C.png".
            ImagePlus img = new ImagePlus(filename, RGB2Img.stack2color(image));
            String fn = filename + "_C.png";
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
    }
    
    /**
     * Get the output images.
     * @return the output images corrected for intensity in light background 
     * and normalized for colors
     */
    
    public List<ImagePlus> getResult(){
        // This returns the live list rather than a copy.
        return output;
    }
    
    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        ImageStack input = img.getStack();
        String[] labels = input.getSliceLabels();
        // The lock is held for the whole loop. Any other code synchronizing on this list waits
        // until all slices are done or the worker is cancelled.
        synchronized(output){
            // Cancellation is checked before each slice, so slices already added stay in the
            // output. Stack processors are 1-based while the label array is 0-based, hence idx+1.
            // Each slice must be a ColorProcessor, or the cast fails.
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                // --- Intenzity normalization
                
                ImagePlus corrected = bgCorrector.correct(
                    new ImagePlus(labels[idx], (ColorProcessor)input.getProcessor(idx+1))
                );
                
                // --- Color normalization
                LBR lbr = new LBR(corrected, false);
                // Edge correction runs only for a positive border width.
                if(Parameters.imgBorder > 0)
                    lbr.edgeCorrector(Parameters.imgBorder);
                ImageStack result = colCorrector.normalize(lbr);
                ImagePlus out = new ImagePlus(input.getSliceLabel(idx+1), result);
                // A new normalizer is used per slice only for removeBlue and adjustLevel. Its own
                // save path is never set, so it writes nothing.
                IsletNormalizer normalizer = new IsletNormalizer();
                if(Parameters.dropBlue)
                    normalizer.removeBlue(out);
                normalizer.adjustLevel(out);
                if(path != null){
                    // The color-normalized file is written from out after removeBlue and
                    // adjustLevel, so it shows the level-adjusted colors.
                    saveImage(corrected);
                    saveColorNormalize(out.getStack(), labels[idx]); 
                }
                output.add(out);
                
                // --- Set the current normalized stack to the original image 
                // if requested
                if(Parameters.showNormalized){
                    // The normalized slice is packed back into the original stack at the same
                    // position. The source image then displays normalized pixels.
                    ImageProcessor ip = RGB2Img.stack2color(result);
                    input.setProcessor(ip, idx+1);
                    this.img.setStack(input);
                }
            }
        }
        return output;
    }

    @Override
    protected void done() {
        // get() rethrows any exception from doInBackground wrapped in ExecutionException.
        // Cancellation is swallowed, and every other failure is only printed.
        try {
            get(); // propagate exception
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            if(!(e instanceof CancellationException))
                e.printStackTrace();
        }
    }
}
