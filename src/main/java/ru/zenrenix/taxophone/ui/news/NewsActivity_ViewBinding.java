/*
 * Butter Knife binding for NewsActivity: it resolves the news container and the TopBarView from
 * source and assigns them to the activity, and unbind() nulls both, throwing if called twice.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.activity_actions_news into the activity fields of NewsActivity;
 * unbind() clears them.
 */
public final class NewsActivity_ViewBinding implements Unbinder {
  private NewsActivity target;

  public NewsActivity_ViewBinding(NewsActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.layout_news_container, "field 'container'", ViewGroup.class);
    // The id topBarView must resolve to a TopBarView, or the typed lookup throws.
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.topBarView, "field 'topBarView'", TopBarView.class);
  }

  @Override
  public void unbind() {
    NewsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.topBarView = null;
  }
}
