package corrector.bgcorrector;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

import java.util.function.Function;

/**
 * Background correction of one channel by ImageJ's sliding paraboloid.
 *
 */
public class ParaboloidCorrector implements Function<FloatProcessor, FloatProcessor> {

    private final double radius;
    private final boolean lightBackground;

    public ParaboloidCorrector(double radius, boolean lightBackground){
        this.radius = radius;
        this.lightBackground = lightBackground;
    }

    /**
     * @param channel the channel with values 0–255
     * @return a corrected copy of the channel
     */
    @Override
    public FloatProcessor apply(FloatProcessor channel){
        FloatProcessor fp = (FloatProcessor)channel.duplicate();
        new BackgroundSubtracter().rollingBallBackground(
            fp, radius, /* createBackground = */ false, lightBackground,
            /* useParaboloid = */ true, /* doPresmooth = */ true, /* correctCorners = */ true
        );
        // On a float image ImageJ leaves the background at 0; a light background is lifted
        // to 255, as ImageJ does on 8-bit images.
        if(lightBackground)
            fp.add(255);
        return fp;
    }
}
