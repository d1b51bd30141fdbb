package segmentation;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import imagescience.feature.Edges;
import imagescience.image.Image;

/**
 * Extractor of edges from input image using the edge detector of
 * the ImageJ plugin ImageScience, following steps are performed:
 * Edge detection, thresholding and clearing of the image border.
 * 
 */
public class Edge {
    
    public Edge(){}
    
    /**
     * Performs operations mentioned in the class documentation and
     * returns image with extracted edges.
     * 
     * @param img the input gray scale image
     * @param threshold the cut, relative to the maximum edge strength
     * @return image with extracted edges
     */
    public ImagePlus getEdges(ImagePlus img, double threshold){
        
        // 1. Border width to clear
        int w = img.getWidth(), h = img.getHeight(), e = 4;
        ImageProcessor t, ip = img.getProcessor().convertToByte(/* doScaling = */ false);
        // 2. Edge detection
        ImagePlus edge = new Edges().run(Image.wrap(img), 3.0d, true).imageplus();
        // 3. Binary thresholding
        ip = edge.getProcessor();
        // Strengths are divided by the maximum so the threshold is relative: with a maximum
        // of 40 and a threshold of 0.15, a pixel of 8 becomes 0.2 and is kept.
        double max = ip.getStatistics().max;
        ip.multiply(1.d/max);
        float[] pixels = (float[])ip.getPixels();
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] > threshold ? 255.f : 0.f;
        ip.setPixels(pixels);
        // Converted without scaling, so the values stay exactly 0 and 255.
        edge.setProcessor(ip.convertToByte(/* doScaling = */ false));
        // 4. Clearing of the border
        t = new ByteProcessor(w, h);
        ip = edge.getProcessor();
        // Only the interior is copied into a zeroed image: for 100x80 that is a 92x72 area at (4,
        // 4), so the outer 4 pixels are cleared.
        ip.setRoi(new Roi(e, e, w-2*e, h-2*e));
        t.copyBits(ip.crop(), e, e, Blitter.COPY);
        edge.setProcessor(t);
        return edge;
    }
}
