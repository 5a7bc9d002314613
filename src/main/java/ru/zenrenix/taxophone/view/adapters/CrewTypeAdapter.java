/*
 * Renders a RecyclerView list of crew types: each row shows a name, a 3D icon, a tariff badge,
 * price text with an optional crossed-out pre-discount price, and a selector that fades in or out.
 * Which row counts as selected is read from the CrewManager and RouteManager singletons on every
 * bind, not from the adapter's own field, and a click goes through selectCrewType, which tells the
 * listener. Price text comes from the OrderManager estimate, formatted by PaymentManager. While
 * the loading flag is set, rows show animated placeholders instead of prices. No method here calls
 * a notify method, so callers must refresh the list after setCrewTypes, setLoading or a selection.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.address2.AddressBeforeCreating;
import app.order.payment.PaymentManager;
import order.OrderManager;
import auth.AuthManager;
import app.crew.CrewManager;
import clientinfo.ClientInfoRepository;
import routes.RouteManager;
import transit.Route;
import base.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    /**
     * Resolved once, when the class loads, from the application instance. It is used with a single
     * argument, the already formatted price.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * Taken from the first parent seen in onCreateViewHolder and used for the placeholder colour
     * animations. It stays null until the first holder is created.
     */
    private Context context;
    /**
     * Never null, because setCrewTypes puts an empty list in place of null. The caller's list is
     * stored by reference.
     */
    private List<CrewType> crewTypes = new ArrayList<>();
    /**
     * The adapter's last known selection, written by selectCrewType and by bind whenever a row
     * renders as selected. Only selectCrewType reads it, to detect a repeat tap;
     * getSelectedCrewType ignores it.
     */
    private CrewType selectedCrewType;
    private CrewTypeSelectionListener listener;
    /**
     * Shared by all rows: set by any row's showPlaceholders and cleared by any row's
     * hidePlaceholders, so it reflects whichever row changed last.
     */
    private boolean placeholdersShown;
    private boolean multiSelect;
    /**
     * Refilled from the estimate on each price bind that has an estimate. minCost is reset to 0 at
     * the same moment and basePrice is copied from PaymentManager; both are exposed through
     * getters.
     */
    private final List<OrderPreliminaryInfo.Cost> costs = new ArrayList<>();
    private double minCost;
    private double basePrice;
    /**
     * When true, bindPrice shows placeholders and isAvailableForOrder returns false, so prices
     * fall back to the not-available branch.
     */
    private boolean loading;

    /**
     * Looks up the row's views once. bind later fills them using the outer adapter's list, loading
     * flag and singletons.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        private final View selectorView;

        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;

        /**
         * Holds the colour animators started by showPlaceholders for this row; hidePlaceholders
         * cancels and clears them.
         */
        private final List<ValueAnimator> placeholderAnimators = new ArrayList<>();

        public CrewTypeViewHolder(@NonNull View itemView) {
            super(itemView);

            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            selectorView = itemView.findViewById(R.id.selector_view);

            minPricePlaceholder = itemView.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = itemView.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = itemView.findViewById(R.id.crew_image_placeholder);

            // Clicks are taken from the child view with the clickable id, not from the whole item
            // view.
            itemView.findViewById(R.id.clickable).setOnClickListener(this::onItemClick);
        }

        @Nullable
        private CrewType firstCrewType() {
            if (crewTypes != null && !crewTypes.isEmpty()) {
                return crewTypes.get(0);
            }
            return null;
        }

        @Nullable
        private CrewType getSelectedCrewTypeTranslated() {
            CrewType selectedCrewType = getSelectedCrewType();
            if (selectedCrewType != null) {
                return CrewManager.getInstance().getGroupOf(selectedCrewType);
            }
            return null;
        }

        /**
         * Everything is guarded by a non-empty animator list, so a row that never ran
         * showPlaceholders is left untouched. placeholdersShown is only cleared here.
         */
        private void hidePlaceholders() {
            if (!placeholderAnimators.isEmpty()) {
                for (ValueAnimator animator : placeholderAnimators) {
                    if (animator != null) {
                        animator.cancel();
                    }
                }

                // Clearing the list makes a later call a no-op until showPlaceholders runs again.
                placeholderAnimators.clear();

                minPricePlaceholder.setVisibility(View.GONE);
                priceWithDiscountPlaceholder.setVisibility(View.GONE);
                crewImagePlaceholder.setVisibility(View.GONE);

                minPrice.setVisibility(View.VISIBLE);
                priceWithDiscount.setVisibility(View.VISIBLE);
                incImage.setVisibility(View.VISIBLE);
                placeholdersShown = false;
            }
        }

        /**
         * OR-ing the flag keeps the other paint flags and makes repeated binds harmless. This text
         * view holds the original price when a discount applies, so it appears crossed out.
         */
        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * True only for a privileged crew type when the current client exists and is an entity.
         */
        private boolean isPrivilegeApplicable(@Nullable final CrewType crewType) {
            final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            return clientInfo != null
            && crewType != null
            && crewType.isPrivileged()
            && clientInfo.isEntity();
        }

        /**
         * Has a side effect. When the current selection is not in the list, the first row becomes
         * the comparison target, and CrewManager is told to select it only if its route-transport
         * flag matches the route mode. Example: route mode off, first row not route transport, so
         * CrewManager selects it. In route mode with a non-route first row, only the local
         * comparison uses it. In card-only mode, matching is by type id alone.
         */
        private boolean isSelected(
                @Nullable CrewType crewTypeToCompare) {
            CrewType selectedCrewType = getSelectedCrewType();
            if (!isInCrewList(selectedCrewType)) {
                CrewType first = firstCrewType();
                if (first != null) {
                    if (RouteManager.getInstance().isRouteTransportMode() && first.isRouteTransport()
                        || !RouteManager.getInstance().isRouteTransportMode() && !first.isRouteTransport()) {
                        CrewManager.getInstance().selectCrewType(first);
                    }

                    selectedCrewType = first;
                }
            }

            if (OrderManager.getInstance().isCardOnly()) {
                return selectedCrewType != null && crewTypeToCompare.getTypeId().equals(selectedCrewType.getTypeId());
            } else {
                // A super-group row matches when the selection's group has the same name. If the
                // selection has no group, the row matches only when it equals the selection
                // itself.
                if (crewTypeToCompare.isSuperGroup()) {
                    final CrewType translated = CrewManager.getInstance().getGroupOf(selectedCrewType);
                    return translated != null && crewTypeToCompare.getName().equals(translated.getName())
                    || translated == null && selectedCrewType != null && selectedCrewType.equals(crewTypeToCompare);
                }
                return selectedCrewType != null && crewTypeToCompare.getTypeId().equals(selectedCrewType.getTypeId());
            }
        }

        /**
         * getAdapterPosition can be -1 while the list changes layout; the bounds check ignores
         * such clicks.
         */
        private void onItemClick(View view) {
            final int position = getAdapterPosition();

            if (position >= 0 && position < crewTypes.size()) {
                selectCrewType(crewTypes.get(position));
            }
        }

        /**
         * A member of a super group counts as present when its group, followed recursively through
         * further groups, is in the list. The final check uses contains, so it depends on
         * CrewType.equals.
         */
        private boolean isInCrewList(@Nullable final CrewType crewType) {
            if (crewType != null) {
                if (crewType.isInSuperGroup()) {
                    return isInCrewList(CrewManager.getInstance().getGroupOf(crewType));
                } else {
                    return crewTypes != null && crewTypes.contains(crewType);
                }
            }
            return false;
        }

        /**
         * Only NORMAL and SUPER_GROUP types qualify, and there must be an estimate. In
         * time-limited mode, a super-group row takes the tariff kind from the selected type's
         * cost, but only when that selection belongs to this group. Auction types are never
         * reduced; otherwise the row's own cost decides.
         */
        private boolean isReducedTariff(CrewType type) {
            if (type == null) return false;
            if (type.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL
                && type.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;

            OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfoValue();
            if (estimate == null) return false;

            // With no selection, this falls through to the row's own cost below.
            if (OrderManager.getInstance().isCrewTimeLimited() && type.isSuperGroup()) {
                CrewType selectedCrewType = getSelectedCrewType();
                if (selectedCrewType != null) {
                    if (selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL
                            && selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;
                    final CrewType t = CrewManager.getInstance().getGroupOf(selectedCrewType);
                    if (t != null) {
                        OrderPreliminaryInfo.Cost cost = estimate.findCost(selectedCrewType);
                        return t.equals(type) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    }
                    return false;
                }
            }

            if (OrderManager.getInstance().isAuction(type)) {
                return false;
            }

            return estimate
                    .findCost(type)
                    .getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Mirrors isReducedTariff but tests for the INCREASED tariff kind, with the same
         * time-limited super-group and auction rules.
         */
        private boolean isIncreasedTariff(CrewType type) {
            if (type == null) return false;
            if (type.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL
                    && type.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;

            OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfoValue();
            if (estimate == null) return false;

            if (OrderManager.getInstance().isCrewTimeLimited() && type.isSuperGroup()) {
                CrewType selectedCrewType = getSelectedCrewType();
                if (selectedCrewType != null) {
                    if (selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL
                            && selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;
                    final CrewType t = CrewManager.getInstance().getGroupOf(selectedCrewType);
                    if (t != null) {
                        OrderPreliminaryInfo.Cost cost = estimate.findCost(selectedCrewType);
                        return t.equals(type) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    }
                    return false;
                }
            }

            if (OrderManager.getInstance().isAuction(type)) {
                return false;
            }

            return estimate
                    .findCost(type)
                    .getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * The prize flag belongs to the whole estimate, not to one type. A super-group row with a
         * selection counts only when the selection is not BUSES, DELIVERY, PARTNER or
         * FRAME_PARTNER and belongs to this group. Every other row follows the estimate flag, and
         * is false without an estimate.
         */
        private boolean isPrizeTariff(final CrewType type) {
            if (type == null) return false;
            if (type.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL
                    && type.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;

            if (type.isJaldaTo()) return false;

            OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfoValue();

            if (type.isSuperGroup()) {
                CrewType selectedCrewType = getSelectedCrewType();

                if (selectedCrewType != null) {
                    if (selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                        && selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                        && selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                        && selectedCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        final CrewType t = CrewManager.getInstance().getGroupOf(selectedCrewType);

                        return t != null
                                && t.equals(type)
                                && estimate != null
                                && estimate.isPrize();
                    }
                    return false;
                }
            }

            if (estimate == null) return false;

            return estimate.isPrize();
        }

        /**
         * True when only the prize applies. bindPrice uses this with the increased and reduced
         * checks to choose the accent colour.
         */
        private boolean isPrizeOnly(CrewType crewType) {
            return isPrizeTariff(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        /**
         * An empty or null text hides the view with INVISIBLE rather than GONE, so the row keeps
         * its layout space.
         */
        private void setPriceWithDiscountText(@Nullable final String priceText) {
            if (priceText != null && !priceText.isEmpty()) {
                priceWithDiscount.setText(priceText);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Starts three colour animations on the placeholder views, each added to the list without
         * checking for earlier ones. The real views become INVISIBLE, so the row's size does not
         * change.
         */
        private void showPlaceholders() {
            placeholderAnimators.add(AnimationUtils.startColorAnimation(
                    context,
                    AnimationUtils.asAnimationTarget(minPricePlaceholder),
                    R.color.placeholder_color));
            placeholderAnimators.add(AnimationUtils.startColorAnimation(
                    context,
                    AnimationUtils.asAnimationTarget(priceWithDiscountPlaceholder),
                    R.color.placeholder_color));
            placeholderAnimators.add(AnimationUtils.startColorAnimation(
                    context,
                    AnimationUtils.asAnimationTarget(crewImagePlaceholder),
                    R.color.placeholder_color));
            minPricePlaceholder.setVisibility(View.VISIBLE);
            priceWithDiscountPlaceholder.setVisibility(View.VISIBLE);
            crewImagePlaceholder.setVisibility(View.VISIBLE);
            minPrice.setVisibility(View.INVISIBLE);
            priceWithDiscount.setVisibility(View.INVISIBLE);
            incImage.setVisibility(View.INVISIBLE);
            placeholdersShown = true;
        }

        /**
         * The selected row is fully opaque and every other row drops to 0.35. isSelected may
         * change the CrewManager selection here as well.
         */
        private void applyItemAlpha(CrewType crewType) {
            final float alpha = isSelected(crewType) ? 1f : 0.35f;

            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * Works through early exits that clear the texts, then a simple "from" price path, then an
         * estimate path. The estimate path splits on whether the order is available, then sets the
         * text colour and placeholder state.
         */
        private void bindPrice(final CrewType crewType) {
            // isJaldaTo types show no price. This return also skips the colour and placeholder
            // handling at the end.
            if (crewType != null && crewType.isJaldaTo()) {
                minPrice.setText(null);
                setPriceWithDiscountText(null);
                return;
            }

            // Types without a price fall to the final else, which clears both texts.
            if (crewType != null && crewType.hasPrice()) {
                superTypeName.setVisibility(View.GONE);

                // In time-limited mode, a super-group row with a selection shows its group name in
                // superTypeName and returns before any price. A SUPER_GROUP-property row that is
                // available for order clears its prices instead.
                if (OrderManager.getInstance().isCrewTimeLimited()) {
                    CrewType selectedCrewType = getSelectedCrewType();
                    if (selectedCrewType != null && crewType.isSuperGroup()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(crewType.getName());
                        return;
                    } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
                            && isAvailableForOrder(crewType)) {
                        minPrice.setText(null);
                        setPriceWithDiscountText(null);
                        return;
                    }
                }

                final OrderManager orderManager = OrderManager.getInstance();
                // Both an id of -100 and a hidden estimate clear the texts and return before the
                // colour and placeholder handling.
                if (crewType.getTypeId() == -100) {
                    minPrice.setText(null);
                    setPriceWithDiscountText(null);
                    return;
                } else if (!crewType.isEstimateVisible()) {
                    minPrice.setText(null);
                    setPriceWithDiscountText(null);
                    return;
                }

                final PaymentManager paymentManager = PaymentManager.getInstance();
                final OrderPreliminaryInfo estimate = orderManager.getPreliminaryInfoValue();
                // The simple path runs when there is no estimate, the order is not scheduled, or
                // chat is on. It shows the clamped "from" cost and returns unless a preset cost
                // exists, or a custom cost exists with price offers enabled; those cases continue
                // into the estimate path.
                if (estimate == null
                || !orderManager.isOrderScheduled()
                || orderManager.isChatEnabled()) {
                    if (estimate != null) {
                        costs.clear();
                        costs.addAll(estimate.getCosts());
                        minCost = 0;
                        basePrice = PaymentManager.getInstance().getBasePrice();
                    }

                    if (!orderManager.hasPresetCost(crewType)
                            && (!orderManager.hasCustomCost(crewType) || !paymentManager.isPriceOfferEnabled())) {
                        // getCrewTypeCost clamps to zero, so a zero or missing cost clears the
                        // text. Example: a minimum cost of 150 is formatted and put into the
                        // "from" format.
                        double cost = getCrewTypeCost(crewType);
                        if (cost > 0) {
                            if (orderManager.isAlternativePriceFormat()) {
                                final String price = paymentManager.formatAlternativePrice(cost);
                                minPrice.setText(price);
                            } else {
                                minPrice.setText(String.format(minimalCostFormat, paymentManager.formatPrice(cost)));
                            }
                        } else {
                            minPrice.setText(null);
                        }
                        setPriceWithDiscountText(null);
                        return;
                    }
                }

                // Reached with an estimate, or without one when the simple path fell through;
                // without an estimate the price is cleared at the else below.
                if (estimate != null) {
                    costs.clear();
                    costs.addAll(estimate.getCosts());
                    minCost = 0;
                    basePrice = PaymentManager.getInstance().getBasePrice();


                    // The privilege cost replaces the displayed minimum only when PaymentManager
                    // has one for this type and the client qualifies.
                    final double crewTypeMinCost = paymentManager.getPrivilegeCost(crewType);
                    final boolean priviledge = paymentManager.hasPrivilegeCost(crewType) && isPrivilegeApplicable(crewType);

                    final OrderPreliminaryInfo.Cost cost = estimate.findCost(crewType);

                    // Available rows show the estimate's own cost, run through adjustCost for
                    // auctions when price offers are enabled.
                    if (isAvailableForOrder(crewType)) {
                        double minimalCost = orderManager.isAuction(crewType) && paymentManager.isPriceOfferEnabled()
                                ? orderManager.adjustCost(cost.getCost(), crewType)
                                : cost.getCost();

                        // A fixed price, or a non-positive cost, drops the "~" prefix. Example: a
                        // non-final estimate of 300 shows as "~" followed by the formatted 300.
                        final boolean fixedPrice = crewType.isEstimateFinal()
                                || orderManager.isFixedPrice(crewType)
                                || orderManager.isAuction(crewType) && paymentManager.isPriceOfferEnabled();

                        final String of = fixedPrice
                                || minimalCost <= 0
                                ? ""  // price with no ~
                                : "~";

                        if (!orderManager.isAlternativePriceFormat()) {
                            // Both arguments are the same cost. When the result differs and
                            // discounts are shown, the main text shows the discounted price and
                            // the struck-through line shows the original. Example: 300 becomes
                            // 270, so the main text reads "~270" and the crossed-out line "~300".
                            // In that case the discounted price also replaces any privilege cost.
                            final double price = paymentManager.applyDiscount(minimalCost, minimalCost);

                            String priceWithDiscountText = null;

                            String printMinimalCost = paymentManager.formatPrice(priviledge && crewTypeMinCost > 0 ? crewTypeMinCost : minimalCost);

                            if (price != minimalCost && paymentManager.isDiscountShown()) {
                                final String minCostText = paymentManager.formatPrice(minimalCost);
                                final String priceText = paymentManager.formatPrice(price);
                                printMinimalCost = priceText;
                                priceWithDiscountText = String.format("%1$s%2$s", of, minCostText);
                            }

                            minPrice.setText(String.format("%1$s%2$s", of, printMinimalCost));
                            setPriceWithDiscountText(priceWithDiscountText);
                        } else {
                            final String minimalCostText = paymentManager.formatAlternativePrice(minimalCost);
                            minPrice.setText(String.format("%1$s%2$s", of, minimalCostText));
                        }

                    } else {
                        // Unavailable rows start from the clamped cost. adjustCost applies when
                        // the cost is overridden for the selected type, when a preset cost exists,
                        // or for auctions and custom costs with price offers enabled.
                        // getCurrentTypeId returns 0 without a selection.
                        final int selectedTypeId = getCurrentTypeId();
                        double minimalCost = getCrewTypeCost(crewType);

                        if (orderManager.isCostOverridden() && crewType.getTypeId().equals(selectedTypeId)
                                || orderManager.hasPresetCost(crewType)
                                || orderManager.isAuction(crewType) && paymentManager.isPriceOfferEnabled()
                                || orderManager.hasCustomCost(crewType) && paymentManager.isPriceOfferEnabled()) {
                            minimalCost = orderManager.adjustCost(minimalCost, crewType);
                        }

                        final boolean needToCalculateMinCost = OrderManager.getInstance().isOrderRoutable2();
                        final boolean privilegedType = crewType.isPrivileged();
                        final boolean isOrderCalculated = OrderManager.getInstance().isOrderCalculated();

                        // The text is cleared only when the minimum is non-positive, the estimate
                        // cost is not positive or the order is not calculated, and there is no
                        // privilege cost. Example: minimum 0 with a calculated estimate of 250
                        // still shows a price.
                        if (!(
                            (minimalCost <= 0)
                                && !(cost.getCost() > 0 && isOrderCalculated)
                                && !paymentManager.hasPrivilegeCost(crewType)
                                && !paymentManager.hasPrivilegeCost(crewType)
                        )) {
                            // Picks the shown value. The alternative format uses the estimate once
                            // the order is calculated. Plain, overridden or preset cases drop the
                            // "from" wording for fixed or preset prices. A qualifying privilege
                            // cost is shown bare. Otherwise the "from" format uses the estimate
                            // cost when the order is routable or calculated.
                            if (orderManager.isAlternativePriceFormat()) {
                                final String minimalCostText = paymentManager.formatAlternativePrice(isOrderCalculated ? cost.getCost() : minimalCost);
                                minPrice.setText(String.format(minimalCostFormat, minimalCostText));
                            } else if (!needToCalculateMinCost && !privilegedType || orderManager.isCostOverridden() || orderManager.hasPresetCost(crewType)) {
                                if (orderManager.isFixedPrice(crewType) || orderManager.hasPresetCost(crewType)) {
                                    minPrice.setText(paymentManager.formatPrice(minimalCost));
                                } else {
                                    minPrice.setText(String.format(minimalCostFormat, paymentManager.formatPrice(minimalCost)));
                                }
                            } else if (priviledge && crewTypeMinCost > 0) {
                                minPrice.setText(paymentManager.formatPrice(crewTypeMinCost));
                            } else {
                                minPrice.setText(String.format(
                                        minimalCostFormat,
                                        paymentManager.formatPrice(needToCalculateMinCost || isOrderCalculated ? cost.getCost() : minimalCost)
                                ));
                            }
                        } else {
                            minPrice.setText(null);
                        }
                    }
                } else {
                    minPrice.setText(null);
                }

                // The accent colour marks a non-fixed price with an increased, reduced or
                // prize-only tariff; everything else is black. The colour is resolved against the
                // application instance.
                final int alternativeColorId = !orderManager.isFixedPrice(crewType)
                        && (this.isIncreasedTariff(crewType) || this.isReducedTariff(crewType) || this.isPrizeOnly(crewType))
                        ? R.color.accent
                        : android.R.color.black;
                minPrice.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), alternativeColorId));
            } else {
                minPrice.setText(null);
                setPriceWithDiscountText(null);
            }

            // Placeholders are shown only when a row reaches this point; bind hides them after
            // every price bind once loading ends, so the early returns above leave none behind.
            if (loading) {
                showPlaceholders();
            } else {
                hidePlaceholders();
            }
        }

        /**
         * In time-limited mode the icon can come from the row's supersets: isJaldaTo types use
         * icon 12, a member whose supersets contain the selection shows the selection's icon,
         * otherwise the first superset's icon. In all other cases the row's own map icon is used,
         * except isJaldaTo types in card-only mode.
         */
        private void bindImage(@Nullable final CrewType crewType) {
            if (crewType != null) {
                final CrewType selectedCrewType = getSelectedCrewType();

                if (OrderManager.getInstance().isCrewTimeLimited()) {
                    List<CrewType> supersets = CrewManager.getInstance().getSupersets(crewType);

                    if (crewType.isJaldaTo()) {
                        this.crewImage.setImageBitmap(CrewType.get3dIcon(12));
                        return;
                    } else if (selectedCrewType != null && !crewType.isSuperGroup() && !supersets.isEmpty() &&
                            supersets.contains(selectedCrewType)) {
                        this.crewImage.setImageBitmap(CrewType.get3dIcon(selectedCrewType.getCrewMapIcon()));
                        return;
                    } else if (!supersets.isEmpty() && supersets.get(0) != null) {
                        if (supersets.get(0).isJaldaTo()) {
                            this.crewImage.setImageBitmap(CrewType.get3dIcon(12));
                        } else {
                            this.crewImage.setImageBitmap(CrewType.get3dIcon(supersets.get(0).getCrewMapIcon()));
                        }
                        return;
                    }
                }

                if (OrderManager.getInstance().isCardOnly()) {
                    if (crewType.isJaldaTo()) {
                        this.crewImage.setImageBitmap(CrewType.get3dIcon(12));
                    } else {
                        this.crewImage.setImageBitmap(CrewType.get3dIcon(crewType.getCrewMapIcon()));
                    }
                } else {
                    this.crewImage.setImageBitmap(CrewType.get3dIcon(crewType.getCrewMapIcon()));
                }
            }
        }

        /**
         * Fills, in order, the name, image, badge, price and placeholders, then the selector and
         * the alpha. A super-group row shows the selected type's name when the selection belongs
         * to it, and "---" otherwise.
         */
        void bind(final CrewType crewType) {
            if (crewType != null) {
                strikeThroughPrice();

                CrewType selectedCrewType = null;

                if (crewType.isSuperGroup()) {
                    final CrewType translatedSelectedCrewType = getSelectedCrewTypeTranslated();
                    if (translatedSelectedCrewType != null && translatedSelectedCrewType.getName().equals(crewType.getName())) {
                        selectedCrewType = CrewTypeAdapter.this.getSelectedCrewType();
                        typeName.setText(selectedCrewType != null ? selectedCrewType.getName() : crewType.getName());
                    } else {
                        typeName.setText("---");
                    }
                } else {
                    typeName.setText(crewType.getName());
                }

                bindImage(crewType);

                final OrderManager orderManager = OrderManager.getInstance();

                final boolean prizeTariff = isPrizeTariff(crewType);
                // selectedCrewType is non-null only for a super-group row that holds the
                // selection. Only in that case, in time-limited mode, is the auction check run on
                // the selection instead of the row.
                final boolean bidTariff = orderManager.isAuction((
                        orderManager.isCrewTimeLimited() && selectedCrewType != null)
                        ? selectedCrewType
                        : crewType);

                final boolean isIncreasedTariff = isIncreasedTariff(crewType);
                final boolean isReducedTariff = isReducedTariff(crewType);

                final boolean isRouteTransport = RouteManager.getInstance().isRouteTransportMode();

                // The first true test wins: auction, then prize, increased, reduced, route
                // transport. Example: a type that is both prize and increased shows the prize
                // icon.
                final Drawable iconDrawable = bidTariff
                        ? BitmapUtils.getDrawable(R.drawable.ic_auction)
                        : prizeTariff
                        ? BitmapUtils.getDrawable(R.drawable.ic_tariff_prize)
                        : isIncreasedTariff
                        ? BitmapUtils.getDrawable(R.drawable.icon_tariff_increased)
                        : isReducedTariff
                        ? BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased)
                        : isRouteTransport
                        ? BitmapUtils.getDrawable(R.drawable.ic_route_transport)
                        : null;
                this.incImage.setImageDrawable(iconDrawable);

                final boolean isSpecialTariffEnabled = isIncreasedTariff
                        || isReducedTariff
                        || bidTariff
                        || prizeTariff
                        || isRouteTransport;
                this.incImage.setVisibility(isSpecialTariffEnabled ? View.VISIBLE : View.INVISIBLE);

                bindPrice(crewType);

                if (!loading) {
                    hidePlaceholders();
                }

                // bind overwrites the adapter field with whichever row renders as selected, which
                // changes the repeat-tap check in selectCrewType.
                if (isSelected(crewType)) {
                    CrewTypeAdapter.this.selectedCrewType = crewType;

                    // Fades in only when the selector was hidden or partly faded, so a row that
                    // rebinds while selected does not flash.
                    if (selectorView.getVisibility() != View.VISIBLE || selectorView.getAlpha() < 1f) {
                        selectorView.setAlpha(0f);
                        selectorView.setVisibility(View.VISIBLE);
                        selectorView.clearAnimation();
                        selectorView
                                .animate()
                                .alpha(1f)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(null)
                                .setDuration(200)
                                .start();
                    }
                } else {
                    // Fades out over 200 ms, then hides the view and resets alpha to 1. A
                    // cancelled fade leaves alpha below 1, which is why the fade-in check also
                    // tests alpha.
                    if (selectorView.getVisibility() == View.VISIBLE) {
                        selectorView.clearAnimation();
                        selectorView
                                .animate()
                                .alpha(0f)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        selectorView.setVisibility(View.GONE);
                                        selectorView.setAlpha(1f);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                })
                                .setDuration(200)
                                .start();
                    } else {
                        // Runs only when no fade-out was started, so the fade above stays visible.
                        selectorView.clearAnimation();
                        selectorView.setVisibility(View.GONE);
                        selectorView.setAlpha(1f);
                    }
                }

                applyItemAlpha(crewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        // RecyclerView will not reuse this holder, so a holder's running placeholder animators and
        // selector animation never carry over to another row.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    /**
     * Requires an access token, a scheduled and linked order, a visible non-optional estimate, a
     * first draft point with a title, chat off and not loading. Any failed check sends the row to
     * the not-available price branch.
     */
    private boolean isAvailableForOrder(final CrewType type) {
        if (!AuthManager.getInstance().hasAccessToken()) return false;

        final OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isOrderScheduled()) return false;

        if (!orderManager.isOrderLinked()) return false;

        if (!type.isEstimateVisible() || type.isOptional()) return false;

        boolean isChatOn = orderManager.isChatEnabled();
        AddressBeforeCreating address = orderManager.getOrderDraft().getFirstPoint();

        return address != null
                && !address.isTitleEmpty()
                && !isChatOn
                && !loading;
    }

    /**
     * Uses the estimate's cost when the order is routable or the type is privileged for an entity
     * client, and the type's own minimum otherwise. A null type or missing estimate gives 0, and
     * negatives are clamped. Example: a minimum of -1 returns 0.
     */
    private double getCrewTypeCost(CrewType crewType) {
        if (crewType != null) {
            double cost;

            if (OrderManager.getInstance().isOrderRoutable2()
                || isDiscountApplicable(crewType)) {
                final OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfoValue();
                if (estimate == null) return 0.0;

                cost = estimate
                        .findCost(crewType)
                        .getCost();
            } else {
                cost = crewType.getMinCost();
            }
            return Math.max(cost, 0.0);
        }
        return 0.0;
    }

    /**
     * Returns 0 without a selection, so the overridden-cost test at the unavailable branch matches
     * no row then.
     */
    private int getCurrentTypeId() {
        final CrewType selectedCrewType = getSelectedCrewType();

        if (selectedCrewType != null) {
            return selectedCrewType.getTypeId();
        }

        return 0;
    }

    /**
     * Same rule as isPrivilegeApplicable: a privileged type and a current client that is an
     * entity.
     */
    private boolean isDiscountApplicable(@Nullable final CrewType crewType) {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return crewType != null && crewType.isPrivileged() && clientInfo != null && clientInfo.isEntity();
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the first parent's context is kept; later parents are ignored.
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewTypeViewHolder(view);
    }

    /**
     * Stores the list without refreshing the view; callers notify the adapter themselves.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes != null ? crewTypes : new ArrayList<>();
    }

    /**
     * Clears only the local field. CrewManager keeps its selection, so getSelectedCrewType still
     * returns it.
     */
    public void clearSelectedType() {
        selectedCrewType = null;
    }

    /**
     * Builds a new BUSES, route-transport crew type from the route's id and name on each call. A
     * null route gives a PlaceholderCrewType.
     */
    public CrewType createBusCrewType(final Route route) {
        if (route != null) {
            CrewType busCrewType = new CrewType();
            busCrewType.setId((int) route.getId());
            busCrewType.setName(route.getName());
            busCrewType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
            busCrewType.setRouteTransport(true);
            return busCrewType;
        } else {
            return new PlaceholderCrewType();
        }
    }

    public double getBasePrice() {
        return basePrice;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public double getMinCost() {
        return minCost;
    }

    /**
     * In route mode with a selected route, a fresh bus type is built each time; otherwise the
     * CrewManager current type is returned. The adapter's selectedCrewType field is not consulted.
     */
    public CrewType getSelectedCrewType() {
        if (RouteManager.getInstance().isRouteTransportMode()) {
            final Route route = RouteManager.getInstance().getSelectedRoute();
            if (route != null) {
                return createBusCrewType(route);
            }
        }

        return CrewManager.getInstance().getCurrentCrewType();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isPlaceholdersShown() {
        return placeholdersShown;
    }

    /**
     * Only stores the flag; rows change on their next bind.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setSelectionListener(CrewTypeSelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * A repeat tap on the same type id deselects only super-group or optional types, and the field
     * is cleared only when a listener is set. Otherwise a new or different type, or any super
     * group, is stored and announced. Example: tapping a super group twice selects it, then
     * deselects it; tapping an ordinary selected type again does nothing.
     */
    public void selectCrewType(@NonNull final CrewType selectedType) {
        if (selectedCrewType != null
                && selectedCrewType.getTypeId().equals(selectedType.getTypeId())
                && (selectedType.isSuperGroup() || selectedType.isOptional())) {
            // double click, unselect
            if (listener != null) {
                listener.onCrewTypeDeselected(selectedType);
                selectedCrewType = null;
            }
        } else if (selectedCrewType == null
                || !selectedCrewType.equals(selectedType)
                || selectedType.isSuperGroup()) {
            selectedCrewType = selectedType;
            if (listener != null) {
                listener.onCrewTypeSelectionStarted();
                listener.onCrewTypeSelected(selectedCrewType);
            }
        }
    }

    /**
     * onCrewTypeSelectionStarted is always called immediately before onCrewTypeSelected.
     */
    public interface CrewTypeSelectionListener {
        void onCrewTypeSelectionStarted();
        void onCrewTypeDeselected(@NonNull final CrewType type);
        void onCrewTypeSelected(@NonNull final CrewType type);
    }

}
