package speech;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Part of the speech-engine stand-in (the engine and its model files are served by no registry
 * here): returns the app's folder for the engine files. The stand-in engine reads no file, so
 * nothing is copied into it.
 */
public class AssetSync {

    private final Context context;

    public AssetSync(Context context) {
        this.context = context;
    }

    public File sync() throws IOException {
        File dir = new File(context.getFilesDir(), "sync");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }
}
