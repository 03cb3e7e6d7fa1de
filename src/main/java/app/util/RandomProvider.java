package app.util;

import java.util.Random;

/**
 * Hands out a Random to its caller.
 */
public abstract class RandomProvider {
    public abstract Random newRandom();
}
