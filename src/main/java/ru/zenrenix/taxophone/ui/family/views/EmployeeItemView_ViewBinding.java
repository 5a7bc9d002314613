/*
 * Binds the name, phone and remove views of an EmployeeItemView from its root, and clears them on
 * unbind, throwing on a second call. Unlike the other bindings in these files, this class is not
 * declared final, so it can be extended.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public class EmployeeItemView_ViewBinding implements Unbinder {
  private EmployeeItemView target;

  public EmployeeItemView_ViewBinding(EmployeeItemView target, View source) {
    this.target = target;

    target.familyMemberName = ViewFinder.findRequiredViewAsType(source, R.id.family_member_name, "field 'familyMemberName'", TextView.class);
    target.familyMemberPhone = ViewFinder.findRequiredViewAsType(source, R.id.family_member_phone, "field 'familyMemberPhone'", TextView.class);
    // The remove control is bound as a TextView, not as a Button.
    target.familyMemberRemove = ViewFinder.findRequiredViewAsType(source, R.id.family_member_remove, "field 'familyMemberRemove'", TextView.class);
  }

  @Override
  public void unbind() {
    EmployeeItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.familyMemberName = null;
    target.familyMemberPhone = null;
    target.familyMemberRemove = null;
  }
}
