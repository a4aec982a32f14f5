/*
 * Runs the app from its launcher to the hot list under Robolectric and prints each stage instead
 * of asserting: the splash's next screen, the tab titles, then each hot post's title and author.
 * The forum server goes up before any activity is built and comes down in the finally block, so it
 * is stopped even when a step throws.
 */
package com.zenmenix.tianya;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenmenix.bbsframework.adapter.ActivityListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.tianya.activity.SplashActivity;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import forumstub.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. Starts the forum site's stand-in server, launches the launcher
 * SplashActivity, lets the splash hand over to the main tab screen and prints what it shows.
 * Robolectric's tab host starts no tab content, so the host starts the first tab itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForumServer server = ForumServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Permissions are granted on the shadow application before any activity is built.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Runs the main looper's tasks due within three seconds of simulated time; if the
            // splash starts nothing by then, getNextStartedActivity gives null and the next line
            // throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("splash hands over to: " + next.getComponent().getClassName());

            // The main screen is built from the splash's own intent, so whatever that intent
            // carries reaches it.
            TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class, next).setup().get();
            TabWidget tabs = main.getTabWidget();
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // The indicators can be read from the TabWidget because TabIndicatorShadow moves
                // each one there.
                titles.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
            }
            System.out.println("tabs:" + titles);

            TianyaHotActivity hot = Screens.open(TianyaHotActivity.class, new Intent(main, TianyaHotActivity.class));
            ActivityListAdapter<?> rows = Screens.waitForRows(hot, 1);
            System.out.println("hot posts:");
            for (int i = 0; i < Screens.shownCount(rows); i++) {
                BBSPost post = (BBSPost) rows.getItem(i);
                System.out.println("  " + post.getTitle() + " / " + post.getAuthor());
            }
        } finally {
            // In finally, so the server is stopped on success and on failure alike.
            server.stop();
        }
    }
}
