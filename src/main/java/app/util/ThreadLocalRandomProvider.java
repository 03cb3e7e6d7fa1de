package app.util;

import app.checks.Checks;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {
    @Override
    public Random newRandom() {
        // The returned instance belongs to the calling thread and must not be shared across
        // threads.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Checks.checkValue(random, "current()");
        return random;
    }

}
