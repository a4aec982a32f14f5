package com.zenmenix.bbsframework;

import android.app.Activity;

import com.zenmenix.bbsframework.stats.StatsReporter;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules issue 4's utilities and hooks rest on. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    @Test
    public void stringUtilsFindGivesNullWithoutMatchAndMatchesFindsAnywhere() {
        // the patterns the thread screen, the reply check and the reply page use
        assertEquals("free", StringUtils.find("http://bbs.tianya.cn/post-free-10001-2.shtml", "post-(\\S+)-(\\S+)-", 1));
        assertNull(StringUtils.find("http://bbs.tianya.cn/post-free-10001", "-(\\d+).shtml", 1));
        assertNull(StringUtils.find(null, "\"code\":(-?\\d+)", 1));
        assertTrue(StringUtils.matches("https://bbs.tianya.cn/m/post-free-10001-1.shtml", "bbs.tianya.cn/m/post-\\S+-\\d+"));
        assertFalse(StringUtils.matches("https://bbs.tianya.cn/post-free-10001-1.shtml", "bbs.tianya.cn/m/post-\\S+-\\d+"));
        assertFalse(StringUtils.matches(null, "bbs"));
    }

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
        assertTrue(StatsReporter.onActivityStarted(rotating));
        StatsReporter.onActivityStopped(rotating);
        assertFalse("a rotated screen starts again", StatsReporter.onActivityStarted(a));
    }
}
