package uk.co.solvalia.scorehelper.midi;

/**
 * Can be called more than once, and from SightReader's constructor.
 */
public interface SightReaderFinishedListener {
    /** Called when we finish sight reading. */
    void onFinished();
}
