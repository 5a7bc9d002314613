/*
 * Puts TariffsView's WebView and TextView, found under the source view, into its fields in the
 * constructor. unbind() clears them once.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_tariffs_view into the view fields of TariffsView; unbind()
 * clears them.
 */
public final class TariffsView_ViewBinding implements Unbinder {
  private TariffsView target;

  public TariffsView_ViewBinding(TariffsView target, View source) {
    this.target = target;

    // A missing id or a view of the wrong class throws here, naming the field in the message.
    target.tariffsWebView = Utils.findRequiredViewAsType(source, R.id.tariffs_web_view, "field 'tariffsWebView'", WebView.class);
    target.tariffsTextView = Utils.findRequiredViewAsType(source, R.id.tariffs_text_view, "field 'tariffsTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TariffsView target = this.target;
    // A repeat unbind() throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tariffsWebView = null;
    target.tariffsTextView = null;
  }
}
