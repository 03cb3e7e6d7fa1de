/*
 * Checks that ThreadLocalRandomProvider.getImpl() returns the very instance that
 * ThreadLocalRandom.current() gives the calling thread, not a new generator.
 */
package app.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadLocalRandom;

/** Under Robolectric, so that Kotlin's Random looks up android.os.Build inside the sandbox. */
@RunWith(RobolectricTestRunner.class)
public class ThreadLocalRandomProviderTest {
    @Test
    public void getImplIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getImpl());
    }
}
