/*
 * Tests data-layer rules. An AsyncLoader that is cancelled reaches only onCancelled, and one whose
 * host has been collected gets no callback. ConfigStore paces and resets its interstitial counter.
 * The image folder is saved and read under one key, with a default for an empty value. Reading
 * history keeps each thread once, newest first, within the set size.
 */
package com.zenmenix.bbsframework;

import android.os.AsyncTask;
import android.os.Looper;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.zenmenix.tianya.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the data layer that the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /** A loader whose background work waits to be released and that records the hooks it reached. */
    private static class Recorder extends AsyncLoader<Void, Void, String, Object> {
        /**
         * Synchronized because the hooks on the main looper and the test thread both touch it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        Recorder(Object host) {
            super(host);
        }

        @Override
        protected String doInBackground(Object host, Void... params) {
            started.countDown();
            try {
                // The task blocks here until the test counts release down, so cancelling or losing
                // the host happens while it runs.
                release.await();
            } catch (InterruptedException e) {
                // cancel(true) interrupts the wait
            }
            return "result";
        }

        @Override
        protected void onPostExecute(Object host, String result) {
            calls.add("post");
        }

        @Override
        protected void onCancelled(Object host) {
            calls.add("cancelled");
        }
    }

    @Test
    public void asyncLoaderCancelledTaskReachesOnCancelledAndGoneHostGetsNoCallback() throws Exception {
        Object host = new Object();
        Recorder cancelled = new Recorder(host);
        cancelled.execute();
        cancelled.started.await();
        // Cancelled while blocked; counting release down afterwards lets the task return even if
        // the interrupt missed the wait.
        cancelled.cancel(true);
        cancelled.release.countDown();
        AppTestBase.waitUntil(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        // Only onCancelled runs, though doInBackground returned a result.
        assertEquals(List.of("cancelled"), cancelled.calls);

        // Once this reference is cleared, the loader is the only holder of the screen, so the weak
        // reference going null shows the loader does not keep its host alive.
        AtomicReference<Object> screen = new AtomicReference<>(new Object());
        WeakReference<Object> gone = new WeakReference<>(screen.get());
        Recorder orphan = new Recorder(screen.get());
        orphan.execute();
        orphan.started.await();
        orphan.release.countDown();
        // the result waits on the main looper while the host goes away
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(50);
        // The result is queued but not run yet, since the loop above only sleeps and never idles
        // the looper.
        screen.set(null);
        // One gc call does not guarantee collection, so it is asked for up to 50 times.
        for (int i = 0; i < 50 && gone.get() != null; i++)
            System.gc();
        assertNull(gone.get());
        AppTestBase.waitUntil(() -> orphan.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of(), orphan.calls);
    }

    @Test
    public void interstitialPacingCountsOpenedPostsAndResetStartsAgain() {
        ConfigStore store = new ConfigStore();
        // A fresh store is past its interval and at its last index; one increment moves it off the
        // last index and leaves it exhausted.
        assertTrue(store.isIntervalElapsed());
        assertTrue(store.isAtLastIndex());
        store.increment();
        assertFalse(store.isAtLastIndex());
        assertTrue(store.isExhausted());
        long now = System.currentTimeMillis() / 1000;
        // Reset zeroes the counter and stamps lastTime in seconds, so it is at least the now taken
        // just before.
        store.resetAdCounter();
        assertEquals(0, store.counter);
        assertTrue(store.lastTime >= now);
        assertTrue(store.isAtLastIndex());
    }

    @Test
    public void imageFolderIsSavedUnderTheKeyItIsReadBy() {
        BBSApplication app = (BBSApplication) RuntimeEnvironment.getApplication();
        app.saveSetting("save_image_path", "/sdcard/tianya/");
        app.initSavePath();
        assertEquals("/sdcard/tianya/", app.savePath);
        // An empty value falls back to ConfigStore.imageDirectory, and that default is written
        // back under the same key.
        app.saveSetting("save_image_path", "");
        app.initSavePath();
        assertEquals(ConfigStore.imageDirectory, app.savePath);
        assertEquals(ConfigStore.imageDirectory, app.getSetting("save_image_path"));
    }

    @Test
    public void historyKeepsOneEntryPerThreadNewestFirstTrimmedToTheHistorySize() {
        ThemeManager theme = ThemeManager.getInstance();
        int size = theme.getHistorySize();
        theme.setHistorySize(1); // 100 threads
        try {
            TopicStateHelper history = TopicStateHelper.getInstance();
            for (int i = 0; i <= 100; i++)
                history.save(post(i));
            // Threads 0 to 100 are saved, then 3 again; after clear, 100 remain, with 3 first, 100
            // second and 1 last, while 0, the oldest, is gone and no longer read.
            history.save(post(3));
            history.clear();
            List<String> urls = new ArrayList<>();
            for (BBSPost p : history.getAll())
                urls.add(p.getUrl());
            assertEquals(100, urls.size());
            assertEquals(List.of(post(3).getUrl(), post(100).getUrl()), urls.subList(0, 2));
            assertEquals(post(1).getUrl(), urls.get(99));
            assertEquals(1, Collections.frequency(urls, post(3).getUrl()));
            assertFalse(TopicStateHelper.isRead(post(0)));
        } finally {
            // The history size is a shared setting, so it is put back for the other tests.
            theme.setHistorySize(size);
        }
    }

    private static BBSPost post(int i) {
        BBSPost post = new BBSPost();
        post.setUrl("http://bbs.tianya.cn/post-rules-" + i + "-1.shtml");
        return post;
    }
}
