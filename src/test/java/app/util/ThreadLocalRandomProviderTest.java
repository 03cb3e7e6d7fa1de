package app.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.checks.Checks;

import org.junit.Test;

import java.util.concurrent.ThreadLocalRandom;

public class ThreadLocalRandomProviderTest {
    @Test
    public void newRandomIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().newRandom());
    }

    @Test
    public void checkValueFailsOnNullNamingTheValue() {
        Checks.checkValue(new Object(), "present");
        try {
            Checks.checkValue(null, "current()");
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("current()"));
        }
    }
}
