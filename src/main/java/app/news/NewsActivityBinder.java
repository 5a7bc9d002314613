/*
 * Assigns a NewsActivity's presenter field from a NewsView2 and its view field from a NewsListView
 * by direct field writes.
 */
package app.news;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public final class NewsActivityBinder {

    public static void setView(NewsActivity news,
                               NewsView2 view) {
        news.presenter = view;
    }

    public static void setListView(NewsActivity listView,
                               NewsListView subView) {
        listView.view = subView;
    }
}
