/*
 * Lists order requirements as rows with a radio-style icon and a name. An enabled requirement gets
 * the active icon and a regular font, and a disabled one gets the inactive icon and a light font.
 * Only requirements with a boolean value are drawn. The display mode decides whether the base
 * adapter's item margins apply to each row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter extends BaseRecyclerAdapter<RequirementsAdapter.RequirementViewHolder> {
    /**
     * Starts as an empty list. setRequirements may replace it with null, which getItemCount
     * reports as 0 items.
     */
    private List<Requirement> requirements;
    protected Context context;
    /**
     * Defaults to PARAMS until setDisplayMode is called, and is read at bind time.
     */
    private DisplayMode displayMode = DisplayMode.PARAMS;

    /**
     * Where the list is shown: order parameters being edited, the status of a placed order, or an
     * order from the history. Only the parameters can be changed by tapping a row.
     */
    public enum DisplayMode {
        PARAMS,
        STATUS,
        HISTORY
    }

    public RequirementsAdapter() {
        requirements = new ArrayList<>();
        // Uses the application instance as the context instead of one passed in.
        context = TaxophoneApplication.instance();
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup root;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_requirements_view);
            titleView = view.findViewById(R.id.item_requirements_title);
            iconView = view.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Regular sans-serif for an enabled requirement and the light variant for a disabled one;
         * each call creates a new typeface.
         */
        private Typeface getTypeface(boolean isActive) {
            return (Typeface.create(isActive ? "sans-serif" : "sans-serif-light", Typeface.NORMAL));
        }

        void bind(Requirement requirement, int position) {
            // Null requirements, null values and non-boolean values leave the row as it is.
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.BOOL) {
                        titleView.setText(requirement.getName());
                        if (value.getBooleanValue()) {
                            // The active icon goes through BitmapUtils as a drawable, while the
                            // inactive icon is set directly by resource id.
                            iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                            titleView.setTypeface(getTypeface(true));
                        } else {
                            iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                            titleView.setTypeface(getTypeface(false));
                        }
                        // STATUS mode skips the base adapter's item margins; PARAMS and HISTORY
                        // apply them.
                        if (displayMode != DisplayMode.STATUS) {
                            applyItemMargins(root, position);
                        }
                    }
                }
            }
        }
    }
}
