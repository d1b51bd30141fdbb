package IsletJ.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

/**
 * Conversion of channel stacks into RGB images.
 *
 */
public class RGB2Img {

    /**
     * Packs three float slices R, G, B with values 0 to 1 into one RGB image.
     *
     * @param stack the channel slices
     * @return the RGB image, channels times 255, rounded and clipped to 0–255
     */
    public static ColorProcessor stack2color(ImageStack stack){
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        for(int i = 0; i < 3; i++){
            FloatProcessor channel = (FloatProcessor)stack.getProcessor(i+1).duplicate();
            channel.multiply(255);
            cp.setPixels(i, channel);
        }
        return cp;
    }
}
