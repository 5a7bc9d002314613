/*
 * Lists work types as radio-style rows and marks the one equal to the service held by
 * OrderManager. setWorkTypes stores the list, and onBindViewHolder passes only the position, so
 * the holder reads the adapter's list itself. The selected row gets the accent-tinted active radio
 * icon, the toolbar title colour and the regular typeface. Other rows get the inactive icon, the
 * order history text colour and the light typeface. Rows with a null entry or an out-of-range
 * position are left unchanged and get no click binding.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseRecyclerAdapter;
import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class WorkTypeAdapter extends BaseRecyclerAdapter<WorkTypeAdapter.WorkTypeViewHolder> {

    /**
     * Created once and shared by every row, so binding never builds a new Typeface.
     */
    public static final Typeface REGULAR_TYPEFACE = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface LIGHT_TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * Application-wide context, used only to resolve the two title text colours.
     */
    private final Context context = TaxophoneApplication.instance();
    private List<WorkType> workTypes;

    @Override
    public void onBindViewHolder(@NonNull WorkTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public WorkTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(root);
    }


    public void setWorkTypes(List<WorkType> workTypes) {
        this.workTypes = workTypes;
    }

    @Override
    public int getItemCount() {
        return workTypes != null ? workTypes.size() : 0;
    }

    class WorkTypeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup requirementsView;
        private final TextView titleView;
        private final ImageView iconView;

        WorkTypeViewHolder(View root) {
            super(root);
            requirementsView = root.findViewById(R.id.item_requirements_view);
            titleView = root.findViewById(R.id.item_requirements_title);
            titleView.setMaxLines(4);
            iconView = root.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // Guards against a position past the end of the current list, for example after
            // setWorkTypes swaps in a shorter list without a refresh. A row that fails this check
            // keeps its previous content.
            if (position >= 0 && position < workTypes.size()) {
                WorkType model = workTypes.get(position);

                if (model == null) {
                    return;
                }

                // The selection is read again on every bind, so rows show a newly chosen service
                // only once they are rebound.
                WorkType currentRequirementModel = OrderManager.getInstance().getService();
                titleView.setText(model.getTypeName());
                if (model.equals(currentRequirementModel)) {
                    iconView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                    titleView.setTypeface(REGULAR_TYPEFACE);
                } else {
                    iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                    titleView.setTypeface(LIGHT_TYPEFACE);
                }
                bindItemClick(requirementsView, position);
            }
        }
    }
}
