/*
 * Keeps the last frame as its reference between calls. detectMotion, which is synchronized,
 * compares against that reference, replaces it and records the level. Sensitivity and level are
 * volatile, so setSensitivity and getMotionLevel are not locked and a read from another thread
 * sees the latest write.
 */
package motion;

/**
 * Compares each frame's luma with the previous frame's. A pixel counts as changed when its luma
 * moved by more than PIXEL_THRESHOLD; the motion level is the share of changed pixels in percent
 * (0–100). Motion is detected when the level exceeds (100 - sensitivity) / 4, so sensitivity 50
 * needs more than 12.5 % of the picture to change and sensitivity 100 any changed pixel.
 * The first frame, and a frame of another size, only become the new reference.
 */
public class MotionDetector {

    /**
     * The test is strictly greater, so a luma difference must be 26 or more to count.
     */
    private static final int PIXEL_THRESHOLD = 25;

    private volatile int sensitivity = 50;
    private volatile int motionLevel = 0;
    /**
     * The caller's array itself is kept, not a copy, so later writes into that array change the
     * reference used for the next comparison.
     */
    private int[] previous;
    private int previousWidth, previousHeight;

    /**
     * Sensitivity from 0 (least) to 100 (most); values outside are clamped.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = Math.max(0, Math.min(100, sensitivity));
    }

    public synchronized boolean detectMotion(int[] pixels, int width, int height) {
        if (previous == null || width != previousWidth || height != previousHeight) {
            previous = pixels;
            previousWidth = width;
            previousHeight = height;
            motionLevel = 0;
            return false;
        }
        int size = width * height;
        int changed = 0;
        for (int i = 0; i < size; i++) {
            if (Math.abs(pixels[i] - previous[i]) > PIXEL_THRESHOLD) {
                changed++;
            }
        }
        previous = pixels;
        // The long multiplication keeps changed*100 from overflowing int on large frames. For
        // example, 40000 changed pixels out of 640*480 = 307200 gives 4000000 / 307200 = 13 after
        // truncation.
        motionLevel = (int) (changed * 100L / size);
        // Detection uses the unrounded share, so it can disagree with the truncated level. At
        // sensitivity 50, 12.9 % is stored as level 12 yet still passes the 12.5 threshold. At
        // sensitivity 0 the threshold is 25 %.
        return changed * 100.0 / size > (100 - sensitivity) / 4.0;
    }

    /**
     * The level of the last compared frame, 0–100.
     */
    public int getMotionLevel() {
        return motionLevel;
    }
}
