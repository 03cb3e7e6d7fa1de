/*
 * Gives Kotlin's AbstractPlatformRandom the calling thread's ThreadLocalRandom as its backing
 * java.util.Random. As a result, each thread draws from its own generator.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Kotlin's null-check intrinsic throws if current() returns null, and the message names
        // the expression.
        Intrinsics.checkNotNullExpressionValue(random, "current()");
        return random;
    }

}
