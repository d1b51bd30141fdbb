package corrector.lbr;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

/**
 * The three colour channels of a background-corrected RGB image as float planes.
 *
 */
public class LBR {

    private final FloatProcessor[] channels = new FloatProcessor[3];

    /**
     * @param rgb the background-corrected RGB image
     * @param smooth whether each channel is smoothed by a 3x3 mean
     */
    public LBR(ImagePlus rgb, boolean smooth){
        ColorProcessor cp = (ColorProcessor)rgb.getProcessor();
        for(int i = 0; i < 3; i++){
            channels[i] = cp.toFloat(i, null);
            if(smooth) channels[i].smooth();
        }
    }

    /**
     * @param i 0 for red, 1 for green, 2 for blue
     * @return the channel, values 0–255
     */
    public FloatProcessor getChannel(int i){
        return channels[i];
    }

    /**
     * Gives each pixel in the band of the given width along the four edges the value of the
     * nearest pixel just inside the band.
     *
     * @param border width of the band in pixels
     */
    public void edgeCorrector(int border){
        for(FloatProcessor fp : channels){
            int w = fp.getWidth(), h = fp.getHeight();
            for(int y = 0; y < h; y++)
                for(int x = 0; x < w; x++)
                    if(x < border || y < border || x >= w - border || y >= h - border)
                        fp.setf(x, y, fp.getf(
                            Math.min(Math.max(x, border), w - 1 - border),
                            Math.min(Math.max(y, border), h - 1 - border)
                        ));
        }
    }
}
