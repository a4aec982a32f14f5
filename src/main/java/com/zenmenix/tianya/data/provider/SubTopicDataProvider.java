package com.zenmenix.tianya.data.provider;

import com.zenmenix.bbsframework.data.model.BBSPost;

/**
 * One board's posts, page by page from the board's url. The rows are those of the hot list; all
 * are in the one board, so the second line gives the counts instead.
 */
public class SubTopicDataProvider extends HotDataProvider {
    @Override
    protected String describe(BBSPost post, String board) {
        return String.format("点击 %d  回复 %d", post.getViewCount(), post.getReplyCount());
    }
}
