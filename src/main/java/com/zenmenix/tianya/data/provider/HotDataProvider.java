/*
 * Turns one page of the site's topic table into posts. loadTopics fetches the url and splits the
 * html at each topic row. It reads the title, author, date, counts and board from each row and
 * resolves the links against the page url. It then calls readNextPage, which stores the page's
 * next link in topicPage; getTopicPage hands that back, so it only has a value after a loadTopics
 * call. Subclasses change a row's second line through describe, and the static helpers are shared
 * by the other providers in the package.
 */
package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;

import java.net.URI;
import java.util.ArrayList;

/**
 * The hot list, one page a call. Each row of the site's topic table becomes a post; the page's
 * next link, when there is one, is the next url.
 */
public class HotDataProvider extends TopicSource {
    /**
     * Set by readNextPage after each successful load; null before one, after a failed fetch and
     * after release.
     */
    protected TopicPage topicPage;

    @Override
    public ArrayList<BBSPost> loadTopics(String url) {
        topicPage = null;
        String html = TianyaAppState.getInstance().fetchPage(url);
        if (html == null) {
            return null;
        }
        ArrayList<BBSPost> posts = new ArrayList<BBSPost>();
        String[] rows = html.split("<tr class=\"topic\">");
        // Index 0 is the text before the first row, so it is skipped; a row without a title link
        // is dropped.
        for (int i = 1; i < rows.length; i++) {
            String row = rows[i];
            String href = StringUtils.find(row, "<td class=\"title\"><a href=\"([^\"]+)\">", 1);
            if (href == null) {
                continue;
            }
            BBSPost post = new BBSPost();
            post.setUrl(resolve(url, href));
            post.setTitle(unescape(StringUtils.find(row, "<td class=\"title\"><a [^>]*>([^<]*)</a>", 1)));
            post.setAuthor(unescape(StringUtils.find(row, "<td class=\"author\">([^<]*)</td>", 1)));
            post.setDate(StringUtils.find(row, "<td class=\"time\">([^<]*)</td>", 1));
            // A missing count reads as 0 through toInt.
            post.setViewCount(toInt(StringUtils.find(row, "<td class=\"views\">(\\d+)</td>", 1)));
            post.setReplyCount(toInt(StringUtils.find(row, "<td class=\"replies\">(\\d+)</td>", 1)));
            post.setOthers(describe(post, unescape(StringUtils.find(row, "<td class=\"board\">([^<]*)</td>", 1))));
            posts.add(post);
        }
        readNextPage(url, html);
        return posts;
    }

    /**
     * The page's next link, when there is one, is the next url.
     */
    protected void readNextPage(String url, String html) {
        String next = StringUtils.find(html, "<a class=\"next\" href=\"([^\"]+)\"", 1);
        // Both page numbers are set from the inherited getPage and no url pattern is given; only
        // the next url is added below.
        topicPage = new TopicPage(getPage(), getPage(), null);
        if (next != null) {
            // The href is unescaped before resolving, since an href in html may carry &amp;
            // between query parameters.
            topicPage.setNextUrl(resolve(url, unescape(next)));
        }
    }

    /**
     * The row's second line: here the board it is in.
     */
    protected String describe(BBSPost post, String board) {
        return board;
    }

    @Override
    public TopicPage getTopicPage(int page) {
        return topicPage;
    }

    @Override
    public ArrayList<Topic> loadChannels(String url) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        topicPage = null;
    }

    static String resolve(String base, String href) {
        return URI.create(base).resolve(href).toString();
    }

    static String unescape(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is replaced last, so text such as &amp;lt; becomes &lt; and not <.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    static int toInt(String text) {
        // Null gives 0; text that is not a whole number throws NumberFormatException.
        return text == null ? 0 : Integer.parseInt(text);
    }
}
