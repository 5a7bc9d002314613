/*
 * Lists crew types as cards, each with a name, a plain or HTML tariff description, an optional
 * image, a price and a tariff icon. Every holder binds in a fixed order: name and description,
 * selection background, image load, the base adapter's onItemBound hook, line limiting, dimming,
 * price and icon, then touch forwarding. Price, selection and dimming are read from the
 * OrderManager, PaymentManager and CrewManager singletons at bind time, so a row reflects their
 * state only as of its last bind, not just the list passed to setCrewTypes. The selectedPosition
 * field is written while binding and read by the WebView callbacks to decide whether a tap follows
 * a link or selects the row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.rx.schedulers.DebugLogger;
import app.order3.Order2;
import app.order3.OrderDraft;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.util.DisplayUtils;
import app.util.EmailSender;
import app.util.MathUtils;
import app.util.StringUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CrewTypeAdapter2 extends base.BaseRecyclerAdapter<CrewTypeAdapter2.CrewViewHolder> {

    /**
     * Glide target size, computed once at class load: 40% of the screen width, with half that as
     * the height; a 1080 px screen gives 432 x 216.
     */
    private static final int imageWidth = (int) (DisplayUtils.getScreenWidth() * 0.4);
    private static final int imageHeight = (int) (imageWidth * 0.5);
    private final Context context;
    private final boolean showCost = true;
    private final boolean compactMode = false;

    private List<CrewType> crewTypes;
    /**
     * Set by applySelection when a bound row matches CrewManager's current type, and -1 before
     * that. The WebView callbacks compare it with the row's tagged position.
     */
    private int selectedPosition = -1;
    /**
     * Optional; while it is null, finished page loads are not reported.
     */
    private OnPageFinishedListener pageFinishedListener;

    public CrewTypeAdapter2(Context context) {
        this.context = context;
    }

    /**
     * For a routable order it takes this type's entry from the preliminary estimate; otherwise it
     * uses the type's minimum cost. Negative values are clamped, so an estimate of -5 yields 0.0,
     * and a null type or missing estimate also yields 0. The result is the base value that
     * getDisplayCost may adjust.
     */
    private double getCrewCost(CrewType crewType) {
        if (crewType != null) {
            double cost;
            if (OrderManager.getInstance().isOrderRoutable2()) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
                if (preliminaryInfo == null) return 0;
                cost = preliminaryInfo.findCost(crewType).getCost();
            } else {
                cost = crewType.getMinCost();
            }
            return Math.max(cost, 0.0);
        }
        return 0.0;
    }

    private double getDisplayCost(CrewType crewType) {
        OrderManager orderManager = OrderManager.getInstance();

        int currentCrewTypeId = CrewManager.getInstance().getCurrentCrewId();
        // && binds tighter than ||, so this reads (any crew available AND this is the current
        // type) OR visible OR available OR selectable. Only then does OrderManager.getCrewCost
        // adjust the base cost. crewType must be non-null here.
        if (orderManager.isAnyCrewAvailable() &&
                crewType.getTypeId() == currentCrewTypeId ||
                orderManager.isCrewVisible(crewType) ||
                orderManager.isCrewAvailable(crewType) ||
                orderManager.isCrewSelectable(crewType)) {
            return orderManager.getCrewCost(getCrewCost(crewType), crewType);
        }

        return getCrewCost(crewType);
    }

    /**
     * A non-empty tariff info string decides whether the WebView or the plain text view shows the
     * description. The same test picks the view the image constraint re-anchors and whether touch
     * forwarding is installed.
     */
    private boolean hasHtmlDescription(CrewType crewType) {
        return crewType != null && !TextUtils.isEmpty(crewType.getTariffInfo());
    }

    @Override
    public void onBindViewHolder(CrewTypeAdapter2.CrewViewHolder holder, int position) {
        // Called only for positions below getItemCount, so crewTypes is set by then.
        holder.bind(crewTypes.get(position), position);
    }

    @Override
    public CrewTypeAdapter2.CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew, parent, false);
        return new CrewTypeAdapter2.CrewViewHolder(view);
    }

    /**
     * Replaces the list reference and redraws every row, because no finer change events are
     * available.
     */
    public void setCrewTypes(final List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setPageFinishedListener(OnPageFinishedListener listener) {
        this.pageFinishedListener = listener;
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    public interface OnPageFinishedListener {
        /**
         * Receives the selected row's position once that row's HTML description has finished
         * loading.
         */
        void onPageFinished2(int position);
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder {

        private final TextView groupNameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final TextView descView;
        private final WebView htmlDescView;

        private final ProgressBar progressBar;
        private final ImageView groupImageView;
        private final ImageView tariffIconView;

        private final View itemView;

        public CrewViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            groupNameView = itemView.findViewById(R.id.crew_group_name);
            costView = itemView.findViewById(R.id.crew_group_cost);
            finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            progressBar = itemView.findViewById(R.id.image_load_wait_bar);
            groupImageView = itemView.findViewById(R.id.crew_group_image);
            descView = itemView.findViewById(R.id.crew_group_desc);
            htmlDescView = itemView.findViewById(R.id.crew_group_html_desc);
            tariffIconView = itemView.findViewById(R.id.inc_image_view);
        }

        /**
         * On an unselected row, touches on the HTML description are also fed to the row view, so
         * tapping the description can select the card. Returning false still lets the WebView
         * scroll and handle links.
         */
        private void setupTouchListener(CrewType crewType) {
            if (hasHtmlDescription(crewType)) {
                htmlDescView.setOnTouchListener((View view, MotionEvent event) -> {
                    if (getBoundPosition() != selectedPosition) {
                        this.itemView.onTouchEvent(event);
                    }
                    return false;
                });
            }
        }

        /**
         * True only when the order is scheduled and not active, the first address has a title, the
         * last point has a title (when the order is linked), the type is not buses and chat is
         * off. The order draft must be non-null. bindCostOrFallback uses this result to choose the
         * price path.
         */
        private boolean isCostHidden(CrewType crewType) {
            final OrderManager orderManager = OrderManager.getInstance();
            final OrderDraft orderDraft = orderManager.getOrderDraft();
            final AddressBeforeCreating firstAddress = orderManager.getFirstAddress();
            final AddressBeforeCreating lastPoint = orderDraft.getLastPoint();

            boolean orderLinked = OrderManager.getInstance().isOrderLinked();
            boolean emptyFirstPoint = firstAddress == null || firstAddress.isTitleEmpty();
            boolean emptyLastPoint = orderLinked && (lastPoint == null || lastPoint.isTitleEmpty());
            boolean isActiveOrder = OrderManager.getInstance().isActive();
            boolean isBuses = crewType != null && crewType.isBuses();

            return orderManager.isOrderScheduled() && !isActiveOrder
                    && !emptyFirstPoint && !emptyLastPoint
                    && !isBuses
                    && !orderManager.isChatEnabled();
        }

        /**
         * Создаёт WebViewClient, который:
         * 1) Если позиция не совпадает с selectedPosition — кликает itemView;
         * 2) Обрабатывает onPageFinished для selectedPosition;
         * 3) Обрабатывает ссылки (tel:, mailto, callto:, intent, market, http) через EmailSender.
         */
        private WebViewClient createWebViewClient() {
            return new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Reports completion only for the selected row, so loads in dimmed rows are
                    // ignored.
                    if (pageFinishedListener != null) {
                        if (getBoundPosition() == selectedPosition) {
                            pageFinishedListener.onPageFinished2(selectedPosition);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // NO_POSITION is -1, the same value selectedPosition starts with, so it is
                    // tested separately; otherwise an untagged row would count as selected before
                    // any row is. On an unselected row the first link tap just clicks the card,
                    // and returning true stops the navigation.
                    int position = getBoundPosition();
                    if (position == RecyclerView.NO_POSITION || position != selectedPosition) {
                        // Эмулируем клик по itemView
                        itemView.performClick();
                        return true;
                    }
                    // Returning false lets the WebView handle an empty URL itself.
                    if (url == null || url.isEmpty()) {
                        return false;
                    }

                    DebugLogger debugLogger = DebugLogger.getInstance();
                    // Dispatches by scheme prefix to the matching helper; "mailto" is matched
                    // without the colon. An unmatched scheme falls through to return true, so the
                    // WebView never navigates in place.
                    if (url.startsWith("tel:")) {
                        EmailSender.openDialer(CrewTypeAdapter2.this.context, url);
                    } else if (url.startsWith("mailto")) {
                        EmailSender.openMail(CrewTypeAdapter2.this.context, url);
                    } else if (url.startsWith("callto:")) {
                        EmailSender.openCallTo(CrewTypeAdapter2.this.context, url, debugLogger);
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        EmailSender.openIntent(CrewTypeAdapter2.this.context, url, debugLogger);
                    } else if (url.startsWith("http")) {
                        EmailSender.openBrowser(CrewTypeAdapter2.this.context, url, debugLogger);
                    }
                    return true;
                }
            };
        }

        /**
         * Settings and a fresh client are reapplied on every bind because a recycled holder keeps
         * its WebView. LOAD_CACHE_ELSE_NETWORK uses cached resources before the network. An
         * initial scale of 0 leaves scaling to the WebView default together with the wide
         * viewport. Long presses are consumed and disabled so no text selection or context menu
         * appears.
         */
        private void setupWebView(CrewType crewType) {
            htmlDescView.getSettings().setJavaScriptEnabled(true);
            htmlDescView.getSettings().setDomStorageEnabled(true);
            htmlDescView.getSettings().setBuiltInZoomControls(true);
            htmlDescView.getSettings().setDisplayZoomControls(false);
            htmlDescView.getSettings().setUseWideViewPort(true);
            htmlDescView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            htmlDescView.setInitialScale(0);
            htmlDescView.setWebChromeClient(new WebChromeClient());
            htmlDescView.setWebViewClient(createWebViewClient());

            String rawHtml = crewType != null ? crewType.getTariffInfo() : "";
            String data = StringUtils.wrapHtml(rawHtml);
            // The null base URL means the wrapped HTML has no origin to resolve relative links
            // against.
            htmlDescView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

            htmlDescView.setOnLongClickListener(view -> true);
            htmlDescView.setLongClickable(false);
            htmlDescView.setHapticFeedbackEnabled(false);
        }

        /**
         * Reads the position that applySelection stored as the view tag, parsing it through its
         * string form. An untagged view gives NO_POSITION.
         */
        private int getBoundPosition() {
            Object tag = htmlDescView.getTag();
            if (tag != null) {
                return MathUtils.toInt(tag.toString());
            }
            return RecyclerView.NO_POSITION;
        }

        /**
         * Если этот CrewType совпадает с currentCrewType — подставляем фон "selected"
         * и сохраняем selectedPosition; иначе — фон "default". Также сохраняем position
         * в тег htmlDescView (если это HTML-зона).
         */
        private void applySelection(CrewType crewType, int position) {
            // Selection here uses CrewType.equals, while applyDimming compares the type id and
            // name.
            if (crewType.equals(CrewManager.getInstance().getCurrentCrewType())) {
                itemView.setBackgroundResource(R.drawable.super_group_background_selected);
                selectedPosition = position;
            } else {
                itemView.setBackgroundResource(R.drawable.super_group_background);
            }
            if (hasHtmlDescription(crewType)) {
                // The tag is written only for HTML rows, because only their WebView callbacks call
                // getBoundPosition.
                htmlDescView.setTag(position);
            }
        }

        private void loadImage(CrewType crewType) {
            if (crewType == null) return;

            // getImgPath must be non-null; an empty path means the card has no image.
            if (crewType.getImgPath().isEmpty()) {
                // Нет картинки → убираем ImageView
                groupImageView.setImageDrawable(null);
                groupImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // With no image, the description's top is attached below the tariff icon, so no
                // gap is left where the image would be.
                setImageConstraint(
                        R.id.inc_image_view,
                        !hasHtmlDescription(crewType)
                                ? R.id.crew_group_desc
                                : R.id.crew_group_html_desc
                );
            } else {
                // Иначе грузим через Glide
                groupImageView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide
                        .with(context)
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(imageWidth, imageHeight)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                // On failure the card falls back to the no-image layout. Returning
                                // false lets Glide go on to notify the target as usual.
                                progressBar.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.GONE);
                                setImageConstraint(
                                        R.id.inc_image_view,
                                        !getOuterAdapter().hasHtmlDescription(crewType)
                                                ? R.id.crew_group_desc
                                                : R.id.crew_group_html_desc
                                );
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.VISIBLE);
                                // Once the image is ready, the description is re-anchored below
                                // the image instead of below the icon.
                                setImageConstraint(
                                        R.id.crew_group_image,
                                        !getOuterAdapter().hasHtmlDescription(crewType)
                                                ? R.id.crew_group_desc
                                                : R.id.crew_group_html_desc
                                );
                                // false → пусть Glide сам установит Drawable в target
                                return false;
                            }
                        })
                        .into(groupImageView);
            }
        }

        /**
         * Reached only from bindCostOrFallback when isCostHidden is true and the type is neither
         * partner nor delivery. It fills finalCostView, and in the discount branch also costView,
         * from the preliminary estimate.
         */
        private void bindCost(CrewType crewType) {
            OrderManager orderManager = OrderManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();

            boolean isActiveOrder = OrderManager.getInstance().isActive();
            boolean isCostHidden = isCostHidden(crewType);
            boolean isJaldaTo = crewType.isJaldaTo();

            // Active orders and JaldaTo types show no final cost on this path, and the view is
            // collapsed.
            if ((isActiveOrder || isJaldaTo) && isCostHidden) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            if (OrderManager.getInstance().isActive() && isCostHidden(crewType)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfoValue();
            // This path needs a preliminary estimate and a linked order. Here the text is cleared
            // but visibility is left unchanged, so a view shown by an earlier bind stays visible
            // and empty.
            if (preliminaryInfo == null || !isCostHidden(crewType) || !orderManager.isOrderLinked()) {
                finalCostView.setText(null);
                return;
            }

            if (crewType instanceof PlaceholderCrewType) {
                // Placeholder types get the order's payment readiness copied in before the cost
                // lookup.
                crewType.setPaymentReady(orderManager.isPaymentReady());
            }

            final OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(crewType);
            String prefix = "";
            // Marks the price as approximate. This happens when the estimate is not final, the
            // crew is not supported, it is not both available and payable by secure card, and the
            // cost is positive; a 350 estimate meeting these shows "~" and then the formatted 350.
            if (!crewType.isEstimateFinal() &&
                    !orderManager.isCrewSupported(crewType) &&
                    !(orderManager.isCrewAvailable(crewType) &&
                            paymentManager.isSecureCardEnabled()) &&
                    cost.getCost() > 0) {
                prefix = "~";
            }

            if (orderManager.isOrderRecent()) {
                // A recent order shows the plain formatted estimate. Strike-through and alpha are
                // reset because the holder may come from the discounted branch.
                final String cost1 = PaymentManager.getInstance().formatAmount(cost.getCost());
                finalCostView.setAlpha(groupNameView.getAlpha());
                finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (crewType.isEstimateVisible()) {
                    finalCostView.setText(String.format("%1$s%2$s", prefix, cost1));
                    finalCostView.setVisibility(View.VISIBLE);
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }
            } else if (PaymentManager.getInstance().getPaymentAmountWithCost(cost.getCost()) != cost.getCost() && PaymentManager.getInstance().hasCardOptions()) {
                boolean isBiddingEnabled = orderManager.isCrewAvailable(crewType);
                // For a type open to bidding, the estimate passes through
                // OrderManager.getCrewCost; otherwise the raw estimate is used.
                double amount = isBiddingEnabled ? orderManager.getCrewCost(cost.getCost(), crewType) : cost.getCost();

                final String initialAmountText = paymentManager.formatPriceText(paymentManager.getPaymentAmountPair(amount, amount));
                final String finalAmountText = PaymentManager.getInstance().formatPriceText(amount);
                if (crewType.isEstimateVisible()) {
                    finalCostView.setText(String.format("%1$s%2$s", prefix, finalAmountText));
                    finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    finalCostView.setAlpha(0.5f);
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }

                if (crewType.isEstimateVisible()) {
                    costView.setText(String.format("%1$s%2$s", prefix, initialAmountText));
                    costView.setVisibility(View.VISIBLE);
                } else {
                    costView.setText(null);
                    costView.setVisibility(View.GONE);
                }
            } else {
                // Uses getDisplayCost rather than the estimate entry, so the value can come from
                // the minimum cost when the order is not routable.
                final double crewCost = getDisplayCost(crewType);
                final String costText = PaymentManager.getInstance().formatPriceText(crewCost);

                if (crewType.isEstimateVisible()) {
                    finalCostView.setText(String.format("%1$s%2$s", prefix, costText));
                    finalCostView.setVisibility(View.VISIBLE);
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }

                costView.setText(null);
                costView.setVisibility(View.GONE);

                // Strike-through is reset and alpha is matched to the row's dimming here because
                // recycled holders can keep them from the discounted branch.
                finalCostView.setAlpha(groupNameView.getAlpha());
                finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            boolean orderKindIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean orderKindDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            // Only costView is recoloured here, to accent for increased or reduced tariffs. The
            // fallback path colours finalCostView instead.
            costView.setTextColor(
                    androidx.core.content.ContextCompat.getColor(
                            TaxophoneApplication.instance(),
                            (orderKindIncreased || orderKindDecreased) ? R.color.accent : R.color.primary_text_color));
        }

        private void bindName(CrewType crewType) {
            // HTML rows load the WebView and hide the plain text. Plain rows show the minimum
            // per-km cost text as the description.
            if (hasHtmlDescription(crewType)) {
                setupWebView(crewType);
                groupNameView.setText(crewType.getName());
                htmlDescView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            } else {
                groupNameView.setText(crewType.getName());
                descView.setText(crewType.getMinCostForKmTextFormat());
                htmlDescView.setVisibility(View.GONE);
                descView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Иконка тарифа (прайз, повышенный, пониженный или аукцион)
         */
        private void bindTariffIcon(CrewType crewType) {
            // Icons are chosen in order of priority: auction, then prize, then increased, then
            // decreased. For example, a type open to bidding with an increased tariff shows the
            // auction icon. Prize, increased and decreased are never shown for bus, delivery,
            // partner or frame-partner groups, and bus types get no icon at all.
            OrderManager orderManager = OrderManager.getInstance();

            if(crewType != null && crewType.isBuses()){
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfoValue();
            if (preliminaryInfo == null) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            // When no icon applies, the drawable is cleared as well as hidden, so a recycled
            // holder does not keep an icon from another row.
            final OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(crewType);
            boolean bidding = orderManager.isCrewAvailable(crewType);
            boolean prize = crewType != null
                    && preliminaryInfo.isPrize()
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            boolean kindIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED && crewType != null
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            boolean kindDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED && crewType != null
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            int resId;
            if (bidding) {
                resId = R.drawable.ic_auction;
            } else if (prize) {
                resId = R.drawable.ic_tariff_prize;
            } else if (kindIncreased) {
                resId = R.drawable.icon_tariff_increased;
            } else if (kindDecreased) {
                resId = R.drawable.icon_tariff_decreased;
            } else {
                tariffIconView.setImageDrawable(null);
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            Drawable iconDrawable = BitmapUtils.getDrawable(resId);
            tariffIconView.setImageDrawable(iconDrawable);
            tariffIconView.setVisibility(View.VISIBLE);
        }

        /**
         * Fallback pricing runs through a chain of early exits. Bus types clear both views.
         * JaldaTo and partner types clear only the text. A scheduled pending order with a positive
         * estimate, or a hidden cost with an active order or a last point, hides the final cost.
         * Any other case shows a minimum or display price.
         */
        private void bindFallbackCost(CrewType crewType) {
            if (crewType != null && crewType.isBuses()) {
                costView.setText(null);
                finalCostView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setVisibility(View.GONE);
                return;
            }
            costView.setText(null);
            costView.setVisibility(View.GONE);
            // Strike-through is cleared early because the holder may have been struck through by
            // the discount branch of bindCost.
            finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            if (crewType != null && crewType.isJaldaTo()) {
                finalCostView.setText(null);
                return;
            }

            if (crewType != null && crewType.isPartner()) {
                finalCostView.setText(null);
                return;
            }

            OrderManager orderManager = OrderManager.getInstance();
            Order2 order = orderManager.getPendingOrder();
            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfoValue();

            if (order != null && preliminaryInfo != null && preliminaryInfo.findCost(crewType).getCost() > 0
                    && orderManager.isOrderScheduled()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            AddressBeforeCreating lastPoint = orderManager.getOrderDraft().getLastPoint();
            if ((OrderManager.getInstance().isActive() || lastPoint != null) && isCostHidden(crewType)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            // For a recent order, the "from" format string is filled with the type's minimum cost.
            // Visibility is not set on this path.
            if (orderManager.isOrderRecent()) {
                if (crewType != null) {
                    final String cost = String.format(
                            TaxophoneApplication
                                    .instance()
                                    .getString(R.string.available_crew_minimal_cost_format_from),
                            PaymentManager.getInstance().formatAmount(crewType.getMinCost())
                    );
                    if (crewType.isEstimateVisible()) {
                        finalCostView.setText(cost);
                    } else {
                        finalCostView.setText(null);
                    }
                }
            } else {
                if (crewType != null) {
                    final double minOrderCost = getDisplayCost(crewType);
                    // The "from" wording is added only when the crew is neither supported nor
                    // visible; otherwise the display cost is shown bare.
                    final String cost = !orderManager.isCrewSupported(crewType) &&
                            !orderManager.isCrewVisible(crewType)
                            ? String.format(
                            TaxophoneApplication
                                    .instance()
                                    .getString(R.string.available_crew_minimal_cost_format_from),
                            paymentManager.formatPriceText(minOrderCost))
                            : paymentManager.formatPriceText(minOrderCost);
                    if (crewType.isEstimateVisible()) {
                        finalCostView.setText(cost);
                        finalCostView.setVisibility(View.VISIBLE);
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }
            }

            // The accent colour marks increased, reduced or prize tariffs. Here, prize means any
            // group other than NORMAL, which is broader than the icon rule. Without an estimate
            // the previous colour is kept.
            if (preliminaryInfo != null) {
                final OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(crewType);
                boolean orderKindIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean orderKindDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                boolean orderKindPrize = crewType != null && preliminaryInfo.isPrize() &&
                        crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL;

                if (orderKindIncreased || orderKindDecreased || orderKindPrize) {
                    // Inside this block, context is the application instance; the else branch
                    // resolves context to the adapter's field.
                    Context context = TaxophoneApplication.instance();
                    finalCostView.setTextColor(
                            androidx.core.content.ContextCompat.getColor(context, R.color.accent));
                } else {
                    finalCostView.setTextColor(
                            androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
                }
            }
        }

        /**
         * Выбирает между bindCost и bindFallbackCost
         */
        private void bindCostOrFallback(CrewType crewType) {
            // bindCost handles scheduled, non-active orders with titled addresses, except partner
            // and delivery types. Every other case, including immediate orders, goes to
            // bindFallbackCost.
            if (isCostHidden(crewType) && !crewType.isPartner() && !crewType.isDelivery()) {
                bindCost(crewType);
            } else {
                bindFallbackCost(crewType);
            }
        }

        /**
         * Ограничивает descView 200 строками
         */
        private void limitDescLines() {
            descView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            descView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (descView.getLineCount() > 200) {
                                int lineEndIndex = descView.getLayout().getLineEnd(199);
                                String text = descView.getText().subSequence(0, lineEndIndex - 200) + "...";
                                descView.setText(text);
                                descView.setLines(200);
                            } else {
                                descView.setLines(descView.getLineCount());
                            }
                        }
                    });
        }

        /**
         * Меняем прозрачность всех элементов в зависимости от того, выбран ли данный CrewType
         */
        private void applyDimming(CrewType crewType) {
            // Full opacity only when the current type matches both id and name; every other row,
            // and every row when no type is current, gets 0.5.
            CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
            float alpha;
            if (selectedCrewType != null && crewType != null) {
                alpha =
                        (selectedCrewType.getTypeId().equals(crewType.getTypeId()) &&
                                selectedCrewType.getName().equals(crewType.getName()))
                                ? 1.0f : 0.5f;
            } else {
                alpha = 0.5f;
            }
            groupNameView.setAlpha(alpha);
            finalCostView.setAlpha(alpha);
            groupImageView.setAlpha(alpha);
            descView.setAlpha(alpha);
            costView.setAlpha(alpha);
            tariffIconView.setAlpha(alpha);
        }

        /**
         * Перепривязываем ConstraintLayout: верх afterId к низу beforeId
         */
        private void setImageConstraint(int beforeId, int afterId) {
            // ConstraintSet constants 3 and 4 are TOP and BOTTOM. clone copies the existing
            // constraints, so only this one connection changes. If the root is not a
            // ConstraintLayout, nothing happens.
            View root = itemView;
            if (root instanceof ConstraintLayout) {
                ConstraintLayout layoutRoot = (ConstraintLayout) root;
                androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
                constraintSet.clone(layoutRoot);
                constraintSet.connect(afterId, 3, beforeId, 4);
                constraintSet.applyTo(layoutRoot);
            }
        }

        /**
         * A null type leaves the holder showing whatever it was last bound to. Dimming must run
         * before pricing, because the cost branches copy groupNameView's alpha into finalCostView,
         * and the discount branch then overrides it with 0.5.
         */
        void bind(CrewType crewType, int position) {
            if (crewType != null) {
                bindName(crewType);

                applySelection(crewType, position);

                // Лого
                loadImage(crewType);

                // Base adapter hook, called with the row view and its position after the image
                // request starts and before dimming and pricing.
                CrewTypeAdapter2.this.onItemBound(itemView, position);

                // Ограничение количества строк в descView
                limitDescLines();

                // Затемняем всё, что не выбрано
                applyDimming(crewType);

                // Цена/фоллбек + иконка
                bindCostOrFallback(crewType);
                bindTariffIcon(crewType);

                // задаёт onTouchListener только если нужно
                setupTouchListener(crewType);
            }
        }

        /**
         * Lets the Glide listener reach the enclosing adapter's hasHtmlDescription.
         */
        final CrewTypeAdapter2 getOuterAdapter() {
            return CrewTypeAdapter2.this;
        }
    }
}
