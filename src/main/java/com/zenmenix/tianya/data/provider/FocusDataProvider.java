/*
 * Loads one page of the focus list. It fetches the url, splits the html at each focus item and
 * builds a post from each item that has a link, then packs the posts into TopicGroup rows of at
 * most two. The inherited readNextPage then sets the topicPage that getTopicPage returns.
 */
package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.TopicGroup;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;

import java.util.ArrayList;

/**
 * The focus page: its items, two to a row, each row a TopicGroup; paged as the hot list.
 */
public class FocusDataProvider extends HotDataProvider {

    @Override
    public ArrayList<BBSPost> loadTopics(String url) {
        // Cleared first, so a failed fetch leaves no next url from an earlier page.
        topicPage = null;
        String html = TianyaAppState.getInstance().fetchPage(url);
        if (html == null) {
            return null;
        }
        ArrayList<BBSPost> rows = new ArrayList<BBSPost>();
        TopicGroup group = null;
        String[] items = html.split("<li class=\"focus-item\">");
        for (int i = 1; i < items.length; i++) {
            String item = items[i];
            String href = StringUtils.find(item, "<a href=\"([^\"]+)\"", 1);
            if (href == null) {
                continue;
            }
            BBSPost post = new BBSPost();
            post.setUrl(resolve(url, href));
            post.setTitle(unescape(StringUtils.find(item, "<p class=\"focus-title\">([^<]*)</p>", 1)));
            post.setDate(StringUtils.find(item, "<span class=\"time\">([^<]*)</span>", 1));
            // A new row starts with the first post and after every second one, so five posts give
            // rows of 2, 2 and 1.
            if (group == null || group.size() == 2) {
                group = new TopicGroup();
                rows.add(group);
            }
            group.add(post);
        }
        readNextPage(url, html);
        return rows;
    }
}
