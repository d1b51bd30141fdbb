package corrector.colorcorrector;

import corrector.lbr.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

/**
 * Removes the colour cast of the light background: each channel is divided by its
 * background level, the channel's mode.
 *
 */
public class ColorCorrector {

    public ColorCorrector(){
    }

    /**
     * @param lbr the channels of a background-corrected image
     * @return float slices R, G, B; the background comes out about 1
     */
    public ImageStack normalize(LBR lbr){
        ImageStack stack = new ImageStack(lbr.getChannel(0).getWidth(), lbr.getChannel(0).getHeight());
        for(int i = 0; i < 3; i++)
            stack.addSlice(normalize(lbr.getChannel(i), 1));
        return stack;
    }

    /**
     * @param rgb an RGB image
     * @return float slices R, G, B; the background comes out about 255
     */
    public ImageStack normalize(ImagePlus rgb){
        ColorProcessor cp = (ColorProcessor)rgb.getProcessor();
        ImageStack stack = new ImageStack(cp.getWidth(), cp.getHeight());
        for(int i = 0; i < 3; i++)
            stack.addSlice(normalize(cp.toFloat(i, null), 255));
        return stack;
    }

    // A copy of the channel scaled so that its mode becomes the given level.
    private static FloatProcessor normalize(FloatProcessor channel, double level){
        FloatProcessor fp = (FloatProcessor)channel.duplicate();
        fp.multiply(level / channel.convertToByte(false).getStats().mode);
        return fp;
    }
}
