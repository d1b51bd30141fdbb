package corrector.bgcorrector;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.util.function.Function;

/**
 * Background correction of an RGB image, channel by channel.
 *
 */
public class Corrector {

    private final Function<FloatProcessor, FloatProcessor> corrector;
    private final int border;
    private final int offset;

    /**
     * @param corrector the correction of one channel
     * @param border width of the mirrored frame added around each channel, so that the
     * background estimate reaches the image edges
     * @param offset value added to every corrected pixel
     */
    public Corrector(Function<FloatProcessor, FloatProcessor> corrector, int border, int offset){
        this.corrector = corrector;
        this.border = border;
        this.offset = offset;
    }

    /**
     * @param input the RGB image, which is not changed
     * @return the corrected RGB image, titled as the input
     */
    public ImagePlus correct(ImagePlus input){
        ColorProcessor cp = (ColorProcessor)input.getProcessor();
        int w = cp.getWidth(), h = cp.getHeight();
        ColorProcessor out = new ColorProcessor(w, h);
        for(int c = 0; c < 3; c++){
            FloatProcessor channel = cp.toFloat(c, null);
            FloatProcessor padded = new FloatProcessor(w + 2*border, h + 2*border);
            for(int y = 0; y < padded.getHeight(); y++)
                for(int x = 0; x < padded.getWidth(); x++)
                    padded.setf(x, y, channel.getf(mirror(x - border, w), mirror(y - border, h)));
            FloatProcessor corrected = corrector.apply(padded);
            corrected.setRoi(border, border, w, h);
            FloatProcessor cropped = (FloatProcessor)corrected.crop();
            cropped.add(offset);
            out.setPixels(c, cropped);
        }
        return new ImagePlus(input.getTitle(), out);
    }

    // Index reflected at the image edges: -1 reads 0, n reads n-1.
    private static int mirror(int i, int n){
        return i < 0 ? -i - 1 : (i >= n ? 2*n - 1 - i : i);
    }
}
