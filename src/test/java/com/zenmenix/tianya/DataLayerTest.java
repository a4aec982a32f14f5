/*
 * Drives the app's screens to check what each store keeps across a restart: a starred board,
 * threads read from the hot list, a thread saved from the thread menu, and changed settings. Each
 * test acts through the screens and calls restart. It then builds the screens again and reads the
 * result from their lists. The helpers wait for background loads to fill the lists and collect row
 * urls from the list adapters.
 */
package com.zenmenix.tianya;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.bbsframework.adapter.ActivityListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.DraftCache;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.widget.ThreadMenuDialog;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaFavorActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;
import com.zenmenix.tianya.activity.TianyaListActivity;
import com.zenmenix.tianya.activity.TianyaSettingActivity;
import com.zenmenix.tianya.activity.TianyaThreadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import static com.zenmenix.tianya.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stores as the app uses them: favourite boards, reading history, saved threads and
 * settings, each kept across a restart. A restart is the main screen's Back confirmed in its exit
 * dialog (which drops what the stores hold in memory) followed by screens built anew, which read
 * from storage.
 */
public class DataLayerTest extends AppTestBase {

    @Test
    public void boardStarredInBoardsTabIsListedUnderFavouritesAfterRestart() {
        // Built first because restart sends Back to the main screen.
        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
        TianyaListActivity boards = Robolectric.buildActivity(TianyaListActivity.class).setup().get();
        ExpandableListView areas = ((PullToRefreshExpandableListView) ((ViewGroup) boards.findViewById(R.id.container))
                .getChildAt(0)).getRefreshableView();
        // The areas load in the background, so the adapter has no groups until their result
        // reaches the main looper.
        waitUntil(() -> areas.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = areas.getExpandableListAdapter();
        // The board is unstarred first, so the single tap that follows is sure to star it.
        Topic board = (Topic) adapter.getChild(0, 1);
        FavoriteManager.getInstance().removeFavorite(board);
        adapter.getChildView(0, 1, false, null, areas).findViewById(R.id.bbs_topic_favor).performClick();
        // a second tap before the row is bound again takes the star back
        Topic other = (Topic) adapter.getChild(0, 0);
        FavoriteManager.getInstance().removeFavorite(other);
        View star = adapter.getChildView(0, 0, false, null, areas).findViewById(R.id.bbs_topic_favor);
        star.performClick();
        star.performClick();
        assertFalse(FavoriteManager.getInstance().isFavorite(other));

        restart(main);
        boards = Robolectric.buildActivity(TianyaListActivity.class).setup().get();
        // Tag 1 of the static navigation bar switches the screen to its favourites list, which is
        // the container's last child.
        TianyaActivity.navigationBar.findViewWithTag(1).performClick();
        ViewGroup container = boards.findViewById(R.id.container);
        ListView favourites = ((PullToRefreshListView) container.getChildAt(container.getChildCount() - 1)).getRefreshableView();
        // Found by url, since the list now holds what was read back from storage.
        int row = urls(rows(favourites)).indexOf(board.getUrl());
        assertTrue(row >= 0);
        star = rows(favourites).getView(row, null, favourites).findViewById(R.id.bbs_topic_favor);
        star.performClick();
        // Two taps on a starred board leave it starred.
        star.performClick();
        assertTrue(FavoriteManager.getInstance().isFavorite(board));
    }

    @Test
    public void backAsksOnceAndOnlyConfirmingDropsTheStoresAndExits() {
        TianyaActivity main = main();
        List<Topic> held = FavoriteManager.getInstance().getFavorites();
        // Counted before Back, so the check sees exactly one new dialog for the down and up pair.
        int shown = ShadowDialog.getShownDialogs().size();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The negative button keeps the same favourites list in memory and does not kill the
        // process.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(held, FavoriteManager.getInstance().getFavorites());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        restart(main);
        // Confirming drops the held list, so getFavorites returns another one, and kills the
        // process.
        assertNotSame(held, FavoriteManager.getInstance().getFavorites());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void readThreadsShowInHistoryNewestFirstOnceEachAndInReadColour() {
        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
        TianyaHotActivity hot = hotTab(main);
        String first = ((BBSPost) rows(list(hot)).getItem(0)).getUrl();
        String second = ((BBSPost) rows(list(hot)).getItem(1)).getUrl();
        // Rows 0 and 1 are read, then row 0 again after a restart, so history must show first
        // before second, with first only once.
        read(hot, 0);
        read(hot, 1);
        restart(main);
        read(hotTab(main), 0);

        restart(main);
        TianyaFavorActivity bookmarks = Robolectric.buildActivity(TianyaFavorActivity.class).setup().get();
        List<String> history = urls(rows(list(bookmarks)));
        assertEquals(List.of(first, second), history.subList(0, 2));
        assertEquals(history.indexOf(first), history.lastIndexOf(first));

        ListView list = list(hotTab(main));
        // Row 1 was read, so its title is drawn in the read colour, which must differ from the
        // normal text colour.
        int colour = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.bbs_title)).getCurrentTextColor();
        assertEquals(ThemeManager.getInstance().getReadTextColor(), colour);
        assertNotEquals(ThemeManager.getInstance().getTextColor(), colour);
    }

    @Test
    public void threadSavedFromThreadMenuShowsInBookmarks() {
        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
        TianyaHotActivity hot = hotTab(main);
        BBSPost post = (BBSPost) rows(list(hot)).getItem(2);
        // Removed first, so the saved thread can only come from the menu tap.
        DraftCache.getInstance().removeFavorite(post);
        TianyaThreadActivity thread = read(hot, 2);
        thread.findViewById(R.id.menu).performClick();
        ThreadMenuDialog menu = (ThreadMenuDialog) ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tool_ex_favor).performClick();
        // the same menu shown again answers taps
        List<Integer> taps = new ArrayList<>();
        // The replaced listener must get exactly one call for one tap on the reshown menu.
        menu.setListener((dialog, index) -> taps.add(index));
        menu.show();
        menu.findViewById(R.id.tool_ex_web).performClick();
        assertEquals(1, taps.size());

        restart(main);
        TianyaFavorActivity bookmarks = Robolectric.buildActivity(TianyaFavorActivity.class).setup().get();
        TianyaActivity.navigationBar.findViewWithTag(1).performClick();
        assertTrue(urls(rows(list(bookmarks))).contains(post.getUrl()));
    }

    @Test
    public void settingsChangedOnSettingsScreenSurviveRestart() {
        ThemeManager theme = ThemeManager.getInstance();
        boolean images = theme.isAutoLoadImages();
        int history = theme.getHistorySize();
        try {
            TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
            ListView form = settings(main);
            // rows: 0 auto-load images (check), 1 night mode (check), 3 history size (choice of
            // 50, 100, 500). A check row recycled for another setting leaves its old one alone.
            assertNotEquals(images, theme.isNightMode());
            // Binding row 1 into row 0's view must not change the image setting; night mode was
            // checked to differ from it, so a copied value would show.
            form.getAdapter().getView(1, form.getAdapter().getView(0, null, form), form);
            assertEquals(images, theme.isAutoLoadImages());
            ((CheckBox) form.getAdapter().getView(0, null, form).findViewById(R.id.check_button)).performClick();
            // The history row opens a choice dialog, and the item after the current index is
            // picked, wrapping from 500 back to 50.
            form.getAdapter().getView(3, null, form).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((history + 1) % 3);

            restart(main);
            // reload rereads the theme settings, so the checks below see what was stored rather
            // than what was held.
            theme.reload();
            form = settings(main);
            assertEquals(!images, ((CheckBox) form.getAdapter().getView(0, null, form).findViewById(R.id.check_button)).isChecked());
            assertEquals(List.of("50", "100", "500").get((history + 1) % 3),
                    ((TextView) form.getAdapter().getView(3, null, form).findViewById(R.id.radio_select)).getText().toString());
        } finally {
            // Shared settings are put back for the other tests.
            theme.setAutoLoadImages(images);
            theme.setHistorySize(history);
        }
    }

    /**
     * Only the Back key down is sent here; the positive button confirms the exit, and idling the
     * main looper lets posted work run before the test goes on.
     */
    private static void restart(TianyaActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TianyaHotActivity hotTab(TianyaActivity main) {
        TianyaHotActivity hot = Robolectric.buildActivity(TianyaHotActivity.class,
                new Intent(main, TianyaHotActivity.class)).setup().get();
        waitForRows(hot, 4);
        return hot;
    }

    private static ListView settings(TianyaActivity main) {
        return tab(main, TianyaSettingActivity.class).findViewById(R.id.setting_listView);
    }

    /** Taps a post of the list, then opens the thread screen it starts and waits for its first page. */
    private static TianyaThreadActivity read(TianyaHotActivity hot, int row) {
        // Position and id are both row + 1, one past the row's index in the adapter.
        list(hot).performItemClick(null, row + 1, row + 1);
        return openThread(nextStarted(hot), 1);
    }

    /** The urls of the rows a list shows, without its load-more row. */
    private static List<String> urls(ActivityListAdapter<?> rows) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < shownCount(rows); i++) {
            Object item = rows.getItem(i);
            // Board lists hold Topic items and post lists hold BBSPost items, so one helper serves
            // both.
            urls.add(item instanceof Topic ? ((Topic) item).getUrl() : ((BBSPost) item).getUrl());
        }
        return urls;
    }
}
