package speech;

import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Part of the speech-engine stand-in (the engine is served by no registry here): what a
 * Recognizer reports to. Calls arrive on the main thread.
 */
public interface RecognizerListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
