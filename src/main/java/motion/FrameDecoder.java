package motion;

/**
 * Turns a camera preview frame in the default NV21 layout (a full-size Y plane followed by the
 * interleaved V/U plane at quarter size) into one luma value (0–255) per pixel, row by row.
 * Motion detection needs only brightness, so the colour plane is not read.
 */
public class FrameDecoder {

    /**
     * Returns width*height luma values, or null when the frame is missing or too short for the
     * given size.
     */
    public static int[] decode(byte[] frame, int width, int height) {
        int size = width * height;
        // A non-positive size or a frame shorter than width*height gives null rather than an
        // exception, so callers must check the result.
        if (frame == null || width <= 0 || height <= 0 || frame.length < size) {
            return null;
        }
        int[] luma = new int[size];
        for (int i = 0; i < size; i++) {
            // Masking with 0xff undoes the sign extension of Java's signed byte, so byte -1
            // becomes 255, not -1.
            luma[i] = frame[i] & 0xff;
        }
        return luma;
    }
}
