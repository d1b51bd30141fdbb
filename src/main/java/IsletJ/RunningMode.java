package IsletJ;

/**
 * Whether images are prepared for training or for an ordinary segmentation run.
 *
 */
public enum RunningMode {
    TRAINING,
    SEGMENTATION
}
