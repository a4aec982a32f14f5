package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.model.TopicGroup;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;

import java.util.ArrayList;

/**
 * The focus page: its items, two to a row, each row a TopicGroup.
 */
public class FocusDataProvider extends TopicSource {
    private TopicPage topicPage;

    @Override
    public ArrayList<BBSPost> loadTopics(String url) {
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
            post.setUrl(HotDataProvider.resolve(url, href));
            post.setTitle(HotDataProvider.unescape(StringUtils.find(item, "<p class=\"focus-title\">([^<]*)</p>", 1)));
            post.setDate(StringUtils.find(item, "<span class=\"time\">([^<]*)</span>", 1));
            if (group == null || group.size() == 2) {
                group = new TopicGroup();
                rows.add(group);
            }
            group.add(post);
        }
        String next = StringUtils.find(html, "<a class=\"next\" href=\"([^\"]+)\"", 1);
        topicPage = new TopicPage(getPage(), getPage(), null);
        if (next != null) {
            topicPage.setNextUrl(HotDataProvider.resolve(url, HotDataProvider.unescape(next)));
        }
        return rows;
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
}
