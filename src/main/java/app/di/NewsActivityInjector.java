/*
 * Contract for filling a NewsActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public interface NewsActivityInjector {
  void inject(NewsActivity instance);
}
