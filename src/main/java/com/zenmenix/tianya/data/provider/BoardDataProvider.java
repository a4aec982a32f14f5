package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.Area;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.source.TopicQuery;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;

import java.util.ArrayList;

/**
 * The board index (areas with their boards) and the hot boards. A board's topic carries its name
 * as title, its id as name and its post list's first page as url.
 */
public class BoardDataProvider extends TopicQuery {
    private static final String AREAS_URL = "http://bbs.tianya.cn/navigation.jsp";
    private static final String HOT_BOARDS_URL = "http://bbs.tianya.cn/hotBoards.jsp";

    @Override
    public ArrayList<Area> loadAreas() {
        String html = TianyaAppState.getInstance().fetchPage(AREAS_URL);
        // Not dropped when cancelled: the boards tab's first resume cancels the load its creation
        // started, and that load is the only one (the screen ignores a late result out of mode 0).
        if (html == null) {
            return null;
        }
        ArrayList<Area> areas = new ArrayList<Area>();
        String[] blocks = html.split("<div class=\"area\">");
        for (int i = 1; i < blocks.length; i++) {
            Area area = new Area(HotDataProvider.unescape(StringUtils.find(blocks[i], "<h3>([^<]*)</h3>", 1)));
            area.setTopics(parseBoards(blocks[i]));
            areas.add(area);
        }
        return areas;
    }

    @Override
    public ArrayList<Topic> loadTopics() {
        String html = TianyaAppState.getInstance().fetchPage(HOT_BOARDS_URL);
        if (html == null || isCancelled()) {
            return null;
        }
        return parseBoards(html);
    }

    private ArrayList<Topic> parseBoards(String html) {
        ArrayList<Topic> topics = new ArrayList<Topic>();
        String[] items = html.split("<li class=\"board\">");
        for (int i = 1; i < items.length; i++) {
            String href = StringUtils.find(items[i], "<a href=\"([^\"]+)\">", 1);
            if (href == null) {
                continue;
            }
            String title = HotDataProvider.unescape(StringUtils.find(items[i], "<a [^>]*>([^<]*)</a>", 1));
            String id = StringUtils.find(href, "list-(\\w+)-", 1);
            topics.add(new Topic(title, id, HotDataProvider.resolve(AREAS_URL, href)));
        }
        return topics;
    }
}
