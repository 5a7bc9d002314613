/*
 * Shows a list of work types loaded from OrderManager and makes the tapped one the order's
 * service. Attaching to the window shows the progress bar and starts loadServices on the io
 * scheduler. On the main thread the result is passed through OrderManager.filterServices into
 * WorkTypeAdapter, while a failure shows the empty-list text instead. A tap waits 100 ms, resets
 * the order, looks the index up in order.getFilteredServices(), swaps the service and, when
 * isSelectionValid allows, requests an order draft. Both subscriptions go into one
 * CompositeDisposable that detaching clears.
 */
package app.menu;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.requirements.RequirementsManager;

import java.util.ArrayList;
import java.util.List;

import order.OrderManager;

import order_map.OrderScreenState;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.adapters.WorkTypeAdapter;

import io.reactivex.schedulers.Schedulers;

import ui.widgets.OverScrollView;

import app.rx.schedulers.DebugLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class JaldaToWorkTypesView extends OverScrollView {

    private RecyclerView recyclerView;
    private ProgressBar loadProgressBar;
    private TextView emptyListView;
    private WorkTypeAdapter adapter;
    private TextView titleView;
    private WorkTypeListener listener;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public JaldaToWorkTypesView(Context context) {
        super(context);

        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);

        // bindViews must run first because it assigns titleView, which setTitleText uses. The
        // adapter built after it is not attached to recyclerView until showWorkTypes runs.
        bindViews();
        setTitleText();
        createAdapter();
    }

    private void createAdapter() {
        adapter = new WorkTypeAdapter();
    }

    private void showWorkTypes(List<WorkType> filteredWorkTypes) {

        // A null result from filterServices is shown as an empty list, so the adapter never
        // receives null.
        List<WorkType> workTypes = filteredWorkTypes == null ? new ArrayList<>() : filteredWorkTypes;

        adapter.setWorkTypes(workTypes);
        // The click reports only a row index. onWorkTypeSelected resolves that index against
        // OrderManager.getFilteredServices(), not against the list passed in here.
        adapter.setOnItemClickListener((itemIndx) -> onItemClicked(itemIndx));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setTitleText() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        loadProgressBar = findViewById(R.id.load_progressbar);

        emptyListView = findViewById(R.id.empty_list);
        emptyListView.setText(R.string.work_types_empty_list);
    }

    @Override
    protected void onReadyToShow() {

    }

    public boolean handleBack() {
        // isShown() is false while this view or any ancestor is hidden, so a hidden menu returns
        // false and leaves the back press to the caller.
        if (listener != null && isShown()) {
            listener.onCrewGroupSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Hides any empty-list text left by an earlier failed load before the reload starts.
        emptyListView.setVisibility(GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing here stops a load or submit from calling back into views that are no longer on
        // screen; the next attach loads the list again into the same composite.
        disposables.clear();

        super.onDetachedFromWindow();
    }

    private void onItemClicked(int keyIndx) {
        // The Handler is bound to the looper of the calling thread (the UI thread for clicks), and
        // the selection runs 100 ms later.
        new Handler().postDelayed(() -> onWorkTypeSelected(keyIndx), 100);
    }

    private void onWorkTypeSelected(int indx) {

        OrderManager order = OrderManager.getInstance();

        // The order is reset before the bounds check, so even an out-of-range index leaves the
        // order reset.
        order.reset();

        List<WorkType> workTypes = order.getFilteredServices();
        // Indexes outside the current filtered list, or a null list, end here with no redraw and
        // no draft request.
        if (workTypes == null || indx < 0 || indx >= workTypes.size()) return;

        WorkType workType = workTypes.get(indx);
        if (workType != null) {
            // sync requirements with current order
            WorkType current = order.getService();
            // The requirements of the service being replaced are reset to their defaults first,
            // because setService below overwrites it; an empty or null list is left alone.
            if (current != null) {
                List<Requirement> ordered = current.getRequirements();
                if (ordered != null && !ordered.isEmpty()) {
                    RequirementsManager.getInstance().resetRequirementValues(ordered);
                }
            }

            order.setService(workType);
            // Clearing the ready flag matters for isSelectionValid, which checks bundle groups
            // only while isReady() is true.
            order.setReady(false);
        }

        // Reached for a null work type as well, so the rows are redrawn and a draft is still
        // requested.
        adapter.notifyDataSetChanged();

        submitSelectedType();
    }

    private void submitSelectedType() {
        if (isSelectionValid()) {
            Disposable result = OrderManager
                    .getInstance()
                    .loadOrderDraft()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((bundle)-> onOrderSaved(bundle), (error)-> logError(error));

            disposables.add(result);
        }
   }

    private void loadWorkTypes() {
        loadProgressBar.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);

        Disposable result = OrderManager
                .getInstance()
                .loadServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((workTypes) -> onWorkTypesLoaded(workTypes),
                        (erorr) -> onWorkTypesError(erorr));

        disposables.add(result);
    }

    /**
     * Returns false only when there is a bundle check, the order is ready, and the bundle has no
     * groups. For example, a null bundle check or isReady() false gives true.
     */
    private boolean isSelectionValid() {
        OrderManager order = OrderManager.getInstance();

        OrderBundleCheck info = order.getBundleCheck();
        if (info != null && order.isReady()) {
            return !info.getGroups().isEmpty();
        }

        return true;
    }

    private static void onOrderSaved(OrderBundleCheck bundleCheck) throws Exception {

    }

    private static void logError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
    }

    /**
     * The list arrives untyped and is handed to filterServices as it is. The rows shown are its
     * filtered result.
     */
    private void onWorkTypesLoaded(List workTypes) throws Exception {
        loadProgressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        emptyListView.setVisibility(GONE);

        showWorkTypes(OrderManager.getInstance().filterServices(workTypes));
    }

    /**
     * On failure the list is hidden and the empty-list text is shown in its place. The error is
     * logged but not shown to the user.
     */
    private void onWorkTypesError(Throwable error) throws Exception {
        loadProgressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyListView.setVisibility(VISIBLE);

        DebugLogger.getInstance().logException(error);
    }

    public void setListener(WorkTypeListener listener) {
        this.listener = listener;
    }

    /**
     * handleBack always passes SELECTING_SPECIAL_TRANSPORT_REQUEST as the state to return to.
     */
    public interface WorkTypeListener {
        void onCrewGroupSelected(OrderScreenState state);
    }
}
