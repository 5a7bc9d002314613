/*
 * Shows the current order's requirements as a sorted list and lets the user edit their values
 * through dialogs. The hosting activity determines the list: detectDisplayMode picks a mode, and
 * getRequirementsList reads the bundle, service or address-draft requirements from the
 * OrderManager singleton for that mode. Each onReadyToShow rebuilds the adapter, reloads and sorts
 * the list, or shows an empty message when there is nothing to show. Chosen values are written
 * directly into the items' Requirement.Value objects, and the changed row is redrawn through the
 * adapter.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.dialogs.AttributeListDialog;
import app.dialogs.DateTimePickerDialog;
import app.requirements.RequirementsManager;
import freight.FreightOrder;
import order.OrderManager;
import order_map.OrderScreenState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.NorneRexActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ui.widgets.OverScrollView;

/**
 * Maintains list with requirements
 */
public class RequirementsListView extends OverScrollView implements AttributeListDialog.Listener {

    private TextView titleView;
    private TextView emptyView;
    private RecyclerView recyclerView;

    private RequirementsAdapter adapter;

    /**
     * Decides which OrderManager list getRequirementsList reads; setDisplayMode keeps it and the
     * adapter in step.
     */
    private RequirementsAdapter.DisplayMode displayMode;

    /**
     * May stay null, in which case notifyJaldaToRequest returns false.
     */
    private RequirementsListener listener;

    public RequirementsListView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Builds the picker callback for one requirement; position is the row captured when the dialog
     * opened, and that row is redrawn wherever the matching item is found.
     */
    private DateTimePickerDialog.DateTimePickerListener createDateCallback(
            final Requirement requirement, final int position) {
        return new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                // Writes the normalized time into every list item equal to the requirement, not
                // just the first, and only for DATE and DATE_TIME values; a null date changes
                // nothing but the row is still redrawn.
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        Requirement current = requirements.get(i);
                        if (current != null && current.equals(requirement)) {
                            Requirement.Value value = current.getValue();
                            if (value != null) {
                                Requirement.ValueType valueType = value.getValueType();
                                if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {
                                    value.setCurrentValue(normalizeDate(date, requirement).getTime());
                                }
                            }
                        }
                    }
                }
                adapter.notifyItemChanged(position, false);
            }

            @Override
            public void onCleared() {
                // Restores the default value of the first matching item and then stops.
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        Requirement current = requirements.get(i);
                        if (current != null && current.equals(requirement)) {
                            Requirement.Value value = current.getValue();
                            if (value != null) {
                                value.setCurrentValue(value.getDefaultValue());
                            }
                            break;
                        }
                    }
                }
                adapter.notifyItemChanged(position, false);
            }
        };
    }

    /**
     * Falls back to DATE_TIME when the requirement, its value or a date type is missing.
     */
    private DateTimePickerDialog.PickerType getPickerType(Requirement workAttr) {
        if (workAttr != null) {
            Requirement.Value value = workAttr.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerType.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerType.DATE_TIME;
                }
            }
        }
        return DateTimePickerDialog.PickerType.DATE_TIME;
    }

    /**
     * Starts at the stored timestamp when it is positive; otherwise, including when the
     * requirement or its value is missing, the calendar stays at the current time.
     */
    private Calendar createCalendar(Requirement workAttr) {
        Date date;
        Calendar current = Calendar.getInstance();
        if (workAttr != null) {
            Requirement.Value value = workAttr.getValue();
            if (value != null) {
                long timestamp = value.getNumberValue();
                if (timestamp > 0) {
                    date = new Date();
                    date.setTime(timestamp);
                } else {
                    date = new Date();
                }
                current.setTime(date);
            }
        }
        return current;
    }

    /**
     * Truncates the picked time to the value's precision. DATE drops hours, minutes, seconds and
     * milliseconds; DATE_TIME drops milliseconds, and also seconds unless the value uses them, so
     * 14:35:27.123 without seconds becomes 14:35:00.000. Other types and null input are returned
     * unchanged.
     */
    private Date normalizeDate(Date date, Requirement workAttr) {
        if (workAttr != null && date != null) {
            Requirement.Value value = workAttr.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                Calendar current = Calendar.getInstance();
                current.setTime(date);
                if (valueType == Requirement.ValueType.DATE) {
                    current.set(Calendar.HOUR_OF_DAY, 0);
                    current.set(Calendar.MINUTE, 0);
                    current.set(Calendar.SECOND, 0);
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    if (!value.isUseSecondsForDateTime()) {
                        current.set(Calendar.SECOND, 0);
                    }
                } else return date;
                current.set(Calendar.MILLISECOND, 0);
                return current.getTime();
            }
        }
        return date;
    }

    private void hideEmptyView() {
        emptyView.setVisibility(GONE);
    }

    /**
     * Views must be bound before setTitle and setupRecycler use them.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);
        bindViews(view);

        setTitle();
        setupRecycler();
    }

    /**
     * The mode follows the activity class; any other context, including a wrapper around one of
     * these activities, gets PARAMS.
     */
    private RequirementsAdapter.DisplayMode detectDisplayMode() {
        Context context = getContext();
        if (context instanceof NorneRexActivity) {
            return RequirementsAdapter.DisplayMode.STATUS;
        } else if (context instanceof BundlesHistoryActivity) {
            return RequirementsAdapter.DisplayMode.HISTORY;
        }
        return RequirementsAdapter.DisplayMode.PARAMS;
    }

    private void setTitle() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    /**
     * Always starts from a fresh adapter, so the click handler becomes onAttributeSelected and the
     * display mode is detected again; the list is sorted in place with the RequirementsManager
     * comparator before the adapter receives it.
     */
    private void refreshList() {
        resetAdapter();
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.isEmpty()) {
            recyclerView.setVisibility(GONE);
            showEmpty();
        } else {
            hideEmptyView();
            Collections.sort(requirements, RequirementsManager.getInstance().getComparator());
            adapter.setRequirements(requirements);
            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The decoration is attached to the RecyclerView, so it survives the adapter swaps in
     * resetAdapter; it is added only when the drawable resolves.
     */
    private void addDivider() {
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable =
                ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        if (dividerDrawable != null) {
            decoration.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(decoration);
        }
    }

    /**
     * The adapter must exist before setDisplayMode, which writes to it. This adapter routes clicks
     * to onAttributeClicked, but the first refreshList replaces it with one routed to
     * onAttributeSelected.
     */
    private void setupRecycler() {
        adapter = new RequirementsAdapter();
        setDisplayMode(detectDisplayMode());
        addDivider();
        adapter.setOnItemClickListener((this::onAttributeClicked));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.list_empty);
        recyclerView = view.findViewById(R.id.recycler);
        titleView = view.findViewById(R.id.attrs_view_title);
    }

    /**
     * A position past the end of the list is ignored.
     */
    private void onAttributeClicked(int position) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.size() <= position) return;
        showAttributeDialog(requirements.get(position));
    }

    /**
     * NUM_LIST and ENUM open the list dialog, and DATE or DATE_TIME open the picker; other types
     * such as BOOL, STR or NUM do nothing on click.
     */
    private void onAttributeSelected(int position) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.size() <= position) return;
        Requirement workAttr = requirements.get(position);
        Requirement.Value value = workAttr.getValue();
        if (value != null) {
            if (value.getValueType() == Requirement.ValueType.NUM_LIST
                    || value.getValueType() == Requirement.ValueType.ENUM) {
                showAttributeDialog(workAttr);
            } else if (value.getValueType() == Requirement.ValueType.DATE
                    || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                showDatePicker(workAttr, position);
            }
        }
    }

    /**
     * Runs only from an AppCompatActivity, otherwise the click is ignored; the picker allows
     * clearing and accepts any date, with no lower or upper bound.
     */
    private void showDatePicker(Requirement workAttr, int position) {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) context;
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setPickerType(getPickerType(workAttr));
            dialog.setClearEnabled(true);
            dialog.setMinDateLimited(false);
            dialog.setMaxDateLimited(false);
            dialog.setCalendar(createCalendar(workAttr));
            dialog.setHostShown(isShown());
            dialog.setListener(createDateCallback(workAttr, position));
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void showEmpty() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    /**
     * Registers this view as the listener, so the chosen option index comes back through
     * onValueSelected.
     */
    private void showAttributeDialog(Requirement requirement) {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) context;
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Returns null when the mode's source object is absent.
     */
    private List<Requirement> getRequirementsList() {
        OrderManager orderManager = OrderManager.getInstance();
        List<Requirement> requirements = null;
        switch (displayMode) {
            case STATUS: {
                OrderBundle bundle = orderManager.getBundle();
                if (bundle != null) {
                    requirements = bundle.getRequirements();
                }
                break;
            }
            case PARAMS: {
                WorkType workType = orderManager.getService();
                if (workType != null) {
                    requirements = workType.getRequirements();
                }
                break;
            }
            case HISTORY: {
                FreightOrder address = orderManager.getAddressDraft();
                if (address != null) {
                    requirements = address.getRequirements();
                }
                break;
            }
        }
        return requirements;
    }

    /**
     * Here position indexes the dialog's option list, not the row: it selects from
     * getTypeNumListValues for NUM_LIST or from getTypeStrListValues for ENUM, and it must lie
     * within that list. Only the first equal item is updated, and its row index i is redrawn.
     */
    @Override
    public void onValueSelected(Requirement attr, int position) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements != null && !requirements.isEmpty()) {
            int size = requirements.size();
            for (int i = 0; i < size; i++) {
                Requirement workAttr = requirements.get(i);
                if (workAttr != null && workAttr.equals(attr)) {
                    Requirement.Value value = workAttr.getValue();
                    if (value != null) {
                        Requirement.ValueType valueType = value.getValueType();
                        if (valueType == Requirement.ValueType.NUM_LIST) {
                            List<Double> values = value.getTypeNumListValues();
                            if (values != null && !values.isEmpty()) {
                                value.setCurrentValue(values.get(position));
                            }
                        } else if (valueType == Requirement.ValueType.ENUM) {
                            List<String> values = value.getTypeStrListValues();
                            if (values != null && !values.isEmpty()) {
                                value.setCurrentValue(values.get(position));
                            }
                        }
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
    @Override
    public void onReadyToShow() {
        refreshList();
    }

    /**
     * Returns true only when a listener is set and the view is on screen, after passing
     * SELECTING_SPECIAL_TRANSPORT_REQUEST to it.
     */
    public boolean notifyJaldaToRequest() {
        if (listener != null) {
            if (!isShown()) return false;
            listener.onCrewGroupSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Also run by every refreshList, so a mode set earlier through setDisplayMode is replaced here
     * by the detected one.
     */
    public void resetAdapter() {
        adapter = new RequirementsAdapter();
        setDisplayMode(detectDisplayMode());
        adapter.setOnItemClickListener((this::onAttributeSelected));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden before the superclass handles the detach.
        hideKeyboard(recyclerView);
        super.onDetachedFromWindow();
    }

    /**
     * Requires a non-null adapter; internally it is called only after the adapter has been
     * created.
     */
    public void setDisplayMode(RequirementsAdapter.DisplayMode mode) {
        displayMode = mode;
        adapter.setDisplayMode(mode);
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    /**
     * Maintains special requirement list callback
     */
    public interface RequirementsListener {
        void onCrewGroupSelected(OrderScreenState reason);
    }

}
