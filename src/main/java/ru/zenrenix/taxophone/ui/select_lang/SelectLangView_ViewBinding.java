/*
 * Binds the language list RecyclerView of a SelectLangView and nulls it in unbind(). Only one
 * unbind() call is allowed per binding.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_select_lang_view into the view fields of SelectLangView;
 * unbind() clears them.
 */
public final class SelectLangView_ViewBinding implements Unbinder {
  private SelectLangView target;

  public SelectLangView_ViewBinding(SelectLangView target, View source) {
    this.target = target;

    // Throws IllegalStateException if R.id.languages_recycler_view is missing or is not a
    // RecyclerView. No adapter is set here.
    target.languagesRecyclerView = Utils.findRequiredViewAsType(source, R.id.languages_recycler_view, "field 'languagesRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SelectLangView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.languagesRecyclerView = null;
  }
}
