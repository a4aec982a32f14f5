/*
 * Exercises the data providers and the reply check directly, with no screens, against pages the
 * shared server returns. The providers keep state between calls: loadTopics and parsePosts record
 * what later calls such as getTopicPage, getPreviousFlag and TianyaAppState.prepareReply read, so
 * each check depends on which page was loaded last. The thread test saves and restores
 * ThemeManager's shared auto-load setting around its changes.
 */
package com.zenmenix.tianya;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.ThreadPost;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.tianya.application.TianyaAppState;
import com.zenmenix.tianya.data.provider.HotDataProvider;
import com.zenmenix.tianya.data.provider.SubTopicDataProvider;
import com.zenmenix.tianya.data.provider.ThreadDataProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: the providers' parsing branches and the reply check's answers. */
public class ProvidersTest extends AppTestBase {
    /**
     * %d is the page number; this thread has three pages, so page 4 is past its end.
     */
    private static final String THREAD = "http://bbs.tianya.cn/post-free-10001-%d.shtml";

    /**
     * Page 1 of the hot list holds four topics and page 2 the rest of the server's hot-flagged
     * topics; getTopicPage is 1-based, and only the last page has a null next URL.
     */
    @Test
    public void listPagesEndWithoutNextUrlAndAnEmptyBoardGivesNoPosts() {
        HotDataProvider hot = new HotDataProvider();
        assertEquals(4, hot.loadTopics("http://bbs.tianya.cn/hotArticle.jsp").size());
        assertEquals("http://bbs.tianya.cn/hotArticle.jsp?pn=2", hot.getTopicPage(1).getNextUrl());
        assertEquals(server.data().flagged("hot").size() - 4, hot.loadTopics("http://bbs.tianya.cn/hotArticle.jsp?pn=2").size());
        assertNull("the last page has no next url", hot.getTopicPage(2).getNextUrl());

        // An existing board with no topics gives an empty list and no next page, while a board the
        // site lacks gives null, so callers must tell an empty result from a failed one.
        SubTopicDataProvider board = new SubTopicDataProvider();
        ArrayList<BBSPost> culture = board.loadTopics("http://bbs.tianya.cn/list-culture-1.shtml");
        assertTrue(culture.isEmpty());
        assertNull(board.getTopicPage(1).getNextUrl());
        assertNull("a missing board", board.loadTopics("http://bbs.tianya.cn/list-nosuch-1.shtml"));
    }

    /**
     * With auto-load on, images stay as inline img tags; with it off, each becomes a link calling
     * displayImage(this) plus a hidden img holding the address in its original attribute, with ids
     * counted from img0.
     */
    @Test
    public void threadPageParsesPostsPagingAndImagesEitherWay() {
        ThemeManager theme = ThemeManager.getInstance();
        boolean autoLoad = theme.isAutoLoadImages();
        try {
            ThreadDataProvider thread = new ThreadDataProvider();
            theme.setAutoLoadImages(true);
            List<ThreadPost> posts = thread.parsePosts(String.format(THREAD, 1));
            assertEquals(3, posts.size());
            assertEquals("面馆老周", posts.get(0).getAuthor());
            assertEquals("2024-03-01 09:30", posts.get(1).getPostTime());
            // isLandlord is true for the first and third posts only.
            assertTrue(posts.get(0).isLandlord() && !posts.get(1).isLandlord() && posts.get(2).isLandlord());
            assertTrue(posts.get(0).getContent().contains("<img src=\"http://img.tianya.cn/photo/noodle.png\"/>"));
            TopicPage info = thread.parsePageInfo(String.format(THREAD, 1));
            assertEquals(3, info.getPageCount());
            assertEquals(String.format(THREAD, 2), info.getNextUrl());
            assertEquals(List.of("http://img.tianya.cn/photo/noodle.png"), thread.parseImageUrls(String.format(THREAD, 1)));
            assertEquals("我在小城开了十年面馆", thread.parseTitle(String.format(THREAD, 1)));
            assertEquals("10001", thread.parseExtras(String.format(THREAD, 1)).get("artId"));
            // Page 1 was the first page loaded, so the flag is false; loading page 2 right after
            // sets it.
            assertFalse(thread.getPreviousFlag());

            theme.setAutoLoadImages(false);
            String content = thread.parsePosts(String.format(THREAD, 2)).get(1).getContent();
            assertTrue("reached from the page before", thread.getPreviousFlag());
            assertFalse(content, content.contains("<img src="));
            assertTrue(content, content.contains("<a href=\"http://showimg/img0\" onclick=\"displayImage(this);return false;\">"));
            assertTrue(content, content.contains("<img id=\"img0\" style=\"display:none\" original=\"http://img.tianya.cn/photo/shop.png\"/>"));

            // Page 3 is loaded before its page info is read; page 4 yields null instead of an
            // empty list.
            thread.parsePosts(String.format(THREAD, 3));
            assertNull("the last page", thread.parsePageInfo(String.format(THREAD, 3)).getNextUrl());
            assertNull("a page past the end", thread.parsePosts(String.format(THREAD, 4)));
        } finally {
            theme.setAutoLoadImages(autoLoad);
        }
    }

    /**
     * prepareReply returns a code and leaves a message in getErrorMessage: -4 for a wrong
     * verification code, -1 when no thread is open or the site cannot be reached.
     */
    @Test
    public void prepareReplyRefusesAWrongCodeNoOpenThreadAndAnUnreachableSite() throws Exception {
        TianyaAppState session = TianyaAppState.getInstance();
        session.clearSession();
        ReplyTest.logIn("bob", "bob123");
        ThreadDataProvider provider = new ThreadDataProvider();
        provider.parsePosts(String.format(THREAD, 1));
        session.getVerifyCode(null, 0);
        assertEquals(-4, session.prepareReply("wrong"));
        assertEquals("验证码错误", session.getErrorMessage());

        // clearCache forgets the open thread but keeps the login cookies.
        session.clearCache();
        assertTrue("clearing the cache keeps the login", session.isCookieValid());
        assertEquals(-1, session.prepareReply(null));
        assertEquals("没有打开的帖子", session.getErrorMessage());

        provider.parsePosts(String.format(THREAD, 1));
        // A failed load of an unknown thread clears the thread opened just before it instead of
        // keeping it open.
        assertNull(provider.parsePosts("http://bbs.tianya.cn/post-free-99999-1.shtml"));
        assertEquals("a thread that failed to load leaves none open", -1, session.prepareReply(null));
        assertEquals("没有打开的帖子", session.getErrorMessage());

        provider.parsePosts(String.format(THREAD, 1));
        // The proxy properties are saved before server.stop() and written back afterwards, so
        // requests still go to the same proxy address, which no longer answers.
        String proxyHost = System.getProperty("http.proxyHost"), proxyPort = System.getProperty("http.proxyPort");
        server.stop(); // the site no longer answers, and nothing goes past the proxy
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
        assertEquals(-1, session.prepareReply(null));
        assertEquals("无法连接论坛，请稍后再试。", session.getErrorMessage());
    }
}
