/*
 * Checks that StatsReporter.onActivityStarted returns true only for the first start after all
 * started screens have stopped. A stop during a configuration change does not count as going to
 * the background. The static state is reset first, so screens left by other tests don't skew it.
 */
package com.zenmenix.bbsframework;

import android.app.Activity;

import com.zenmenix.bbsframework.stats.StatsReporter;
import com.zenmenix.tianya.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the framework's utilities and hooks rest on. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    @Test
    public void statsReporterTellsComingBackFromMovesAndRotation() throws Exception {
        AppTestBase.resetStats();
        Activity a = new Activity(), b = new Activity();
        Activity rotating = new Activity() {
            @Override
            public boolean isChangingConfigurations() {
                return true;
            }
        };

        assertFalse("the launch is no return", StatsReporter.onActivityStarted(a));
        assertFalse(StatsReporter.onActivityStarted(b));
        StatsReporter.onActivityStopped(a);
        StatsReporter.onActivityStopped(b);
        assertTrue("back from the background", StatsReporter.onActivityStarted(b));
        assertFalse("only the first start after it", StatsReporter.onActivityStarted(a));
        StatsReporter.onActivityStopped(a);
        StatsReporter.onActivityStopped(b);
        // Both screens had stopped, so this start is a return; rotating then stops while changing
        // configuration, so a's next start is not one.
        assertTrue(StatsReporter.onActivityStarted(rotating));
        StatsReporter.onActivityStopped(rotating);
        assertFalse("a rotated screen starts again", StatsReporter.onActivityStarted(a));
    }
}
