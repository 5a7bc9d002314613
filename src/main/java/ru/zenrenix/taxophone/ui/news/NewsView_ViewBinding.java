/*
 * Butter Knife binding for NewsView: the constructor writes six views from source into NewsView's
 * lateinit properties, two of them NewsListWrapperView instances, and unbind() nulls them all
 * after clearing its own target.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_news_view into the view fields of NewsView; unbind() clears
 * them.
 */
public final class NewsView_ViewBinding implements Unbinder {
  private NewsView target;

  public NewsView_ViewBinding(NewsView target, View source) {
    this.target = target;

    target.tabs = Utils.findRequiredViewAsType(source, R.id.newsTabs, "field 'tabs'", TabLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.newsRefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    // newsList and discountsList are both looked up as NewsListWrapperView, so the layout needs
    // that class under both ids.
    target.newsList = Utils.findRequiredViewAsType(source, R.id.newsList, "field 'newsList'", NewsListWrapperView.class);
    target.discountsList = Utils.findRequiredViewAsType(source, R.id.discountsList, "field 'discountsList'", NewsListWrapperView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.newsProgress, "field 'progress'", ProgressBar.class);
    target.dismissView = Utils.findRequiredViewAsType(source, R.id.newsDismiss, "field 'dismissView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewsView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these are null, any Kotlin read of the properties in NewsView, such as showNews()
    // touching tabs, throws UninitializedPropertyAccessException.
    target.tabs = null;
    target.refreshLayout = null;
    target.newsList = null;
    target.discountsList = null;
    target.progress = null;
    target.dismissView = null;
  }
}
