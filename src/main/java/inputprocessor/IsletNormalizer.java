/*
 * Combines background correction, color normalization and mean-level normalization for a single
 * image. getNormalized chooses the order from Parameters.invertedFlow: either color first and
 * background second, or background, LBR and color in that order. Both paths end with optional blue
 * removal and then adjustLevel. The correctors are built from Parameters when the object is
 * created, so later parameter changes do not affect an existing instance. removeBlue and
 * adjustLevel are also used on their own and accept either packed 24-bit RGB or a three-slice
 * channel stack.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.util.RGB2Img;

import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBR;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Image normalizer bundling together the following operations:
 * normalization of light background, color normalization and normalization of 
 * image level. 
 *
 */

public class IsletNormalizer {
    
    // --- Background correction
    private Function<FloatProcessor, FloatProcessor> corrector =
                new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground);
    /**
     * Unlike the worker, the radius here is never scaled for training mode.
     */
    private Corrector bgCorrector = new Corrector(corrector, Parameters.imgBorder, 0);
    // --- Color correction
    private ColorCorrector colCorrector = new ColorCorrector();
    // --- Parameter holding if to perform normalization
    private boolean normalize = false;

    private String path;

    public IsletNormalizer(){
    }

    public void setSavePath(String path){
        this.path = path;
    }

    /**
     * Does nothing when no path is set. A title "islet1" is saved as
     * normalized/color/islet1_C.png.
     */
    private void saveColorNormalize(ImageStack image, String filename){
        if(this.path != null){
            // --- Local directory for normalized images
            Path dir = Paths.get(this.path, "normalized", "color");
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
            // --- Save the color-normalized image
            String fn = new StringJoiner("_").
                        add(filename).
                        add("C").
                        toString();
            ImagePlus img = new ImagePlus(fn, RGB2Img.stack2color(image));
            IJ.save(img, Paths.get(dir.toString(), 
                    new StringJoiner(".").
                            add(fn).
                            add("png").
                            toString()
                    ).toString()
            );
        }
    }

    /**
     * Throws when no path is set. As a side effect, it renames the passed image, so "islet1"
     * becomes "islet1_I" and is saved as normalized/background/islet1_I.png.
     */
    private void saveImage(ImagePlus rgb, String filename){
        if(this.path != null){
            // --- Local directory for normalized images
            Path dir = Paths.get(this.path, "normalized", "background");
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
            // --- Save the intensity-normalized image
            String fn = new StringJoiner("_").
                        add(filename).
                        add("I").
                        toString();
            rgb.setTitle(fn);
            IJ.save(rgb, Paths.get(dir.toString(), 
                    new StringJoiner(".").
                            add(fn).
                            add("png").
                            toString()
                    ).toString()
            );
        } else {
            throw new IllegalStateException(
                "Save path for normalized images not defined"
            );
        }
    }

    /** 
     * Perform intensity normalization and color normalization.
     * 
     * @param input the input image to process
     * @return the normalized image
     * 
     */

    public ImagePlus getNormalized(ImagePlus input){
        ImagePlus img;
        // In the inverted flow, the raw input is color-normalized first. Its three channels are
        // converted to bytes without scaling and packed as R, G and B into one ColorProcessor,
        // which is then background-corrected. No intermediate images are saved on this path.
        if(Parameters.invertedFlow){
            ImageStack tmp = colCorrector.normalize(input);
            ColorProcessor cp = new ColorProcessor(input.getWidth(), input.getHeight());
            for(int i = 0; i < 3; i++)
                cp.setChannel(i+1, (ByteProcessor)tmp.getProcessor(i+1).convertToByte(false));

            img = bgCorrector.correct(new ImagePlus(input.getTitle(), cp));
            if(Parameters.dropBlue)
                removeBlue(img);
            adjustLevel(img);
        }
        else{
            // In the default flow, background correction comes first, then LBR with optional edge
            // correction, then color normalization.
            ImagePlus tmp = bgCorrector.correct(input);
            LBR lbr = new LBR(tmp, false);
            // --- Perform edge correction
            if(Parameters.imgBorder > 0){
                lbr.edgeCorrector(Parameters.imgBorder);
            }
            ImageStack result = colCorrector.normalize(lbr);
            // --- Save texture images
            if(path != null){
                // the saving is done before the level adjustition
                saveImage(tmp, input.getTitle());
                saveColorNormalize(result, input.getTitle());
            }
            // The result stays a channel stack rather than packed RGB. removeBlue and adjustLevel
            // therefore take their stack branches here.
            img = new ImagePlus(input.getTitle(), result);
            if(Parameters.dropBlue)
                removeBlue(img);
            adjustLevel(img);
        }
        return img;
    }
    /**
     * Drop blue hues from RGB image
     * 
     * @param rgb 
     */
    
    public void removeBlue(ImagePlus rgb){
        // Packed 24-bit RGB has its blue channel extracted, zeroed and written back. Any other
        // image is treated as a channel stack whose third slice is blue, so it needs at least
        // three slices.
        if(rgb.getBitDepth() == 24){
            ColorProcessor cp = (ColorProcessor)rgb.getProcessor();
            ByteProcessor bluep = cp.getChannel(3, /* ch = */ null);
            bluep.set(0.0);
            cp.setChannel(3, bluep);
        }
        else{
            ImageStack stack = rgb.getStack();
            ImageProcessor ip = stack.getProcessor(3);
            ip.set(0.0);
            stack.setProcessor(ip, 3);
        }
    }
    /**
     * Converts RGB image into gray scale one.
     * 
     * @param rgb the input image
     * @return a gray scale image
     */
    
    private ImagePlus rgb2gray(ImagePlus rgb){
        // Luma uses the BT.601 weights. For example, pixel (200, 100, 50) gives 0.2989·200 +
        // 0.587·100 + 0.114·50 = 124.18.
        ImageProcessor gp = new FloatProcessor(rgb.getWidth(), rgb.getHeight());
        ImageProcessor[] ip = new ImageProcessor[3];
        // A 32-bit image is read as a three-slice float stack. Any other depth is cast to
        // ColorProcessor, which fails for 8- or 16-bit input.
        if(rgb.getBitDepth() == 32){
            ImageStack stack = rgb.getStack();
            for(int i = 0; i < 3; i++)
                ip[i] = stack.getProcessor(i+1);
        }else{
            ColorProcessor cp = (ColorProcessor)rgb.getProcessor();
            for(int i = 0; i < 3; i++)
                ip[i] = cp.getChannel(i+1, /* ch = */ null);
        }
        // The index i is the linear pixel index, which is shared by the gray processor and all
        // three channels.
        for(int i = 0; i < gp.getPixelCount(); i++){
            double pix = 0.2989 * ip[0].getf(i) 
                       + 0.5870 * ip[1].getf(i) 
                       + 0.1140 * ip[2].getf(i);
            gp.setf(i, (float)pix);
        }
        return new ImagePlus(rgb.getTitle(), gp);
    }
    
    /**
     * Raises the mean gray level to 195/255 of the full range if it is below
     * @param rgb the input image
     */
    
    public void adjustLevel(ImagePlus rgb){
        // A packed RGB image holds 0 to 255, a stack of channels 0 to 1.
        boolean packed = rgb.getBitDepth() == 24;
        double meanThr = 195.d/255.d * (packed ? 255 : 1), scale;  // mean threshold
        ImagePlus grey = rgb2gray(rgb);
        ImageStatistics stats = grey.getStatistics();
        double meanGS = stats.mean;
        
        // Only images darker than the threshold are brightened. For example, a packed image with
        // mean gray 150 gets a scale of 195/150 = 1.3, so a channel value of 200 becomes 260 and
        // is clipped to 255. An image with a mean of 200 is left unchanged.
        if(meanGS < meanThr){
            scale = meanThr/meanGS;
            if(packed){
                // Each channel is scaled and clipped at 255.
                rgb.getProcessor().multiply(scale);
                return;
            }
            ImageStack stack = rgb.getStack();
            for(int i = 0; i < 3; i++){
                ImageProcessor proc = stack.getProcessor(i+1);
                proc.multiply(scale);
                // Caps float channels at 1. For example, a stack with mean 0.5 is scaled by about
                // 1.53, so a value of 0.8 would become about 1.22 and is clamped to 1.0.
                proc.max(1.0);
                stack.setProcessor(proc, i+1);
            }
        }
    }
}
