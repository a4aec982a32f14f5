package com.zenmenix.tianya;

import android.Manifest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenmenix.bbsframework.stats.StatsReporter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import forumstub.ForumServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test with the forum site's stand-in server up and the app's permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ForumServer server;

    @Before
    public void startServer() throws IOException {
        server = ForumServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** StatsReporter is static; screens other tests left started would keep the app "in front". */
    public static void resetStats() throws Exception {
        Field started = StatsReporter.class.getDeclaredField("started");
        started.setAccessible(true);
        ((Set<?>) started.get(null)).clear();
        Field background = StatsReporter.class.getDeclaredField("inBackground");
        background.setAccessible(true);
        background.setBoolean(null, false);
    }

    /** Runs the main looper until the condition holds (background loaders finish meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
