/*
 * Checks MotionDetector and FrameDecoder on small hand-built frames. The frame() helper gives 100
 * luma values, with the first few raised by a step. Each detectMotion call compares its frame with
 * the one before and becomes the new reference. getMotionLevel then gives the percentage of pixels
 * that changed beyond the noise threshold, and the sensitivity decides which percentage counts as
 * motion.
 */
package motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MotionDetectorTest {

    /** A 10×10 luma frame of base, with the first changed pixels raised by step. */
    private static int[] frame(int base, int changed, int step) {
        int[] pixels = new int[100];
        Arrays.fill(pixels, base);
        for (int i = 0; i < changed; i++) {
            pixels[i] = base + step;
        }
        return pixels;
    }

    @Test
    public void firstFrameAndNewSizeOnlySetTheReference() {
        MotionDetector detector = new MotionDetector();
        // The first frame only becomes the reference: no motion and level 0.
        assertFalse(detector.detectMotion(frame(50, 0, 0), 10, 10));
        assertEquals(0, detector.getMotionLevel());
        // A 5×10 frame differs in size from the reference, so it too only replaces it.
        assertFalse(detector.detectMotion(new int[50], 5, 10));
        assertEquals(0, detector.getMotionLevel());
    }

    @Test
    public void levelIsShareOfChangedPixelsAndSensitivitySetsTheMark() {
        MotionDetector detector = new MotionDetector();
        detector.detectMotion(frame(50, 0, 0), 10, 10);
        // Sensitivity 50 needs more than 12.5 % of the pixels to change.
        assertFalse(detector.detectMotion(frame(50, 10, 100), 10, 10));
        assertEquals(10, detector.getMotionLevel());
        // Against the previous frame, whose first 10 pixels were raised, only pixels 10 to 29
        // differ: 20 of 100 gives level 20, above 12.5 %.
        assertTrue(detector.detectMotion(frame(50, 30, 100), 10, 10));
        assertEquals(20, detector.getMotionLevel());

        // Each frame is compared with the one before it, not the first.
        assertFalse(detector.detectMotion(frame(50, 30, 100), 10, 10));
        assertEquals(0, detector.getMotionLevel());

        // At sensitivity 100, one changed pixel is enough: pixel 29, against the 30-pixel frame
        // before.
        detector.setSensitivity(100);
        assertTrue(detector.detectMotion(frame(50, 29, 100), 10, 10));
        detector.setSensitivity(0);
        // At sensitivity 0, the 24 changed pixels (5 to 28) are not enough.
        assertFalse(detector.detectMotion(frame(50, 5, 100), 10, 10));
    }

    @Test
    public void lumaNoiseUpToThresholdIsNoChange() {
        MotionDetector detector = new MotionDetector();
        detector.setSensitivity(100);
        detector.detectMotion(frame(50, 0, 0), 10, 10);
        // All 100 pixels rise by 25 and still count as unchanged. The next frame, 49 against the
        // new reference of 75, differs by 26 everywhere and is motion.
        assertFalse(detector.detectMotion(frame(50, 100, 25), 10, 10));
        assertTrue(detector.detectMotion(frame(50, 100, -1), 10, 10));
    }

    @Test
    public void decoderReadsUnsignedLumaAndRejectsShortFrames() {
        // A 2×2 NV21 frame holds 4 luma bytes followed by 2 chroma bytes, and only the luma plane
        // is decoded.
        byte[] nv21 = new byte[6];
        nv21[0] = (byte) 200;
        nv21[3] = 7;
        // (byte) 200 is stored as −56 and must come back as 200.
        assertEquals(Arrays.toString(new int[]{200, 0, 0, 7}), Arrays.toString(FrameDecoder.decode(nv21, 2, 2)));
        // 3 bytes cannot hold 4 luma values, so the result is null; a null frame also gives null.
        assertNull(FrameDecoder.decode(new byte[3], 2, 2));
        assertNull(FrameDecoder.decode(null, 2, 2));
    }
}
