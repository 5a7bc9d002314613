/*
 * Gathers the app's time and time-zone operations behind one lazily created shared object,
 * delegating most work to TimeUtils, TimeZoneResolver and OrderFormatter. Its own state is the
 * server time last fetched by loadServerTimeAndSet and that time's offset from the device clock,
 * kept in hours and in milliseconds; offset conversions, display formatting and pre-order
 * calendars read it. Until that load succeeds the stored date is null and both offsets are zero.
 * The send methods resolve a DriverTrack asynchronously and, on success, attach it to whichever
 * order object OrderManager currently holds.
 */
package app.time;

import order.OrderManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.order3.Order;
import app.order3.OrderDraft;
import app.order3.Order2;

import app.orderhistory.OrderFormatter;

import app.time2.TimeZoneResolver;
import app.time2.TimeUtils;

import language.LanguageManager;

import freight.FreightOrder;

import app.timezone.DriverTrack;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import io.reactivex.Single;

/**
 * Центральный класс работы с временем
 * */
public class TimeManager
{
    /**
     * Server time stored by setPreOrderDate; null until loadServerTimeAndSet has succeeded once.
     */
    private Date preOrderDate;
    /**
     * Server time minus device time, in fractional hours; read by applyHoursOffset,
     * subtractHoursOffset and getCalendarForPreOrder.
     */
    private double hoursOffset;
    private static TimeManager instance;

    /**
     * Holds no per-call state here and backs formatWith.
     */
    private final OrderFormatter formatter = new OrderFormatter();

    /**
     * Получить разницу между условным локальным временем и гринвичем в минутах
     * */
    private int getMinutesOffset()
    {
        // Multiplies the resolver's server zone offset by 60, so a value of 3 gives 180 minutes.
        return TimeZoneResolver.getServerZoneOffset() * 60;
    }

    /**
     * Получить корректно отформатированную дату
     *
     * @param date      Дата
     * @param stamped   Нужно ли применить формат предварительного заказа
     * @return          Строка, содержащая отформатированную дату
     * */
    private String formatDateTime(Date date, boolean stamped)
    {
        // Получаем текущую локаль на данный момент
        Locale locale = LanguageManager.getInstance().getCurrentLocale();

        // Форматируем время
        String time = new SimpleDateFormat("HH:mm", locale).format(date);

        // Форматируем дату
        String day = new SimpleDateFormat("dd.MM.yy", locale).format(date);
        // Time comes before the date, giving the shape "HH:mm dd.MM.yy" in the current app locale.
        String dateTime = time + " " + day;

        // Если нужно, применяем формат предварительного заказа
        if(stamped)
        {
            // The plain date-time text is inserted into the pre-order string resource as its
            // format argument.
            dateTime = TaxophoneApplication.instance().getString(
                    R.string.requirements_views_pre_order_time_format, dateTime
            );
        }

        // Возвращаем результат
        return dateTime;
    }

    /**
     * Применить полученный часовой пояс к черновику заказа
     *
     * @param details               Полученный часовой пояс
     * @throws Exception            Ошибка при применении
     * */
    private void sendOrderTimeToDispatch(DriverTrack details) throws Exception
    {
        // A null zone or a missing draft leaves everything unchanged, including the time-zone
        // sync.
        if (details != null)
        {
            // Получаем заказ
            OrderDraft order = OrderManager.getInstance().getOrderDraft();

            // Если заказ есть
            if (order != null)
            {
                // The zone is synced through TimeUtils first, then stored on the draft.
                applyOrderTime(details);
                order.setServiceClass(details);
            }
        }
    }

    private void sendOrderTimeToGateway(DriverTrack details) throws Exception
    {
        // Same flow as the draft variant, but it targets the pending order and stores the zone as
        // its tariff.
        if (details != null)
        {
            // Получаем заказ
            Order2 order = OrderManager.getInstance().getPendingOrder();

            // Если заказ есть
            if (order != null)
            {
                applyOrderTime(details);
                order.setTariff(details);
            }
        }
    }

    private static void sendOrderTimeToState(DriverTrack details) throws Exception
    {
        // Unlike the draft and pending variants, this one only stores the zone on the current
        // order and does not call TimeUtils.syncTimeZone.
        if (details != null)
        {
            // Получаем заказ
            Order order = OrderManager.getInstance().getCurrentOrder();

            // Если заказ есть
            if (order != null)
            {
                order.setTrack(details);
            }
        }
    }

    private static void sendOrderTimeToService(DriverTrack details)
            throws Exception
    {
        if (details != null)
        {
            // The zone goes to OrderManager directly, without checking whether any order exists.
            OrderManager.getInstance().setBundleDetails(details);
        }
    }

    /**
     * Сохранить полученный часовой пояс в заказе
     *
     * @param order         Заказ
     * @param details       Полученный часовой пояс
     * @throws Exception    Ошибка при сохранении
     * */
    private static void attachOrderTime(FreightOrder order, DriverTrack details)
            throws Exception
    {
        if (details != null)
        {
            // Storing the zone on the freight order lets resolveOrderTime return it later without
            // resolving again.
            order.setTrack(details);
        }
    }

    /**
     * Определить часовой пояс для заказа
     *
     * @throws Exception    Ошибка при определении
     * */
    private static DriverTrack resolveTaxiZone(Order2 info) throws Exception
    {
        return TimeZoneResolver.resolveTaxiZone(info);
    }

    /**
     * Запоминает время сервера и его смещение относительно локального времени
     *
     */
    private void setPreOrderDate(Date date) throws Exception
    {
        preOrderDate = date;

        final Date now = new Date();
        // Both offsets use the same "now", so they agree; a server time 90 minutes ahead gives
        // 5,400,000 ms and 1.5 hours.
        hoursOffset = ((double)(date.getTime() - now.getTime()) / (1000 * 60 * 60));
        millisOffset = date.getTime() - now.getTime();
    }

    private void applyOrderTime(DriverTrack details)
    {
        TimeUtils.syncTimeZone(details);
    }


    // ======================================================================================================================= //
    // ---------------------------------------------------- ОБЩЕЕ ---------------------------------------------------- //
    // ======================================================================================================================= //

    private long millisOffset;

    public static class TimeException extends RuntimeException
    {

    }

    public static TimeManager getInstance()
    {
        if (instance == null)
        {
            // The second null check inside the lock stops a thread that waited on the lock from
            // building another instance.
            synchronized (TimeManager.class)
            {
                if (instance == null)
                {
                    instance = new TimeManager();
                }
            }
        }

        return instance;
    }

    public Date convertToZone(Date date, DriverTrack zone)
    {

        if (zone != null)
        {
            return TimeUtils.convertToZone(date, zone);
        }
        else
        {
            // A null zone falls back to the shared DriverTrack.TimeZoneInfo value.
            return TimeUtils.convertToZone(date, DriverTrack.TimeZoneInfo);
        }
    }

    public DriverTrack createZone()
    {
        return new DriverTrack(getMinutesOffset());
    }

    public long getMillisOffset()
    {
        // Stays 0 until loadServerTimeAndSet has succeeded.
        return millisOffset;
    }

    public String getZoneLabel()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null)
        {
            return TimeUtils.formatElapsedTime(order);
        }

        // Fallback text when OrderManager has no current order.
        return "\n00:00";
    }

    public DriverTrack zoneFromOrderResponse(OrderForStateResponse detail)
    {
        return TimeZoneResolver.resolveStateZone(detail);
    }

    public DriverTrack zoneFromOrderInfo(Order info)
    {
        return TimeZoneResolver.resolveOrderZone(info);
    }

    public DriverTrack zoneFromBundle(OrderBundle bundle)
    {
        return TimeZoneResolver.resolveBundleZone(bundle);
    }

    public Single<DriverTrack> loadCurrentZone()
    {
        // The pending order is read now, when the Single is built; the zone is resolved only on
        // subscription.
        Order2 currentOrder = OrderManager.getInstance().getPendingOrder();

        return Single.fromCallable(() -> resolveTaxiZone(currentOrder));
    }

    public int getTimezoneOffsetSeconds()
    {
        Date date = new Date();
        // The device's default zone offset at this instant, DST included, converted from
        // milliseconds; UTC+3 gives 10800.
        long offset = TimeZone.getDefault().getOffset(date.getTime()) / 1000;

        return (int)offset;
    }

    public boolean isPreOrderDateValid()
    {
        // Result comes straight from TimeUtils.isOrderExpired on the stored date, which is null
        // before the server time is loaded.
        return TimeUtils.isOrderExpired(preOrderDate);
    }

    public Single<Date> loadServerTimeAndSet()
    {
        // The server fetch runs on subscription, and the offsets are stored before downstream
        // observers get the date; on failure nothing is stored.
        return Single.fromCallable(
                TimeZoneResolver::fetchServerTime
        ).doOnSuccess(
                this::setPreOrderDate
        );
    }

    /**
     * Shifts by +hoursOffset, the opposite direction of subtractHoursOffset.
     */
    public Date applyHoursOffset(Date serverTime)
    {
        // With no server time loaded yet, hoursOffset is 0.
        return TimeUtils.addHours(serverTime, hoursOffset);
    }

    public Date getDateWithoutSeconds(Date date)
    {
        return TimeUtils.toLocalMinute(date);
    }

    public Date roundDownDate(Date date)
    {
        return TimeUtils.addClockSkew(date);
    }

    public Date subtractHoursOffset(Date date)
    {
        // With an offset of 1.5, 12:00 becomes 10:30.
        return TimeUtils.subtractHours(date, hoursOffset);
    }

    public Calendar calendarInZone(Date date, DriverTrack zone)
    {
        return TimeUtils.getCalendarInZone(date, zone);
    }

    public Date addServerMillis(Date date)
    {
        return TimeUtils.addServerMillis(date);
    }

    public String formatWith(Date date, String format)
    {
        return formatter.formatDate(date, format);
    }

    public Calendar normalizeCalendar(Calendar calendar)
    {
        return TimeUtils.roundUpToFiveMinutes(calendar);
    }

    public String zoneToString(DriverTrack zone)
    {
        return TimeUtils.formatGmtOffset(zone);
    }

    public String formatDisplayTime(Date date, boolean added)
    {
        // The offset is taken from the shared instance, not necessarily from this object.
        Date adjusted = getInstance().subtractHoursOffset(date);

        return TimeManager.this.formatDateTime(adjusted, added);
    }

    public Single<DriverTrack> sendInitialOrderTime()
    {
        // Resolves the current zone and applies it to the order draft; an exception from that step
        // fails the Single.
        return TimeZoneResolver.resolveCurrentZoneAsync().doOnSuccess(
                this::sendOrderTimeToDispatch
        );
    }

    public Single<DriverTrack> sendAlternateOrderTime()
    {
        // Resolves the current zone and applies it to the pending order.
        return TimeZoneResolver.resolveCurrentZoneAsync().doOnSuccess(
                this::sendOrderTimeToGateway
        );
    }

    public Single<DriverTrack> sendOrderTimeToRouter()
    {
        // Resolves the order zone and stores it on the current order.
        return TimeZoneResolver.resolveOrderZoneAsync().doOnSuccess(TimeManager::sendOrderTimeToState);
    }

    public Single<DriverTrack> sendOrderTimeToServer()
    {
        // Resolves the bundle zone and hands it to OrderManager as bundle details.
        return TimeZoneResolver.resolveBundleZoneAsync().doOnSuccess(TimeManager::sendOrderTimeToService);
    }

    public Single<DriverTrack> resolveOrderTime(FreightOrder order)
    {
        // A zone already stored on the freight order is emitted at once; otherwise it is resolved
        // and cached on the order.
        if (order.getTrack() != null)
        {
            return Single.just(order.getTrack());
        }
        else
        {
            return TimeZoneResolver.resolveRequestZoneAsync(order).doOnSuccess(
                    (DriverTrack details) -> attachOrderTime(order, details)
            );
        }
    }

    public String getOrderTimeText(OrderDraft draft, boolean withLabel)
    {
        return TimeUtils.formatOrderTime(draft, withLabel);
    }

    public Calendar getCalendarForPreOrder(boolean withOffset)
    {
        // Reads the stored server time and hour offset, so before loadServerTimeAndSet the date is
        // null and the offset 0.
        return TimeUtils.toCalendarWithOffset(preOrderDate, hoursOffset, withOffset);
    }

    public int getHourOfCalendar(Calendar calendar)
    {
        return TimeUtils.getZoneOffsetMinutes(calendar);
    }
}
