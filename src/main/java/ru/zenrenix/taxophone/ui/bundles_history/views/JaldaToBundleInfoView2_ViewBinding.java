/*
 * Butter Knife binding for JaldaToBundleInfoView2: the constructor copies six TextViews and one
 * ConstraintLayout Group from source into the target's fields, each by its id. unbind() clears
 * them in the same order after dropping its own reference.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_bundle_info_view into the view fields of
 * JaldaToBundleInfoView2; unbind() clears them.
 */
public final class JaldaToBundleInfoView2_ViewBinding implements Unbinder {
  private JaldaToBundleInfoView2 target;

  public JaldaToBundleInfoView2_ViewBinding(JaldaToBundleInfoView2 target, View source) {
    this.target = target;

    // The quoted text names the field in the exception thrown when the id is missing or holds a
    // view of another type.
    target.headerIdTextView = Utils.findRequiredViewAsType(source, R.id.header_id, "field 'headerIdTextView'", TextView.class);
    target.headerTextView = Utils.findRequiredViewAsType(source, R.id.header, "field 'headerTextView'", TextView.class);
    target.workNameTextView = Utils.findRequiredViewAsType(source, R.id.work_name, "field 'workNameTextView'", TextView.class);
    target.workAddressTextView = Utils.findRequiredViewAsType(source, R.id.work_address, "field 'workAddressTextView'", TextView.class);
    target.workDurationTextView = Utils.findRequiredViewAsType(source, R.id.work_duration, "field 'workDurationTextView'", TextView.class);
    target.workAttrTextView = Utils.findRequiredViewAsType(source, R.id.work_type_attrs, "field 'workAttrTextView'", TextView.class);
    // attrGroup is a ConstraintLayout Group, which changes the visibility of every view it
    // references at once.
    target.attrGroup = Utils.findRequiredViewAsType(source, R.id.attr_group, "field 'attrGroup'", Group.class);
  }

  @Override
  public void unbind() {
    JaldaToBundleInfoView2 target = this.target;
    // The null check makes a second unbind() throw instead of nulling the fields of an already
    // released target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerIdTextView = null;
    target.headerTextView = null;
    target.workNameTextView = null;
    target.workAddressTextView = null;
    target.workDurationTextView = null;
    target.workAttrTextView = null;
    target.attrGroup = null;
  }
}
