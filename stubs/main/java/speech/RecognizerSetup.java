/*
 * Every setting is dropped and getRecognizer loads no model, where a real setup configures the
 * recognizer from them.
 */
package speech;

import java.io.File;
import java.io.IOException;

/**
 * Part of the speech-engine stand-in (the engine is served by no registry here): collects the
 * engine settings and makes the Recognizer. The stand-in needs no model, so the settings are only
 * taken.
 */
public class RecognizerSetup {

    public static RecognizerSetup defaultSetup() {
        return new RecognizerSetup();
    }

    public RecognizerSetup setAcousticModel(File model) {
        return this;
    }

    public RecognizerSetup setDictionary(File dictionary) {
        return this;
    }

    public RecognizerSetup setKwsThreshold(float threshold) {
        return this;
    }

    public RecognizerSetup setBoolean(String key, boolean value) {
        return this;
    }

    public Recognizer getRecognizer() throws IOException {
        return new Recognizer();
    }
}
