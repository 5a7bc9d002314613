/*
 * Binds a GuidesView's dot indicator, page pager and dismiss text from a source view, and unbind
 * nulls those three fields after dropping the target, so it runs once per binder.
 */
package ru.zenrenix.taxophone.ui.guides;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class GuidesView_ViewBinding implements Unbinder {
  private GuidesView target;

  public GuidesView_ViewBinding(GuidesView target, View source) {
    this.target = target;

    // The requested class is passed along with the id, so the view under guides_dots is expected
    // to be a Material TabLayout.
    target.guidesDots = ViewFinder.findViewAsType(source, R.id.guides_dots, "field 'guidesDots'", TabLayout.class);
    target.guidesPager = ViewFinder.findViewAsType(source, R.id.guides_pager, "field 'guidesPager'", ViewPager.class);
    target.dismissView = ViewFinder.findViewAsType(source, R.id.guides_close, "field 'dismissView'", TextView.class);
  }

  @Override
  public void unbind() {
    GuidesView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.guidesDots = null;
    target.guidesPager = null;
    target.dismissView = null;
  }
}
