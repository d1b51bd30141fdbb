package example;

import IsletJ.RunningMode;
import IsletJ.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;

import inputprocessor.ImageNormalizerWorker;
import inputprocessor.IsletNormalizer;

import segmentation.Edge;

import java.io.File;
import java.util.List;

/**
 * Example caller: normalizes an RGB image or stack and extracts edges from its first slice.
 * Usage: NormalizeExample <rgb image or stack> <output folder>
 *
 */
public class NormalizeExample {

    public static void main(String[] args) throws Exception {
        if(args.length < 2){
            System.err.println("usage: NormalizeExample <rgb image or stack> <output folder>");
            System.exit(1);
        }
        ImagePlus imp = new File(args[0]).canRead() ? IJ.openImage(args[0]) : null;
        if(imp == null || imp.getBitDepth() != 24){
            System.err.println("cannot read an RGB image from " + args[0]);
            System.exit(1);
        }
        File out = new File(args[1]);
        out.mkdirs();
        String name = imp.getShortTitle();

        // --- The first slice alone
        IsletNormalizer normalizer = new IsletNormalizer();
        normalizer.setSavePath(out.getPath());
        ImagePlus first = normalizer.getNormalized(new ImagePlus(name, imp.getStack().getProcessor(1)));
        ImagePlus rgb = new ImagePlus(name, RGB2Img.stack2color(first.getStack()));
        save(rgb, new File(out, name + "_normalized.png"));

        // --- Every slice, in the background
        ImageNormalizerWorker worker = new ImageNormalizerWorker(imp, RunningMode.SEGMENTATION);
        worker.setSavePath(out.getPath());
        worker.execute();
        List<ImagePlus> slices = worker.get();
        for(int i = 0; i < slices.size(); i++)
            save(new ImagePlus(name, RGB2Img.stack2color(slices.get(i).getStack())),
                 new File(out, name + "_slice" + (i+1) + "_normalized.png"));

        // --- Edges of the gray first slice
        ImagePlus gray = new ImagePlus(name, rgb.getProcessor().convertToByte(false));
        save(new Edge().getEdges(gray, 0.15), new File(out, name + "_edges.png"));
        // ImageJ's saving starts AWT threads that would keep the program alive.
        System.exit(0);
    }

    private static void save(ImagePlus img, File file){
        IJ.save(img, file.getPath());
        System.out.println(file.getPath());
    }
}
