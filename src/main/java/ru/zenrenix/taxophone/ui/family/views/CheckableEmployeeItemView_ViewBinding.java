/*
 * Binds the name, phone and check-mark views of a CheckableEmployeeItemView from its root, and
 * clears them again on unbind. A second unbind throws.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class CheckableEmployeeItemView_ViewBinding implements Unbinder {
  private CheckableEmployeeItemView target;

  public CheckableEmployeeItemView_ViewBinding(CheckableEmployeeItemView target, View source) {
    this.target = target;

    // The name and phone ids are the same ones EmployeeItemView's binding uses. Each lookup starts
    // at the given source, so the two item views do not clash.
    target.familyMemberName = ViewFinder.findRequiredViewAsType(source, R.id.family_member_name, "field 'familyMemberName'", TextView.class);
    target.familyMemberPhone = ViewFinder.findRequiredViewAsType(source, R.id.family_member_phone, "field 'familyMemberPhone'", TextView.class);
    target.familyOptionCheck = ViewFinder.findRequiredViewAsType(source, R.id.employee_options_check, "field 'familyOptionCheck'", ImageView.class);
  }

  @Override
  public void unbind() {
    CheckableEmployeeItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.familyMemberName = null;
    target.familyMemberPhone = null;
    target.familyOptionCheck = null;
  }
}
