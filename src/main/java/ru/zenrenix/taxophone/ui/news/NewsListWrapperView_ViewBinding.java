/*
 * Butter Knife binding for NewsListWrapperView: one RecyclerView is looked up by id in source and
 * stored in the target, and unbind() clears it.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_news_list_wrapper into the view fields of NewsListWrapperView;
 * unbind() clears them.
 */
public final class NewsListWrapperView_ViewBinding implements Unbinder {
  private NewsListWrapperView target;

  public NewsListWrapperView_ViewBinding(NewsListWrapperView target, View source) {
    this.target = target;

    // A missing recyclerView id fails here at bind time with IllegalStateException, not later at
    // first use.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NewsListWrapperView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
