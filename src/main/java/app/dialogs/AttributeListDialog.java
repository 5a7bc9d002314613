/*
 * Shows a requirement's values as a tappable list and reports the tapped index. setRequirement
 * must come before the dialog is shown, because the title and items are read once in
 * onCreateDialog; the listener is read only when an item is tapped.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.FormatUtils;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import ui.dialog.BaseDialogFragment;

/**
 * Lets the user pick one of the values of a list requirement (numbers or names); the listener gets
 * the requirement and the index of the picked value.
 */
public class AttributeListDialog extends BaseDialogFragment {

    public interface Listener {
        void onValueSelected(Requirement requirement, int position);
    }

    /**
     * May stay null: the dialog then has no title and no items.
     */
    private Requirement requirement;
    private Listener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (requirement != null) {
            builder.setTitle(requirement.getName());
        }
        // which is the position in valueTitles, whose order follows the source list, so it indexes
        // the requirement's values directly; for strings A, B, C a tap on B gives 1.
        builder.setItems(valueTitles(), (dialog, which) -> {
            // Without a listener a tap only closes the dialog.
            if (listener != null) listener.onValueSelected(requirement, which);
        });
        return builder.create();
    }

    private CharSequence[] valueTitles() {
        List<String> titles = new ArrayList<>();
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value != null) {
            // A NUM_LIST whose number list is null falls through to the string list; every other
            // type uses the string list when it is present.
            if (value.getValueType() == Requirement.ValueType.NUM_LIST && value.getTypeNumListValues() != null) {
                for (Double number : value.getTypeNumListValues()) {
                    titles.add(FormatUtils.formatNumber(number));
                }
            } else if (value.getTypeStrListValues() != null) {
                titles.addAll(value.getTypeStrListValues());
            }
        }
        // No usable values give an empty array, so only the title shows.
        return titles.toArray(new CharSequence[0]);
    }
}
