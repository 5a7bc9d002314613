/*
 * Fills the thirteen view fields of SharingView from views found under the given source view, in
 * the constructor. They are the title, the code hint and code, four label/value rows, the "more"
 * text and the share button. unbind() nulls every one of them and drops the binder's reference to
 * the view. The fields may therefore be used only between construction and unbind(), and unbind()
 * may be called once.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_sharing_view into the view fields of SharingView; unbind()
 * clears them.
 */
public final class SharingView_ViewBinding implements Unbinder {
  private SharingView target;

  public SharingView_ViewBinding(SharingView target, View source) {
    this.target = target;

    // If any id is missing under source or its view has another type, the lookup throws with the
    // quoted field name, so the constructor fails before the remaining fields are set.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.sharing_title, "field 'titleTextView'", TextView.class);
    target.codeHintTextView = Utils.findRequiredViewAsType(source, R.id.sharing_code_hint, "field 'codeHintTextView'", TextView.class);
    target.codeTextView = Utils.findRequiredViewAsType(source, R.id.sharing_code, "field 'codeTextView'", TextView.class);
    // The rows come in label/value pairs, numbered one to four by their ids; each pair is bound by
    // its own two lookups.
    target.lineFirstLabelTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_1_label, "field 'lineFirstLabelTextView'", TextView.class);
    target.lineFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_1_value, "field 'lineFirstValueTextView'", TextView.class);
    target.lineSecondLabelTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_2_label, "field 'lineSecondLabelTextView'", TextView.class);
    target.lineSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_2_value, "field 'lineSecondValueTextView'", TextView.class);
    target.lineThirdLabelTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_3_label, "field 'lineThirdLabelTextView'", TextView.class);
    target.lineThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_3_value, "field 'lineThirdValueTextView'", TextView.class);
    target.lineFourLabelTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_4_label, "field 'lineFourLabelTextView'", TextView.class);
    target.lineFourValueTextView = Utils.findRequiredViewAsType(source, R.id.sharing_line_4_value, "field 'lineFourValueTextView'", TextView.class);
    target.sharingMoreTextView = Utils.findRequiredViewAsType(source, R.id.sharing_more, "field 'sharingMoreTextView'", TextView.class);
    // The share button is the only view bound as a Button; all the others are bound as TextView.
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.sharing_button, "field 'shareButton'", Button.class);
  }

  @Override
  public void unbind() {
    SharingView target = this.target;
    // This guard rejects a second unbind(), because this.target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so the two lists must be kept in step
    // when a view is added or removed.
    target.titleTextView = null;
    target.codeHintTextView = null;
    target.codeTextView = null;
    target.lineFirstLabelTextView = null;
    target.lineFirstValueTextView = null;
    target.lineSecondLabelTextView = null;
    target.lineSecondValueTextView = null;
    target.lineThirdLabelTextView = null;
    target.lineThirdValueTextView = null;
    target.lineFourLabelTextView = null;
    target.lineFourValueTextView = null;
    target.sharingMoreTextView = null;
    target.shareButton = null;
  }
}
