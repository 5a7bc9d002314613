/*
 * Fills an order details card from an OrderBundle: id, start date and time, work type name, first
 * address, duration and a requirements row. setCurrentBundle, and optionally setJaldaToOrder, must
 * be called before onReadyToShow, which does nothing without a bundle and otherwise updates each
 * part in turn. The start time comes from the order when hasCustomTime holds, and the duration
 * comes from the order when it has one. updateAttrsVisibility also measures the heights that
 * getViewInitialHeight and getAttrViewHeight return, so those getters reflect the last
 * onReadyToShow.
 */
package app.ui.special_transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import app.address2.AddressItem;
import app.time.TimeManager;
import app.timezone.DriverTrack;
import app.util.DateUtils2;
import app.util.DeviceUtils;
import app.util.MathUtils;

import language.LanguageManager;

import order.OrderManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import ui.widgets.OverScrollView;

/**
 * Данный класс представляет UI для отображения информации по состоянию заказа.
 * После создания класса через {@link #setCurrentBundle(OrderBundle)} необходимо сохранить модель
 * заказа, для которого хотим отображать данные.
 */
@SuppressLint("ViewConstructor")
public class JaldaToInfoView extends OverScrollView {

    private TextView idHeader;
    private TextView dateTimeHeader;
    private TextView workName;
    private TextView workAddress;
    private TextView workDuration;
    private TextView workTypeAttr;
    private Group attrsGroup;
    /**
     * Measured height of the whole view, set only when the bundle has no requirements; otherwise
     * it keeps its previous value, which starts at 0.
     */
    private int viewInitialHeight;
    /**
     * Height kept for the requirements row: at least icon_size when there are no requirements, and
     * reset to 0 when there are some.
     */
    private int attrViewHeight;
    private OrderBundle orderBundle;
    private JaldaToOrder jaldaToOrder;
    private Listener listener;

    public JaldaToInfoView(Context context) {
        super(context);
        initViews();
    }

    public void setCurrentBundle(OrderBundle orderBundle) {
        this.orderBundle = orderBundle;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_special_transport_info_view,
                this,
                true
        );
        bindViews();
        setupAttrsClick();
    }

    /**
     * In right-to-left layouts the arrow is turned 180 degrees so it points the other way. Clicks
     * go to a separate clickable view, which forwards them to the listener.
     */
    private void setupAttrsClick() {
        workTypeAttr.setText(R.string.special_transport_request_attrs_hint);
        ImageView arrow = findViewById(R.id.work_type_attr_icon);
        arrow.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v));
        if (DeviceUtils.isRtl()) arrow.setRotation(180);
        findViewById(R.id.work_type_attrs_clickable).setOnClickListener(this::onAttrsClicked);
    }

    /**
     * When the duration row is hidden for a new order, its height plus a small margin is
     * subtracted. With 300 measured, a duration text 40 high and a margin of 8, this returns 252.
     */
    public int getViewInitialHeight() {
        return isNewOrderRequiringAttention() ? viewInitialHeight - getDurationTextCorrection() : viewInitialHeight;
    }

    private int getDurationTextCorrection() {
        return AnimationUtils.measureHeight(workDuration) + (int) getResources().getDimension(R.dimen.small_margin);
    }

    /**
     * Hides the requirements group and pins the bottom of work_duration to the bottom of root_view
     * with a medium margin, so the card ends at the duration row. Cloning copies the current
     * constraints, so only this one connection changes.
     */
    private void applyDurationConstraints() {
        attrsGroup.setVisibility(INVISIBLE);
        ConstraintLayout rootViewLayout = findViewById(R.id.root_view);
        ConstraintSet set = new ConstraintSet();
        set.clone(rootViewLayout);
        int margin = (int) getResources().getDimension(R.dimen.medium_margin);
        set.connect(R.id.work_duration, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM, margin);
        set.applyTo(rootViewLayout);
    }

    public int getAttrViewHeight() {
        if (orderBundle == null) return 0;
        List<Requirement> requirements = orderBundle.getRequirements();
        boolean userSelectedAttrs = requirements != null && !requirements.isEmpty();
        // Returns 1 rather than 0 when requirements are selected, so the caller always gets a
        // non-zero height while a bundle exists. attrViewHeight is reset to 0 when requirements
        // exist.
        return userSelectedAttrs ? 1 : attrViewHeight;
    }

    private void bindViews() {
        idHeader = findViewById(R.id.id_header);
        dateTimeHeader = findViewById(R.id.date_time_header);
        workName = findViewById(R.id.work_name);
        workAddress = findViewById(R.id.work_address);
        workDuration = findViewById(R.id.work_duration);
        workTypeAttr = findViewById(R.id.work_type_attr);
        attrsGroup = findViewById(R.id.attrs_group);
    }

    /**
     * The order is date header, work name, address, duration, then the requirements row; the id
     * header is not included.
     */
    public View[] getInnerViews() {
        return new View[]{dateTimeHeader, workName, workAddress, workDuration, workTypeAttr};
    }

    private void onAttrsClicked(View view) {
        if (listener != null) listener.onAttrsClick();
    }

    /**
     * updateAttrsVisibility runs last because it measures the whole view, which must already hold
     * the new texts and the new duration visibility.
     */
    @Override
    public void onReadyToShow() {
        if (orderBundle == null) return;
        updateHeader();
        updateDateTime();
        updateWorkName();
        updateAddresses();
        updateDuration();
        updateAttrsVisibility();
    }

    /**
     * True only when both start times are present and differ even ignoring case, and the bundle
     * duration times 60 differs from the order's minutes. A bundle duration of 2 gives 120, so an
     * order of 90 minutes with another start time counts as custom, but one of 120 minutes does
     * not.
     */
    private boolean hasCustomTime() {
        return jaldaToOrder != null && orderBundle != null
                && orderBundle.getStartTime() != null && !orderBundle.getStartTime().isEmpty()
                && jaldaToOrder.getSourceTime() != null && !jaldaToOrder.getSourceTime().isEmpty()
                && !orderBundle.getStartTime().equalsIgnoreCase(jaldaToOrder.getSourceTime())
                && orderBundle.getDuration() * 60 != jaldaToOrder.getDurationMinutes();
    }

    /**
     * True only when OrderManager maps this bundle to an empty order list and the bundle's start
     * has passed; a bundle missing from the map, or one with orders, gives false.
     */
    private boolean isOrderUnassigned() {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> ordersMap =
                OrderManager.getInstance().getBundleItemsMap();
        if (orderBundle != null) {
            List<JaldaToOrder> ordersForBundle = ordersMap
                    .get(orderBundle);
            if (ordersForBundle != null && ordersForBundle.isEmpty()
                    && isOrderInPast()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the bundle start, passes it through calendarInZone with the bundle's time zone, and
     * reports whether the current time is later.
     */
    private boolean isOrderInPast() {
        if (orderBundle != null) {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar bundleCalendar = DateUtils2.parseCalendar(orderBundle.getStartTime());
            Calendar bundleTime = TimeManager.getInstance()
                    .calendarInZone(bundleCalendar.getTime(), orderBundle.getTimeZone());
            return (currentCalendar.compareTo(bundleTime) > 0);
        }
        return false;
    }

    /**
     * An unassigned past bundle blanks the header; INVISIBLE keeps its space. Otherwise the start
     * time is taken from the order when hasCustomTime holds, passed through calendarInZone, and
     * formatted as day.month.year and 24-hour hour:minute in the app's current locale to fill the
     * header template.
     */
    private void updateDateTime() {
        if (isOrderUnassigned()) {
            dateTimeHeader.setText(null);
            dateTimeHeader.setVisibility(View.INVISIBLE);
        } else {
            String startTime;
            if (hasCustomTime() && jaldaToOrder != null) {
                startTime = jaldaToOrder.getSourceTime();
            } else {
                startTime = orderBundle != null ? orderBundle.getStartTime() : "";
            }
            Calendar cal = DateUtils2.parseCalendar(startTime);
            cal = TimeManager.getInstance()
                    .calendarInZone(cal.getTime(), orderBundle != null ? orderBundle.getTimeZone() : DriverTrack.LOCAL);

            Locale systemLocale = LanguageManager.getInstance().getCurrentLocale();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd.MM.yyyy",
                    systemLocale
            );
            SimpleDateFormat timeFormat = new SimpleDateFormat(
                    "HH:mm",
                    systemLocale
            );
            String dateTimeStr = getResources().getString(R.string.special_transport_state_view_header);
            dateTimeHeader.setText(String.format(dateTimeStr,
                    dateFormat.format(cal.getTime()),
                    timeFormat.format(cal.getTime())));
            dateTimeHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the raw id when the device prefers plain numbers, and otherwise the id string formatted
     * by MathUtils.formatNumber; with no bundle the header keeps its old text.
     */
    private void updateHeader() {
        String idHeaderTemplate = getResources().getString(R.string.special_transport_state_view_header_id);
        if (orderBundle != null) {
            if (DeviceUtils.isPlainNumberFormat()) {
                idHeader.setText(String.format(idHeaderTemplate, String.valueOf(orderBundle.getId())));
            } else {
                idHeader.setText(String.format(idHeaderTemplate, MathUtils.formatNumber(String.valueOf(orderBundle.getId()))));
            }
        }
    }

    /**
     * Takes the first filtered work type whose id equals the bundle's; if the list is empty or
     * nothing matches, the previous name stays on screen.
     */
    private void updateWorkName() {
        if (orderBundle == null) return;
        List<WorkType> workTypes = OrderManager.getInstance().getFilteredServices();
        if (workTypes == null || workTypes.isEmpty()) return;
        WorkType selectedWorkType = null;
        for (WorkType workType : workTypes) {
            if (workType.getTypeId() == orderBundle.getWorkTypeId()) {
                selectedWorkType = workType;
                break;
            }
        }
        if (selectedWorkType != null) {
            workName.setText(selectedWorkType.getTypeName());
        }
    }

    /**
     * Only the first address is shown: its full departure address joined with commas, then its
     * location name. A null first entry or an empty list leaves the old text.
     */
    private void updateAddresses() {
        if (orderBundle == null) return;
        List<AddressItem> addresses = orderBundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) return;
        AddressItem firstAddress = addresses.get(0);
        if (firstAddress != null) {
            workAddress.setText(String.format("%1$s, %2$s",
                    firstAddress.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", "),
                    firstAddress.getLocationName()));
        }
    }

    /**
     * With requirements, the row is shown and the duration constraint is released. Without them,
     * the row is hidden, the card is closed at the duration row, and the view height is measured
     * after that change.
     */
    private void updateAttrsVisibility() {
        if (orderBundle == null) return;
        List<Requirement> requirements = orderBundle.getRequirements();
        boolean userSelectedAttrs = requirements != null && !requirements.isEmpty();

        int visibility = userSelectedAttrs ? View.VISIBLE : View.INVISIBLE;
        attrsGroup.setVisibility(visibility);

        if (userSelectedAttrs) {
            attrViewHeight = 0;
            showAttrs();
        } else {
            // Takes the larger of the measured hint row and the icon size, so an icon taller than
            // the text still fits.
            attrViewHeight = Math.max(AnimationUtils.measureHeight(workTypeAttr),
                    (int) getResources().getDimension(R.dimen.icon_size));
            applyDurationConstraints();
            viewInitialHeight = AnimationUtils.measureHeight(this);
        }
    }

    /**
     * Undoes applyDurationConstraints: the row gets a medium bottom margin and work_duration loses
     * its bottom constraint. This matters when one view shows a bundle without requirements and
     * then one with them.
     */
    private void showAttrs() {
        attrsGroup.setVisibility(VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) workTypeAttr.getLayoutParams();
        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        workTypeAttr.setLayoutParams(layoutParams);
        workTypeAttr.requestLayout();
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout rootViewLayout = findViewById(R.id.root_view);
        set.clone(rootViewLayout);
        set.clear(R.id.work_duration, ConstraintSet.BOTTOM);
        set.applyTo(rootViewLayout);
    }

    /**
     * Reads the service currently selected in OrderManager, not the bundle's work type; true only
     * when that service cannot change its duration and the bundle is NEW.
     */
    private boolean isNewOrderRequiringAttention() {
        WorkType selectedWorkType = OrderManager.getInstance().getService();
        if (selectedWorkType == null || orderBundle == null) return false;
        boolean durationNotRequired = !selectedWorkType.isCanChangeDuration();
        boolean isNewOrder = orderBundle.getState() == OrderBundle.State.NEW;
        return durationNotRequired && isNewOrder;
    }

    /**
     * Hidden with GONE, which frees its space, for a new order needing attention;
     * getViewInitialHeight subtracts the same amount.
     */
    private void updateDuration() {
        if (isNewOrderRequiringAttention()) {
            workDuration.setVisibility(GONE);
            return;
        } else {
            workDuration.setVisibility(VISIBLE);
        }
        String startTime = hasCustomTime() ?
                (jaldaToOrder != null ? jaldaToOrder.getSourceTime() : "")
                : (orderBundle != null ? orderBundle.getStartTime() : "");

        Calendar startCalendar = TimeManager.getInstance()
                .calendarInZone(DateUtils2.parseCalendar(startTime).getTime(), orderBundle != null ?
                        orderBundle.getTimeZone() : DriverTrack.LOCAL);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        // An order with its own duration gives minutes; otherwise the bundle duration is added as
        // hours, the same unit that hasCustomTime's conversion assumes.
        int duration = jaldaToOrder != null
                && jaldaToOrder.hasDuration() ?
                jaldaToOrder.getDurationMinutes() : orderBundle.getDuration();
        endCalendar.add(jaldaToOrder != null && jaldaToOrder.hasDuration() ?
                Calendar.MINUTE : Calendar.HOUR, duration);
        // The span in whole minutes: a bundle duration of 3 gives 180, that is 3 hours and 0
        // minutes, which uses the hours-only format. An order of 95 minutes gives 1 hour 35, which
        // uses the long format. Negative spans clamp to 0, and 0 hours with 0 minutes matches no
        // branch, leaving the old text.
        long difference = (endCalendar.getTimeInMillis()
                - startCalendar.getTimeInMillis()) / 1000L / 60L;
        long hours = Math.max(difference / 60L, 0L);
        long minutes = Math.max(difference % 60L, 0L);
        String durationFormatLong = getResources().getString(R.string.special_transport_state_duration_long);
        String durationFormatShort = getResources().getString(R.string.special_transport_state_duration_short);
        String durationFormat = getResources().getString(R.string.special_transport_state_duration);

        if (hours > 0 && minutes > 0) {
            workDuration.setText(String.format(durationFormatLong, hours, minutes));
        } else if (hours > 0 && minutes == 0) {
            workDuration.setText(String.format(durationFormat, hours));
        } else if (hours == 0 && minutes > 0) {
            workDuration.setText(String.format(durationFormatShort, minutes));
        }
    }

    /**
     * Read by hasCustomTime, updateDateTime and updateDuration on the next onReadyToShow; when it
     * is null, the bundle is the only source.
     */
    public void setJaldaToOrder(JaldaToOrder jaldaToOrder) {
        this.jaldaToOrder = jaldaToOrder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onAttrsClick();
    }
}
