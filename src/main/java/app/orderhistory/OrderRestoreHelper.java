/*
 * Rebuilds a new order from an order-history item by writing its data into shared managers. The
 * crew type goes to CrewManager, addresses to OrderManager's draft, requirement values to
 * RequirementsManager, payment choices to PaymentManager's options, and the client to
 * ClientInfoRepository. Every restore method reads those managers' current state, so the results
 * depend on what they hold at call time. findCrewType serves both restoreCrewType and
 * restoreRequirements, so both reach the same crew type while CrewManager's state is unchanged.
 * restoreAddressFromTitle edits the draft's existing first point, so it changes nothing until that
 * point exists.
 */
package app.orderhistory;

import android.text.TextUtils;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.crew.CrewManager;
import order.OrderManager;
import app.order3.OrderDraft;
import app.order4.RequirementState;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import clientinfo.ClientInfoRepository;

import crew.ClientCrewTypes;

import features.AddressFeatureFlags;

import order_map.PinType;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public class OrderRestoreHelper {

    /**
     * Returns the crew type in CrewManager's current list whose id equals the history item's crew
     * group id. When the client filters crew groups, the id must also be in the filter list. A
     * placeholder comes back when the item has no crew group or there is no crew state. If the
     * list has entries but none matched, the first entry is used. Example: saved id 5 with the
     * filter on and a filter list of [3] gives no match, so the first listed type wins.
     */
    private CrewType findCrewType(OrdersHistoryItem orderHistory) {
        CrewType currentCrewType = new PlaceholderCrewType();
        CrewType model = orderHistory.getCrewGroup();
        if (model != null) {
            int modelId = model.getTypeId();
            // Определение текущих(в зависимости от настроек) типов экипажа
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            // Without a current client, filtering is off and the filter list is empty.
            boolean filtersEnabled = currentClient != null && currentClient.isUseCrewGroupsFilter();
            List<Integer> filterCrewGroups = currentClient != null ? currentClient.getCrewGroupsFilter() : new ArrayList<>();

            ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getCurrentState();
            if (clientCrewTypes == null) {
                return currentCrewType;
            }

            List<CrewType> allCrewTypes = Collections.unmodifiableList(clientCrewTypes.getCrewTypes());

            if (!allCrewTypes.isEmpty()) {
                for (CrewType crewType : allCrewTypes) {
                    if (crewType.getTypeId().equals(modelId)) {
                        // Unfiltered, the first id match ends the search. Filtered, the loop keeps
                        // going, so the last allowed match stands.
                        if (!filtersEnabled) {
                            currentCrewType = crewType;
                            break;
                        } else {
                            if (filterCrewGroups != null && filterCrewGroups.contains(modelId)) {
                                currentCrewType = crewType;
                            }
                        }
                    }
                }

                // Защита от возврата заглушки. Возвращаем первый из списка текущих(в зависимости от настроек) типов экипажей
                if (currentCrewType instanceof PlaceholderCrewType && !allCrewTypes.isEmpty()) {
                    currentCrewType = allCrewTypes.get(0);
                }
            }
        }

        return currentCrewType;
    }

    /**
     * Разрешено ли изменить экипаж
     *
     * @return true, если разрешено
     */
    public boolean isCrewChangeAllowed() {
        // Changing the crew is refused while CrewManager reports sub-crews.
        return !CrewManager.getInstance().hasSubCrews();
    }

    /**
     * Задан ли спец. заказ
     *
     * @return true, если заказ задан
     */
    public boolean hasSpecialCrew() {
        CrewType currentCrew = CrewManager.getInstance().getCurrentCrewType();
        // A placeholder current crew also counts as a special order here.
        return CrewManager.getInstance().isSpecialOrderSet() || currentCrew instanceof PlaceholderCrewType;
    }

    /**
     * Флаг для промежуточных точек и пункта назначения, выбирается в зависимости от режима заказа
     */
    public boolean isCashlessAllowed() {
        // The flag follows the order mode: the departure flag when OrderManager requires an
        // address, otherwise the stop flag. Callers restore a stop or arrival point that has no
        // location only when this returns true.
        if (OrderManager.getInstance().isAddressRequired()) {
            return AddressFeatureFlags.isDepartureWithoutLocationAllowed();
        }
        return AddressFeatureFlags.isStopWithoutLocationAllowed();
    }

    /**
     * Флаг для первой точки заказа
     */
    public boolean isPaymentEnabled() {
        // Callers restore the first point without a location only when this returns true.
        return AddressFeatureFlags.isDepartureWithoutLocationAllowed();
    }

    /**
     * Объединяет значения параметров из заказа со списком параметров из провайдера
     *
     * @param requirements - список дополнительных параметров из провайдера с дефолтными значениями
     * @param states       - список значений дополнительных параметров из заказа
     * @return список объединённых значений
     */
    public List<Requirement> mergeRequirements(List<Requirement> requirements, List<RequirementState> states) {
        // Merging happens only when both lists have entries. Otherwise the provider list is
        // returned as given, even if it is null.
        if (requirements != null && !requirements.isEmpty() && states != null && !states.isEmpty()) {
            List<Requirement> res = new ArrayList<>(requirements.size());

            for (Requirement i : requirements) {
                for (RequirementState j : states) {
                    // Each provider entry is matched by id against every saved state, and
                    // acceleration entries never match here. Each match adds one copy made with
                    // the Requirement copy constructor, so an entry that matches two states is
                    // added twice.
                    if (i != null && j != null && !i.isAcceleration() && i.getRequirementId() == j.getRequirementId()) {
                        Requirement r = new Requirement(i);
                        Requirement.Value rv = r.getValue();
                        if (rv != null) {
                            // A saved value overrides the default only through the branch for its
                            // value type, and a null saved field leaves the default in place.
                            switch (rv.getValueType()) {
                                case BOOL:
                                    if (j.getBoolValue() != null) {
                                        rv.setCurrentValue(j.getBoolValue());
                                    }
                                    break;
                                case NUM: {
                                    if (j.getNumValue() != null) {
                                        double minValue = rv.getTypeNumMinValue();
                                        double maxValue = rv.getTypeNumMaxValue();
                                        // For a decimal value, the saved number is rounded with
                                        // roundToFraction when countFractionDigits reports more
                                        // digits than fracLen. It is kept only if it differs from
                                        // the current decimal value and lies within min and max.
                                        // Example: with bounds 0 to 10, a saved 12.0 is dropped,
                                        // while a saved 4.5 replaces a current 3.0.
                                        if (rv.isDecimalValue()) {
                                            // Значение требования - дробное число
                                            int decimalNumber = MathUtils.countFractionDigits(j.getNumValue().floatValue());
                                            int fracLen = rv.getTypeNumFracLen();
                                            double newValue = j.getNumValue();
                                            if (decimalNumber > fracLen) {
                                                newValue = MathUtils.roundToFraction(newValue, fracLen);
                                            }

                                            // Значения отличаются от сохранённых и входят во все ограничения
                                            if (rv.getDecimalValue() != newValue && newValue <= maxValue && newValue >= minValue) {
                                                rv.setCurrentValue(newValue);
                                            }

                                        } else {
                                            // Значение требования - целое число
                                            long newValueLong = j.getNumValue().longValue();

                                            // Значения отличаются от сохранённых и входят во все ограничения
                                            if (rv.getNumberValue() != newValueLong && newValueLong <= maxValue && newValueLong >= minValue) {
                                                // The integer value came from longValue, which
                                                // truncates, so a saved 7.9 is stored as 7 if 7 lies
                                                // within the bounds and differs from the current
                                                // value.
                                                rv.setCurrentValue(newValueLong);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case NUM_LIST:
                                    if (j.getNumValue() != null) {
                                        double newValue = 0;
                                        if (j.getNumValue() != null) {
                                            newValue = j.getNumValue();
                                        }
                                        List<Double> listValue = rv.getTypeNumListValues();
                                        if (listValue != null && !listValue.isEmpty()) {
                                            // The saved number must exactly equal one of the
                                            // allowed values. With allowed values [1.0, 2.5], a
                                            // saved 2.5 is selected and a saved 2.4 changes
                                            // nothing.
                                            for (Double k : listValue) {
                                                if (k != null && k == newValue) {
                                                    rv.setCurrentValue(newValue);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case ENUM:
                                    if (j.getNumValue() != null) {
                                        int newValue = 0;
                                        if (j.getNumValue() != null) {
                                            // For ENUM, the saved number is an index into the
                                            // string options. A saved 2.0 picks the third string,
                                            // and only if the list holds more than two entries.
                                            newValue = j.getNumValue().intValue();
                                        }
                                        List<String> listValue = rv.getTypeStrListValues();
                                        if (listValue != null && listValue.size() > newValue) {
                                            rv.setCurrentValue(listValue.get(newValue));
                                        }
                                    }
                                    break;
                                case STR:
                                    if (j.getStrValue() != null) {
                                        // Значение строки отличается от сохранённого
                                        String newValue2 = j.getStrValue();
                                        // A string is replaced only when it differs from the
                                        // current value.
                                        if (!newValue2.equals(rv.getStringValue())) {
                                            rv.setCurrentValue(newValue2);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            res.add(r);
                        }
                    }
                }
            }
            // Appends each provider entry that res.contains, and so Requirement.equals, does not
            // find. Entries with no matching state, acceleration ones included, end up after the
            // merged copies.
            for (Requirement r : requirements) {
                if (!res.contains(r)) {
                    res.add(r);
                }
            }

            return res;
        }
        return requirements;
    }

    public ClientInfo findClientInfo(OrdersHistoryItem orderHistory) {
        ClientInfo clientInfo = null;
        if (orderHistory != null) {
            // The client id is the details' getRating value, and zero skips the lookup and returns
            // null.
            int clientId = orderHistory.getHistoryItemDetails().getRating();
            if (clientId != 0) {
                clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
            }
        }
        return clientInfo;
    }

    /**
     * Расшифровывает адрес
     *
     * @param addressItem адрес, который нужно расшифровать
     * @return распарсенный адрес
     */
    public AddressBeforeCreating parseAddress(AddressItem addressItem) {
        if (addressItem != null) {
            OrderManager orderManager = OrderManager.getInstance();
            AddressBeforeCreating parsedAddress = new AddressBeforeCreating(addressItem);
            // The text after '*' is split into entrance, apartment and comment by
            // AddressBeforeCreating's extractors.
            String address = parsedAddress.extractAfterAsterisk(addressItem.getAddress());

            String entrance = AddressBeforeCreating.extractEntrance(address);
            String apartment = AddressBeforeCreating.extractApartment(address);
            String comment = AddressBeforeCreating.extractComment(address);

            // If none of the three parts was found but text remains, the whole text becomes the
            // comment, and only on an openable order or one with pickup set.
            if ((entrance == null || entrance.isEmpty())
                    && (apartment == null || apartment.isEmpty())
                    && (comment == null || comment.isEmpty())
                    && (address != null && !address.isEmpty())) {
                if (orderManager.isOrderOpenable() || orderManager.isOrderPickupSet()) {
                    parsedAddress.setComment(address);
                }
            } else if ((entrance != null && !entrance.isEmpty())
                    || (apartment != null && !apartment.isEmpty())
                    || (comment != null && !comment.isEmpty())) {
                // Otherwise each part is applied on its own. The entrance is applied when
                // parseIntSafe does not return -1 and the order is openable. The apartment needs
                // the same parse check and pickup set. The comment needs only to be non-empty.
                if (MathUtils.parseIntSafe(entrance) != -1 && orderManager.isOrderOpenable()) {
                    parsedAddress.setEntranceNumber(entrance);
                }
                if (MathUtils.parseIntSafe(apartment) != -1 && orderManager.isOrderPickupSet()) {
                    parsedAddress.setApartmentNumber(apartment);
                }
                if (comment != null && !comment.isEmpty()) {
                    parsedAddress.setComment(comment);
                }
            }

            return parsedAddress;
        }

        // Null input gives null, not an empty address.
        return null;
    }

    /**
     * Возвращает название типа экипажа по его индексу
     *
     * @param title индекс в списке названий
     * @return название типа экипажа
     */
    public String getCrewTypeName(int title) {
        // The argument is an index into CrewManager's name list, and the element is cast to
        // String.
        return (String) CrewManager.getInstance().getTypeNames().get(title);
    }

    /**
     * Разбирает строку на составляющие
     *
     * @param request строка
     * @return собранный массив строк
     */
    public String[] splitTitleParts(String request) {
        if (request != null && !request.isEmpty()) {
            // Square brackets are removed, then the text is split on commas with limit -1 so empty
            // trailing parts survive. For example, "[2,15,]" gives "2", "15" and "".
            request = request.replaceAll("\\[", "").replaceAll("\\]", "");
            return request.split(",", -1);
        }
        // Null or empty input gives null, not an empty array.
        return null;
    }

    /**
     * Восстанавливает адреса из заказа
     *
     * @param orderHistory     заказ
     * @param sourceCrewTypeId true — в исходном порядке, false — в обратном
     */
    public void restoreAddresses(OrdersHistoryItem orderHistory, boolean sourceCrewTypeId) {
        // sourceCrewTypeId picks the direction. Forward, the departure becomes the start stop,
        // stops follow in order and the arrival ends the route. Reverse, the arrival becomes the
        // start stop, stops are reversed and the departure ends the route.
        if (orderHistory == null) return;

        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft orderDraft = orderManager.getOrderDraft();
        // The draft's existing list is cleared and refilled in place, and a new list is made only
        // when the draft has none.
        List<AddressBeforeCreating> destinations = orderDraft.getPoints();
        if (destinations == null) {
            destinations = new ArrayList<>();
        } else {
            destinations.clear();
        }

        AddressBeforeCreating destination;
        if (sourceCrewTypeId) {
            // Preliminary info is reset before any point is changed.
            OrderManager.getInstance().setPreliminaryInfo(null);
            AddressItem departureAddress = orderHistory.getDepartureAddress();
            // The start point needs a non-empty title, plus a location unless isPaymentEnabled is
            // true.
            if (departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle())
                    && (isPaymentEnabled() || (!isPaymentEnabled() && departureAddress.hasLocation()))) {
                orderManager.setDestinationStop(parseAddress(departureAddress));
                SavedAddressesProvider.getInstance().setSearchFilter(PinType.DEPARTURE);
            }

            List<AddressItem> destinationAddresses = orderHistory.getStopsAddress();
            // Stops are restored only when isOrderAllowed is true. Each stop needs a title and,
            // unless isCashlessAllowed is true, a location.
            if (OrderManager.getInstance().isOrderAllowed()) {
                if (!destinationAddresses.isEmpty()) {
                    for (AddressItem item : destinationAddresses) {
                        if (item != null && !TextUtils.isEmpty(item.getTitle())
                                && (isCashlessAllowed() || (!isCashlessAllowed() && item.hasLocation()))) {
                            destinations.add(new AddressBeforeCreating(item));
                        }
                    }
                }
            }

            AddressItem arrivalAddress = orderHistory.getArrivalAddress();
            // The arrival is restored only when isOrderLinked is true. With an empty history stop
            // list it becomes the draft's last point, otherwise it is appended to the points. The
            // check uses the history's stops, so stops that were filtered out still count.
            if (OrderManager.getInstance().isOrderLinked()) {
                if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle())
                        && (isCashlessAllowed() || (!isCashlessAllowed() && arrivalAddress.hasLocation()))) {
                    arrivalAddress.stripBracketedNote();
                    destination = new AddressBeforeCreating(arrivalAddress);
                    if (destinationAddresses.isEmpty()) {
                        orderDraft.setLastPoint(destination);
                    } else {
                        destinations.add(destination);
                    }
                }
            }
        } else {
            OrderManager.getInstance().setPreliminaryInfo(null);
            AddressItem arrivalAddress = orderHistory.getArrivalAddress();
            if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle())
                    && (isPaymentEnabled() || (!isPaymentEnabled() && arrivalAddress.hasLocation()))) {
                arrivalAddress.stripBracketedNote();
                orderManager.setDestinationStop(parseAddress(arrivalAddress));
                SavedAddressesProvider.getInstance().setSearchFilter(PinType.DEPARTURE);
            }

            // The stops are copied first so that Collections.reverse does not reorder the history
            // item's own list.
            List<AddressItem> destinationAddresses = new ArrayList<>(orderHistory.getStopsAddress());
            if (OrderManager.getInstance().isOrderAllowed()) {
                if (!destinationAddresses.isEmpty()) {
                    Collections.reverse(destinationAddresses);
                    for (AddressItem item : destinationAddresses) {
                        if (item != null && !TextUtils.isEmpty(item.getTitle())
                                && (isCashlessAllowed() || (!isCashlessAllowed() && item.hasLocation()))) {
                            destinations.add(new AddressBeforeCreating(item));
                        }
                    }
                }
            }

            AddressItem departureAddress = orderHistory.getDepartureAddress();
            if (OrderManager.getInstance().isOrderLinked()) {
                if (departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle())) {
                    // In reverse mode the departure needs a location whatever the flag says, and
                    // its entrance is cleared before it is added as the final point.
                    if (departureAddress.hasLocation()) {
                        if (isCashlessAllowed() || (!isCashlessAllowed() && departureAddress.hasLocation())) {
                            destination = new AddressBeforeCreating(departureAddress);
                            destination.setEntranceNumber(null);
                            if (destinationAddresses.isEmpty()) {
                                orderDraft.setLastPoint(destination);
                            } else {
                                destinations.add(destination);
                            }
                        }
                    }
                }
            }
        }

        // The rebuilt list is stored on the draft, and OrderManager's stop list is cleared
        // afterwards.
        orderDraft.setPoints(destinations);
        OrderManager.getInstance().clearStopList();
    }

    /**
     * Восстанавливает использование бонусов из заказа
     *
     * @param orderHistory заказ
     */
    public void restorePaymentOptions(OrdersHistoryItem orderHistory) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Активация бонусов
        if (orderHistory.getPaymentOptions() != null) {
            // Bonuses are switched on only when the saved order spent a positive bonus sum and web
            // pay is available, and switched off otherwise. In both cases the applied bonus sum is
            // reset to zero.
            boolean useBonusFlag = orderHistory.getPaymentOptions().getBonusSum() > 0d;
            boolean webPayAvailable = paymentManager.isWebPayAvailable();
            if (useBonusFlag && webPayAvailable) {
                paymentOptions.setUseBonus(true);
            } else {
                paymentOptions.setUseBonus(false);
            }
            paymentOptions.applyBonusSum(0d);
        }
    }

    /**
     * Выполняет восстановление клиента, совершившего заказ
     *
     * @param orderHistory заказ
     */
    public void restoreClientInfo(OrdersHistoryItem orderHistory) {
        // The current client selection stays as it is when no client is found.
        ClientInfo clientInfo = findClientInfo(orderHistory);
        if (clientInfo != null) {
            ClientInfoRepository.getInstance().selectClient(clientInfo);
        }
    }

    /**
     * Восстанавливает экипаж из заказа
     *
     * @param orderHistory заказ
     */
    public void restoreCrewType(OrdersHistoryItem orderHistory) {
        // A placeholder returned by findCrewType is selected as well.
        CrewType crewType = findCrewType(orderHistory);
        CrewManager.getInstance().selectCrewType(crewType);
    }

    /**
     * Восстанавливает адреса заказа из строки DepartureAddress.getTitle()
     *
     * @param orderHistory заказ
     */
    public void restoreAddressFromTitle(OrdersHistoryItem orderHistory) {
        if (orderHistory == null) return;

        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft orderDraft = orderManager.getOrderDraft();
        AddressItem departureAddress = orderHistory.getDepartureAddress();
        if (departureAddress != null) {
            // Расшифровываются только адреса с координатами
            if (departureAddress.hasLocation2()) {
                String address = departureAddress.getTitle();
                if (address != null && !address.isEmpty() && address.contains("*")) {
                    // Берём часть заголовка после «*»
                    String request = address.substring(address.indexOf("*") + 1);

                    String[] parts = splitTitleParts(request);
                    // Exactly three parts are required. A title ending in "*2,15,ring twice" gives
                    // entrance 2, apartment 15 and comment "ring twice". A comment containing a
                    // comma yields more parts, and the title is then ignored.
                    if (parts != null && parts.length == 3) {
                        String entrance = parts[0];
                        String apartment = parts[1];
                        String comment = parts[2];

                        // Дополняем первую точку заказа данными о подъезде/квартире и комментарием
                        AddressBeforeCreating firstElement = orderDraft.getFirstPoint();
                        if (firstElement != null) {
                            // As in parseAddress, the entrance depends on isOrderOpenable and the
                            // apartment on isOrderPickupSet. Both values must also pass
                            // MathUtils.isNumeric.
                            if (MathUtils.isNumeric(entrance) && orderManager.isOrderOpenable()) {
                                firstElement.setEntranceNumber(entrance);
                            }
                            if (MathUtils.isNumeric(apartment) && orderManager.isOrderPickupSet()) {
                                firstElement.setApartmentNumber(apartment);
                            }
                            // The comment is set when it is non-empty on an openable order, or
                            // whenever pickup is set, which can write an empty or null comment.
                            if ((comment != null && !comment.isEmpty() && orderManager.isOrderOpenable()) || orderManager.isOrderPickupSet()) {
                                firstElement.setComment(comment);
                            }
                        }

                        // The first point is passed on as the destination stop after editing, even
                        // when the draft had no first point.
                        orderManager.setDestinationStop(firstElement);
                    }
                }
            }
        }
    }

    /**
     * Восстанавливает метод оплаты из заказа
     *
     * @param orderHistoryItem заказ
     */
    public void restorePaymentMethod(OrdersHistoryItem orderHistoryItem) {
        if (orderHistoryItem == null) return;
        if (orderHistoryItem.getPaymentOptions() == null) return;

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean isGpayEnabled = PaymentManager.getInstance().isGpayEnabledForClient();
        // The saved payment type is adjusted in three steps before the switch picks the option to
        // apply.
        String paymentMethod = orderHistoryItem.getPaymentOptions().getPaymentType();

        ClientInfo paymentGate = ClientInfoRepository.getInstance().getCurrentClient();
        boolean isSingleDriver = PaymentManager.getInstance().isSingleDriver();

        List<BankCard> bankCards;
        // Family-member orders use the cards of the current client's payment-gate owner, and other
        // orders use the regular card list.
        if (orderHistoryItem.isFamilyMemberOrder() && paymentGate != null) {
            bankCards = PaymentManager.getInstance().getCardsForOrder(paymentGate.getPaymentGateOwnerId());
        } else {
            bankCards = PaymentManager.getInstance().getCardsList();
        }

        // Saved cash becomes an empty type, which hits the default case and changes nothing. This
        // is skipped for a single driver or when there is no current client.
        if (paymentMethod.equalsIgnoreCase("cash") && !isSingleDriver && paymentGate != null) {
            paymentMethod = "";
        }

        // A family cashless order becomes card when the family account may not use cashless but
        // the owner has cards.
        if (orderHistoryItem.isFamilyMemberOrder() && paymentGate != null && paymentMethod.equalsIgnoreCase("cashless") && !paymentGate.isFamilyAccountUseCashless() && !paymentManager.getCardsForOrder(paymentGate.getPaymentGateOwnerId()).isEmpty()) {
            paymentMethod = "card";
        }

        // A family card order becomes cashless when the account may use cashless but either may
        // not use a bank card or the owner has no cards. It cannot undo the step above, because
        // that step requires cashless to be disallowed.
        if (orderHistoryItem.isFamilyMemberOrder() && paymentGate != null && paymentMethod.equalsIgnoreCase("card") && ((!paymentGate.isFamilyAccountUseBankCard() || paymentManager.getCardsForOrder(paymentGate.getPaymentGateOwnerId()).isEmpty()) && paymentGate.isFamilyAccountUseCashless())) {
            paymentMethod = "cashless";
        }

        switch (paymentMethod) {
            case "cash":
                // Cash is left unchanged when Google Pay is enabled for the client.
                if (isGpayEnabled) {
                    return;
                }
                paymentOptions.setCashPayment();
                break;
            case "cashless":
            case "cashless_n_cash":
                if (paymentGate != null) {
                    // Under a minimum-balance rule, cashless is kept only when the payment fee is
                    // positive. Otherwise, and when there is no current client, cash is chosen.
                    if (paymentGate.isUseMinBalance()) {
                        if (paymentManager.getPaymentFee() > 0) {
                            paymentOptions.setCashlessPayment();
                        } else {
                            paymentOptions.setCashPayment();
                        }
                    } else {
                        paymentOptions.setCashlessPayment();
                    }
                } else {
                    paymentOptions.setCashPayment();
                }
                break;
            case "card":
                if (orderHistoryItem.isGooglePayUsed()) {
                    // A Google Pay order is restored as Google Pay only when the Sber flag and
                    // test mode are both on. Otherwise it falls back to cash, as Apple Pay orders
                    // always do.
                    if (paymentManager.isSberBankEnabled() && paymentManager.isTestMode()) {
                        paymentOptions.setGpayPayment();
                    } else {
                        paymentOptions.setCashPayment();
                    }
                } else if (orderHistoryItem.isApplePayUsed()) {
                    paymentOptions.setCashPayment();
                } else {
                    // Plain card orders change nothing when Google Pay is enabled.
                    if (isGpayEnabled) {
                        return;
                    }
                    String cardId = orderHistoryItem.getAutoPaymentCardId();
                    BankCard card = null;
                    // The saved auto-payment card is found by id. If it is missing, the first card
                    // in the list is used, and with no cards at all cash is chosen.
                    for (BankCard item : bankCards) {
                        if (item.getId().equals(cardId)) {
                            card = item;
                            break;
                        }
                    }

                    if (card == null) {
                        if (!bankCards.isEmpty()) card = bankCards.get(0);
                    }

                    if (card != null) {
                        paymentOptions.selectCard(card.getId());
                    } else {
                        paymentOptions.setCashPayment();
                    }
                }
                break;
            case "qr":
                paymentOptions.setQrPayment();
                break;
            // An unknown or emptied type keeps the current payment option.
            default:
                break;
        }
    }

    /**
     * Восстанавливает параметры заказа
     *
     * @param orderHistory заказ
     */
    public void restoreRequirements(OrdersHistoryItem orderHistory) {
        List<RequirementState> requirementStates = orderHistory.getRequirements();
        RequirementsManager requirementsManager = RequirementsManager.getInstance();

        // This is the same lookup restoreCrewType uses, so the merged values are stored under the
        // crew type that method selects while CrewManager's state is unchanged.
        CrewType crewType = findCrewType(orderHistory);

        List<Requirement> requirements = requirementsManager.getSortedCopies(crewType);

        // Nothing is stored unless both the provider list for this crew type and the saved states
        // have entries.
        if (requirements != null && !requirements.isEmpty() && requirementStates != null && !requirementStates.isEmpty()) {
            List<Requirement> mergedRequirements = mergeRequirements(requirements, requirementStates);
            if (mergedRequirements != null) {
                requirementsManager.addRequirements(crewType, mergedRequirements);
            }
        }
    }
}
