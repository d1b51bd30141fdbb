/*
 * Checks the two border treatments on a colour ramp. Corrector pads each channel by mirroring,
 * applies the channel correction, crops back and adds the offset; with an identity correction its
 * output must be the input plus the offset, and the input must be left unchanged.
 * LBR.edgeCorrector must replace the edge band with the nearest inner value.
 */
package corrector;

import static org.junit.Assert.*;

import corrector.bgcorrector.Corrector;
import corrector.lbr.LBR;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import org.junit.Test;

public class BorderTest {

    /** Red rises with x, green with y, blue is 250. */
    static ColorProcessor ramp(){
        ColorProcessor cp = new ColorProcessor(20, 16);
        for(int y = 0; y < 16; y++)
            for(int x = 0; x < 20; x++)
                cp.putPixel(x, y, new int[]{10*x, 10*y, 250});
        return cp;
    }

    @Test
    public void correctorCropsThePaddedChannelsBackInPlaceAndKeepsTheInput(){
        ColorProcessor cp = ramp();
        // The identity correction makes any misplaced mirroring or crop show up. Pixel x = 0 sits
        // at padded x = 4, which mirrors back to x = 0, so red should read 0 + 10 = 10.
        ImagePlus out = new Corrector(fp -> fp, 4, 10).correct(new ImagePlus("t", cp));
        assertEquals("t", out.getTitle());
        ColorProcessor result = (ColorProcessor)out.getProcessor();
        for(int y = 0; y < 16; y++)
            for(int x = 0; x < 20; x++){
                // The offset is added to each channel and 250 + 10 is clipped to 255.
                assertArrayEquals(new int[]{10*x + 10, 10*y + 10, 255}, result.getPixel(x, y, null));
                // The input's own pixels must still hold the plain ramp.
                assertArrayEquals(new int[]{10*x, 10*y, 250}, cp.getPixel(x, y, null));
            }
    }

    @Test
    public void edgeCorrectorGivesTheBandTheNearestInnerValue(){
        LBR lbr = new LBR(new ImagePlus("t", ramp()), false);
        lbr.edgeCorrector(3);
        for(int y = 0; y < 16; y++)
            for(int x = 0; x < 20; x++){
                // Width 20 and band 3 leave inner columns 3 to 16, so column 0 reads 30 and column
                // 19 reads 160. Height 16 leaves inner rows 3 to 12 for green.
                assertEquals(10*Math.min(Math.max(x, 3), 16), lbr.getChannel(0).getf(x, y), 0);
                assertEquals(10*Math.min(Math.max(y, 3), 12), lbr.getChannel(1).getf(x, y), 0);
            }
    }
}
