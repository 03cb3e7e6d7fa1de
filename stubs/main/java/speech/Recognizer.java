package speech;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Stand-in for the speech engine's recognizer (the engine is served by no registry here). It
 * recognises no audio: hear(text) gives it what was said, and every listening recognizer whose
 * current keyphrase search finds its phrase among the words of that text reports the phrase to its
 * listeners through onResult, on the main thread.
 */
public class Recognizer {

    private static final List<Recognizer> live = new ArrayList<>();

    private final List<RecognizerListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private String search;
    private boolean listening;

    Recognizer() {
        synchronized (live) {
            live.add(this);
        }
    }

    /**
     * Text said within reach of the microphone.
     */
    public static void hear(String text) {
        String words = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9']+", " ").trim() + " ";
        List<Recognizer> recognizers;
        synchronized (live) {
            recognizers = new ArrayList<>(live);
        }
        for (final Recognizer recognizer : recognizers) {
            final String phrase = recognizer.listening ? recognizer.keyphrases.get(recognizer.search) : null;
            // A phrase fires only when it appears as whole words of the given text, with case and
            // punctuation dropped and no threshold or score applied; a keyphrase engine matches
            // what it hears in audio instead.
            if (phrase != null && words.contains(" " + phrase.toLowerCase(Locale.ROOT) + " ")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (RecognizerListener listener : new ArrayList<>(recognizer.listeners)) {
                            listener.onResult(new Hypothesis(phrase));
                        }
                    }
                });
            }
        }
    }

    public void addListener(RecognizerListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        keyphrases.put(name, phrase);
    }

    public void startListening() {
        listening = true;
    }

    /**
     * Switches to the named search and listens with it.
     */
    public void setSearch(String name) {
        search = name;
        listening = true;
    }

    public void stopListening() {
        listening = false;
    }

    public void shutdown() {
        listening = false;
        listeners.clear();
        synchronized (live) {
            live.remove(this);
        }
    }
}
