package app.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.concurrent.ThreadLocalRandom;

public class ThreadLocalRandomProviderTest {
    @Test
    public void getImplIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getImpl());
    }
}
