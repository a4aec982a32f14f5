/*
 * Parses one page of a thread from its html. The page method is a one-entry cache: it fetches only
 * for a url other than the one held, and a null url reuses the held html. This lets the other
 * parse calls read what parsePosts fetched. parsePosts clears that cache to force a fresh fetch
 * and turns each post block into a ThreadPost. It then updates the inherited item with page and
 * counts and records the thread's board and id in the app state, all read from data attributes on
 * the thread div.
 */
package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.ThreadPost;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.bbsframework.data.source.ThreadLoader;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of a thread. parsePosts fetches the page; the other parse calls for the same url read
 * the page it kept.
 */
public class ThreadDataProvider extends ThreadLoader {
    private static final String PAGE_FORMAT = "http://bbs.tianya.cn/post-%s-%s-%%d.shtml";

    private String pageUrl;
    private String html;
    private int lastLoadedPage;
    private Boolean previousFlag = false;

    private String page(String url) {
        // pageUrl is set even when the fetch returns null, so a later call for the same url
        // returns null without fetching, until parsePosts clears it.
        if (url != null && !url.equals(pageUrl)) {
            html = TianyaAppState.getInstance().fetchPage(url);
            pageUrl = url;
        }
        return html;
    }

    private String attribute(String name) {
        // Gives null when the kept html has no such attribute on the thread div.
        return StringUtils.find(html, "<div id=\"thread\"[^>]* " + name + "=\"([^\"]*)\"", 1);
    }

    @Override
    public ArrayList<ThreadPost> parsePosts(String url) {
        // Each load fetches again, so a refresh shows the page as it is now.
        pageUrl = null;
        // Cleared first, so a failed load leaves no board and id from an earlier thread.
        TianyaAppState.getInstance().setOpenThread(null, null);
        if (page(url) == null) {
            return null;
        }
        boolean showImages = ThemeManager.getInstance().isAutoLoadImages();
        ArrayList<ThreadPost> posts = new ArrayList<ThreadPost>();
        // Counts across all posts of the page, so the hidden images get distinct ids img0, img1
        // and so on.
        int imageIndex = 0;
        String[] blocks = html.split("<div class=\"post\"");
        for (int i = 1; i < blocks.length; i++) {
            String block = blocks[i];
            ThreadPost post = new ThreadPost();
            post.setAuthor(HotDataProvider.unescape(StringUtils.find(block, "<span class=\"author\">([^<]*)</span>", 1)));
            post.setPostTime(StringUtils.find(block, "<span class=\"time\">([^<]*)</span>", 1));
            post.setLandlord(StringUtils.contains(block, "data-host=\"1\""));
            // Lazy match up to the first closing pair of divs; a post without it is skipped.
            String content = StringUtils.find(block, "(?s)<div class=\"content\">(.*?)</div></div>", 1);
            if (content == null) {
                continue;
            }
            if (!showImages) {
                // Each picture becomes a link; the page's displayImage script shows it on a tap.
                String[] parts = content.split("<img src=\"", -1);
                StringBuilder sb = new StringBuilder(parts[0]);
                for (int j = 1; j < parts.length; j++) {
                    String id = "img" + imageIndex++;
                    String src = StringUtils.find(parts[j], "^([^\"]*)\"", 1);
                    // Each part begins with the src value and its quote, so the rest of the old
                    // tag follows the new hidden img's attributes: <img src="a.jpg" width="9">
                    // becomes the link plus <img id="img0" style="display:none" original="a.jpg"
                    // width="9">.
                    sb.append("<a href=\"http://showimg/").append(id).append("\" onclick=\"displayImage(this);return false;\">[点击查看图片]</a>")
                            .append("<img id=\"").append(id).append("\" style=\"display:none\" original=\"").append(src).append('"')
                            .append(parts[j].substring(src.length() + 1));
                }
                content = sb.toString();
            }
            post.setContent(content);
            posts.add(post);
        }
        // A page with no readable posts counts as a failed load, and lastLoadedPage is left as it
        // was.
        if (posts.isEmpty()) {
            return null;
        }
        int current = HotDataProvider.toInt(attribute("data-page"));
        // True only when this page follows the one loaded before: 3 then 4 gives true, and 4 then
        // 4 or 3 then 5 gives false. The first load always gives false.
        previousFlag = lastLoadedPage > 0 && current == lastLoadedPage + 1;
        lastLoadedPage = current;
        // item is the inherited thread entry and may be null; missing counts read as 0.
        if (item != null) {
            item.setCurrentPage(current);
            item.setPageCount(HotDataProvider.toInt(attribute("data-pages")));
            item.setViewCount(HotDataProvider.toInt(StringUtils.find(html, "<span class=\"views\">(\\d+)</span>", 1)));
            item.setReplyCount(HotDataProvider.toInt(StringUtils.find(html, "<span class=\"replies\">(\\d+)</span>", 1)));
        }
        TianyaAppState.getInstance().setOpenThread(attribute("data-board"), attribute("data-id"));
        return posts;
    }

    @Override
    public TopicPage parsePageInfo(String url) {
        if (page(url) == null) {
            return null;
        }
        return new TopicPage(HotDataProvider.toInt(attribute("data-page")), HotDataProvider.toInt(attribute("data-pages")),
                String.format(PAGE_FORMAT, attribute("data-board"), attribute("data-id")));
    }

    @Override
    public ArrayList<String> parseImageUrls(String url) {
        if (page(url) == null) {
            return null;
        }
        ArrayList<String> urls = new ArrayList<String>();
        String[] parts = html.split("<img src=\"");
        for (int i = 1; i < parts.length; i++) {
            urls.add(StringUtils.find(parts[i], "^([^\"]*)\"", 1));
        }
        return urls;
    }

    /**
     * The thread's first page, the url the lists name it by.
     */
    @Override
    public String parseUrl(String url) {
        TopicPage info = parsePageInfo(url);
        // When the page cannot be fetched, the url comes back unchanged.
        return info == null ? url : info.getPageUrl(1);
    }

    @Override
    public String parseTitle(String url) {
        if (page(url) == null) {
            // When the page cannot be fetched, falls back to the title the inherited item already
            // has.
            return item == null ? null : item.getTitle();
        }
        return HotDataProvider.unescape(StringUtils.find(html, "<h1 class=\"title\">([^<]*)</h1>", 1));
    }

    @Override
    public Boolean getPreviousFlag() {
        return previousFlag;
    }

    /**
     * The board ("item") and thread id ("artId") the reply goes to; with a null url, those of the
     * page last loaded.
     */
    @Override
    public Map<String, String> parseExtras(String url) {
        if (page(url) == null) {
            return null;
        }
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("item", attribute("data-board"));
        extras.put("artId", attribute("data-id"));
        return extras;
    }

    @Override
    public void release() {
        super.release();
        pageUrl = null;
        html = null;
    }
}
