/*
 * Opens the news screen with loading requested and checks what it lists and stores. The first test
 * waits for a news header, checks that two items landed in the History repository under the stub
 * company's key, opens one and then expects every stored item that is not an action to be read and
 * every action to stay unread. The second test opens with other mode and selection extras and
 * expects the offer text but no news header.
 */
package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import app.history.HistoryRepository;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    /** News come from the server into the News table and the list; opening one marks it read. */
    @Test
    public void loadsNewsAndOpensOne() throws Exception {
        TestApp.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra("need_to_load_news", true).putExtra("mode", -1).putExtra("selected", 0);
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        TestApp.idleUntil(() -> TestApp.find(a.getWindow().getDecorView(), "works around the clock") != null);
        // Two items are stored by the time the header shows.
        assertEquals(2, stored().size());
        TextView header = TestApp.find(a.getWindow().getDecorView(), "works around the clock");
        assertNotNull(header);

        ((android.view.View) header.getParent()).findViewById(R.id.news_item_clickable_0).performClick();
        TestApp.idleUntil(() -> false);
        // Each item's read flag must equal !isAction, and its header names the item when the check
        // fails.
        for (NewsItem item : stored()) {
            assertEquals(item.getHeader(), !item.isAction(), item.isWasRead());
        }
    }

    /** The discounts tab lists only the company's offers. */
    @Test
    public void discountsTabListsOnlyOffers() throws Exception {
        TestApp.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra("need_to_load_news", true).putExtra("mode", 1).putExtra("selected", -1);
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        TestApp.idleUntil(() -> TestApp.find(a.getWindow().getDecorView(), "Code WELCOME") != null);
        assertNotNull(TestApp.find(a.getWindow().getDecorView(), "Code WELCOME"));
        assertNull(TestApp.find(a.getWindow().getDecorView(), "works around the clock"));
    }

    private static List<NewsItem> stored() {
        // Runs the query on the io scheduler and blocks until it yields the list.
        return HistoryRepository.getInstance().loadByQuery("north-taxi").subscribeOn(Schedulers.io()).blockingGet();
    }
}
