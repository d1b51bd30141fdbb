/*
 * Checks Edge.getEdges on two discs of radius 18 with steps of 200 and 40 over the ground. The
 * output must be binary with a zero 4-pixel frame, and each edge pixel must lie within 2.5 of a
 * disc's circle. The weak step is 0.2 of the strong one. Its ring must survive threshold 0.15 but
 * be gone at 0.5, and the 0.5 run must still find the strong ring.
 */
package segmentation;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import org.junit.Test;

public class EdgeTest {

    @Test
    public void thinRingsAtDiscBoundariesAboveTheRelativeThreshold(){
        // A strong disc at x = 35 and a weak one at x = 85, both of radius 18, on a dark ground.
        ByteProcessor bp = new ByteProcessor(120, 80);
        for(int y = 0; y < 80; y++)
            for(int x = 0; x < 120; x++)
                bp.set(x, y, Math.hypot(x - 35, y - 40) < 18 ? 220 : Math.hypot(x - 85, y - 40) < 18 ? 60 : 20);
        ByteProcessor low = (ByteProcessor)new Edge().getEdges(new ImagePlus("d", bp), 0.15).getProcessor();
        ByteProcessor high = (ByteProcessor)new Edge().getEdges(new ImagePlus("d", bp), 0.5).getProcessor();

        int nLow = 0, nHigh = 0, nWeak = 0;
        for(int y = 0; y < 80; y++)
            for(int x = 0; x < 120; x++){
                int v = low.get(x, y);
                assertTrue(v == 0 || v == 255);
                if(x < 4 || y < 4 || x >= 116 || y >= 76)
                    assertEquals(0, v);
                if(v == 255){
                    nLow++;
                    double r = Math.min(Math.hypot(x - 35, y - 40), Math.hypot(x - 85, y - 40));
                    assertEquals(18, r, 2.5);
                    // The centres are 50 apart, and each ring stays within about 20.5 of its own
                    // centre. So x = 60 separates the rings.
                    if(x > 60) nWeak++;
                }
                if(high.get(x, y) == 255){
                    nHigh++;
                    assertTrue(x < 60);
                }
            }
        // The circumference is about 113 pixels. Counts between about 79 and 170 mean one roughly
        // one-pixel-thick, mostly closed ring.
        double circle = 2*Math.PI*18;
        assertTrue(nWeak > 0.7*circle && nWeak < 1.5*circle);
        assertTrue(nHigh > 0.7*circle && nHigh < 1.5*circle);
        // Raising the threshold must drop pixels, here the whole weak ring.
        assertTrue(nHigh < nLow);
    }
}
