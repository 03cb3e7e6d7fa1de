/*
 * Carries only the heard text, where pocketsphinx's Hypothesis also reports a score and a
 * probability.
 */
package edu.cmu.pocketsphinx;

/**
 * Stand-in for the pocketsphinx speech engine's Hypothesis, which no registry serves here: the
 * text the recognizer heard, as speech.Recognizer (a stand-in too) reports it.
 */
public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
