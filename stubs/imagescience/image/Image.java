// Stand-in for ImageScience's Image, which no registry reached here serves: only what
// segmentation.Edge calls.
package imagescience.image;

import ij.ImagePlus;

/**
 * An image handed to or returned by an ImageScience operation.
 *
 */
public class Image {

    private final ImagePlus imp;

    private Image(ImagePlus imp){
        this.imp = imp;
    }

    public static Image wrap(ImagePlus imp){
        return new Image(imp);
    }

    public ImagePlus imageplus(){
        return imp;
    }
}
