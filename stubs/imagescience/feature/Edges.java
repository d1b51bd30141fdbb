// Stand-in for ImageScience's Edges, which no registry reached here serves: only what
// segmentation.Edge calls.
package imagescience.feature;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import imagescience.image.Image;

/**
 * Edge strength: the gradient magnitude of the Gaussian-smoothed image.
 *
 */
public class Edges {

    /**
     * @param image a gray image
     * @param scale standard deviation of the Gaussian in pixels
     * @param nonmaxsup whether pixels that are no maximum along their gradient are set to 0
     * @return a 32-bit image of the input's size
     */
    public Image run(Image image, double scale, boolean nonmaxsup){
        ImagePlus imp = image.imageplus();
        FloatProcessor fp = (FloatProcessor)imp.getProcessor().convertToFloat().duplicate();
        new GaussianBlur().blurGaussian(fp, scale, scale, 0.002);
        int w = fp.getWidth(), h = fp.getHeight();
        FloatProcessor gx = new FloatProcessor(w, h), gy = new FloatProcessor(w, h);
        FloatProcessor mag = new FloatProcessor(w, h);
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++){
                float dx = (fp.getf(Math.min(x+1, w-1), y) - fp.getf(Math.max(x-1, 0), y)) / 2;
                float dy = (fp.getf(x, Math.min(y+1, h-1)) - fp.getf(x, Math.max(y-1, 0))) / 2;
                gx.setf(x, y, dx);
                gy.setf(x, y, dy);
                mag.setf(x, y, (float)Math.sqrt(dx*dx + dy*dy));
            }
        FloatProcessor out = mag;
        if(nonmaxsup){
            out = new FloatProcessor(w, h);
            for(int y = 0; y < h; y++)
                for(int x = 0; x < w; x++){
                    float m = mag.getf(x, y);
                    if(m == 0) continue;
                    // Neighbours one pixel away along the gradient, interpolated.
                    double ux = gx.getf(x, y) / m, uy = gy.getf(x, y) / m;
                    if(m > mag.getInterpolatedPixel(x + ux, y + uy)
                            && m >= mag.getInterpolatedPixel(x - ux, y - uy))
                        out.setf(x, y, m);
                }
        }
        return Image.wrap(new ImagePlus(imp.getTitle(), out));
    }
}
