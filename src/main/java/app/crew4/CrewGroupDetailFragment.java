/*
 * Fills a detail page for one crew type from the singleton order, payment, crew and auth managers.
 * It also tells a listener whether the description scroll can still move, so an outer swipe
 * container can allow or block swiping. onViewCreated restores crewType from the arguments when
 * the field is empty, binds the views, and then runs refreshAll. refreshAll is the only place the
 * update steps are called. Prices are split between minPriceView, which holds the starting "from"
 * line, and currentPriceView with the struck-out priceWithDiscountView, which hold the estimate.
 * The resumed flag limits scroll notifications to the time between onResume and onPause.
 */
package app.crew4;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.fragment.OverScrollFragment;
import order.OrderManager;
import app.order3.OrderDraft;
import app.address2.AddressBeforeCreating;
import app.order.payment.PaymentManager;
import app.crew.CrewManager;
import order.OrderManager;
import app.events.VirtualServiceManager;
import app.util.DisplayUtils;
import app.util.EmailSender;
import app.util.StringUtils;
import auth.AuthManager;
import app.order.repository.CompanyInfo;
import company.Company;
import ui.widgets.CrewGroupDetailView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * Detail page for one crew type: name, image, price lines, description and tariff notices, all
 * filled from the crewType given to newInstance. Its type id is kept in the arguments, so a
 * fragment recreated by the system finds its crewType again.
 */
public class CrewGroupDetailFragment extends OverScrollFragment {
	/**
	 * Set true in onResume and false in onPause; scroll callbacks notify the listener only while
	 * it is true.
	 */
	private      boolean                                        resumed;
	private      ConstraintLayout                               rootLayout;
	private      TextView                                       groupNameView;
	private      TextView                                       currentPriceView;
	private      TextView                                       priceWithDiscountView;
	private      ImageView                                      crewTypeImage;
	private      TextView                                       tariffCarsView;
	private      TextView                                       tariffDescView;
	private      WebView                                        tariffHtmlDescView;
	private      TextView                                       minPriceView;
	private      TextView                                       tariffIncMsgView;
	private      TextView                                       tariffIncCommentView;
	private      ImageView                                      incImageView;
	private      Group                                          tariffIncGroup;
	private      ImageButton                                    infoImageButton;
	private      ProgressBar                                    imageLoadWaitBar;
	private      NestedScrollView                               tariffDescScroll;
	private      View                                           tariffIncSeparator;
	private      ProgressBar                                    pageLoadBar;
	/**
	 * Gets onSwipeChanged(down, up) calls; it may be null, and every call site checks for that.
	 */
	private      CrewGroupDetailView.CrewGroupDetailListener scrollListener;
	/**
	 * Set directly by newInstance, or looked up by id in onViewCreated after recreation.
	 * refreshAll runs the update steps only when this is non-null, and the steps that dereference
	 * it without their own check rely on that.
	 */
	private      CrewType                                       crewType;
	private final boolean                                        isInitialState = false;
	private static final String                                  ARG_CREW_TYPE_ID = "crew_type_id";

	/**
	 * The crewType is held in a field, and its type id in the arguments Bundle for a recreated
	 * instance.
	 */
	public static CrewGroupDetailFragment newInstance(final CrewType crewType) {
		final CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
		fragment.crewType = crewType;
		// Arguments are written only when a type id exists; without them a recreated instance
		// keeps a null crewType and refreshAll leaves every view as inflated.
		if (crewType != null && crewType.getTypeId() != null) {
			final Bundle args = new Bundle();
			args.putInt(ARG_CREW_TYPE_ID, crewType.getTypeId());
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The field is set only on the instance built by newInstance, so a system-recreated
		// fragment reaches this with null and resolves its type through CrewManager.
		if (crewType == null && getArguments() != null) {
			crewType = CrewManager.getInstance().getCrewTypeById(getArguments().getInt(ARG_CREW_TYPE_ID));
		}
		// Must run before refreshAll, because every update step writes into the fields bound here.
		bindViews(view);

		refreshAll();
	}

	@Override
	public void onPause() {
		resumed = false;

		// A paused page reports swiping allowed in both directions, so it never holds the outer
		// container locked.
		if (scrollListener != null) {
			scrollListener.onSwipeChanged(true, true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;
		// The flag is set before this call, so scroll callbacks from here on also report their
		// state.
		notifyScrollState();
	}

	public void setScrollListener(final CrewGroupDetailView.CrewGroupDetailListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public CrewType getCrewType() {
		return crewType;
	}

	/**
	 * Order matters: updateCurrentPrice runs after updateMinPrice, and its early returns hide
	 * minPriceView, overriding any starting price written just before.
	 */
	private void refreshAll() {
		if (crewType != null) {
			showName();
			loadCrewImage();
			updateMinPrice();
			updateCurrentPrice();
			updateTariffCars();
			updateTariffDescription();
			updateInfoButton();
			updateTariffIncrease();
		}
	}

	private void showName() {
		if (crewType != null) {
			groupNameView.setText(crewType.getName());
		}
	}

	/**
	 * Writes the starting-price line. The first two guards clear its text but leave its visibility
	 * unchanged. When a positive preliminary cost exists and cost calculation is on, the line is
	 * hidden because the current price line covers it. Otherwise a price is computed only when
	 * there is no active order and no last point, or when canShowPrices is false; in any other
	 * case the line is hidden.
	 */
	private void updateMinPrice() {
		if (crewType != null && (crewType.isJaldaTo() || crewType.isBuses())) {
			minPriceView.setText(null);
			return;
		}

		if (crewType != null && !crewType.isEstimateVisible()) {
			minPriceView.setText(null);
			return;
		}

		final OrderManager orderManager = OrderManager.getInstance();

		// A preliminary address with a positive cost for this type means the real cost is known,
		// so the "from" line would duplicate it.
		if (orderManager.getPreliminaryAddress() != null) {
			final OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();
			if (orderPreliminaryInfo != null) {
				final double cost = orderPreliminaryInfo.findCost(crewType).getCost();
				if (cost > 0 && orderManager.isCostCalculationEnabled()) {
					minPriceView.setText(null);
					minPriceView.setVisibility(View.GONE);
					return;
				}
			}
		}

		final AddressBeforeCreating addressBeforeCreating = orderManager.getOrderDraft().getLastPoint();

		if ((!OrderManager.getInstance().isActive() && addressBeforeCreating == null) || !canShowPrices()) {
			final PaymentManager paymentManager = PaymentManager.getInstance();
			double               minPrice       = 0.0;
			final int            orderSourceId  = CrewManager.getInstance().getOrderSourceId();

			// These cases pass the raw price through adjustCost: the type matching the order
			// source id, special prices, and auction or counter-offer types once the payment cost
			// is final.
			if ((orderManager.hasOrderSource() && crewType.getTypeId().intValue() == orderSourceId) ||
					orderManager.isSpecialPrice(crewType) ||
					(orderManager.isAuction(crewType) && (paymentManager.isCostFinal())) ||
					(orderManager.isCounterOffer(crewType) && (paymentManager.isCostFinal()))) {
				// getPriceValue never returns below 0, so minPrice starts non-negative.
				minPrice = orderManager.adjustCost(getPriceValue(), crewType);
			} else {
				minPrice = getPriceValue();
			}

			boolean                     hasRoute        = OrderManager.getInstance().hasRoute();
			final boolean               isExchangeEvent = crewType.isExchangeEvent();
			final OrderPreliminaryInfo orderInfo       = orderManager.getPreliminaryInfo();

			double minEstimatedCost = 0.0;

			if (orderInfo != null) {
				minEstimatedCost = orderInfo.findCost(crewType).getCost();
			}

            // minDriverCost is read only by the driver-cost-mode branch and by the no-route case
            // of the exchange-event branch.
            double minDriverCost = paymentManager.getMinDriverCost(crewType);

            String text;

			// Branches are tried in order. When no estimate is zero, the "from" format is used
			// with formatEstimate. A positive minPrice comes next. Then comes the applicable
			// estimate, then the route or exchange-event case. For example, with minPrice 0,
			// isMinPriceApplicable true and minEstimatedCost 350, the text is the "from" format
			// around formatCost(350).
			if (orderManager.hasNoZeroEstimates()) {
				text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
						PaymentManager.getInstance().formatEstimate(minPrice));

			} else if (minPrice > 0) {
				// Fixed and special prices are shown bare, without the "from" wording.
				if (orderManager.isFixedPrice(crewType) || orderManager.isSpecialPrice(crewType)) {
					text = paymentManager.formatCost(minPrice);
				} else {
					if (paymentManager.isDriverCostMode(crewType) || paymentManager.isDriverCostMode(crewType)) {
						text = paymentManager.formatCost(minDriverCost);
					} else {
						text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
								paymentManager.formatCost(minPrice));
					}
				}

				// Only this branch forces the view visible; the other text branches fall through
				// to the setText below and keep whatever visibility the view already had.
				minPriceView.setText(text);
				minPriceView.setVisibility(View.VISIBLE);
				return;

			} else if (isMinPriceApplicable() && minEstimatedCost > 0) {
				text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
						paymentManager.formatCost(minEstimatedCost));
			} else if (hasRoute || (isExchangeEvent && minDriverCost > 0)) {

				// With a route this branch formats minEstimatedCost even when it is zero; without
				// one it formats minDriverCost.
				text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
						paymentManager.formatCost(hasRoute ? minEstimatedCost : minDriverCost));
			} else {
				minPriceView.setText(null);
				minPriceView.setVisibility(View.GONE);
				return;
			}

			minPriceView.setText(text);
		} else {
			minPriceView.setText(null);
			minPriceView.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with an access token, cost calculation on, two-point mode, a type whose minimum
	 * price is neither hidden nor on request, a complete last point, and chat-only mode off.
	 */
	private boolean isMinPriceApplicable() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return false;
		}

		final OrderManager orderManager = OrderManager.getInstance();
		if (!orderManager.isCostCalculationEnabled()) {
			return false;
		} else if (!orderManager.isTwoPointMode()) {
			return false;
		} else if (crewType.isMinPriceHidden() || crewType.isPriceOnRequest()) {
			return false;
		}

		final boolean              onlyChatMode          = orderManager.isOnlyChatMode();
		final AddressBeforeCreating lastAddressBeforeCreating = orderManager.getOrderDraft().getLastPoint();
		if (lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isIncomplete() && !onlyChatMode) {
			return true;
		} else {
			return false;
		}
	}

	private void updateCurrentPrice() {

		// These guards hide minPriceView and return before currentPriceView or
		// priceWithDiscountView is written, so those two keep their previous contents.
		if ((OrderManager.getInstance().isActive() || crewType.isJaldaTo()) && canShowPrices()) {
			minPriceView.setText(null);
			minPriceView.setVisibility(View.GONE);
			return;
		}
		if (crewType != null && crewType.isBuses()) {
			minPriceView.setText(null);
			minPriceView.setVisibility(View.GONE);
			return;
		}
		if (crewType != null && !crewType.isEstimateVisible()) {
			minPriceView.setText(null);
			minPriceView.setVisibility(View.GONE);
			return;
		}
		if (OrderManager.getInstance().isActive() && canShowPrices()) {
			minPriceView.setText(null);
			minPriceView.setVisibility(View.GONE);
			return;
		}

		final PaymentManager         paymentManager = PaymentManager.getInstance();
		final OrderManager           orderManager   = OrderManager.getInstance();
		final OrderPreliminaryInfo orderInfo       = orderManager.getPreliminaryInfo();
		// Without preliminary info, showable prices or two-point mode, only currentPriceView is
		// cleared; priceWithDiscountView is left as it was.
		if (orderInfo == null || !canShowPrices() || !orderManager.isTwoPointMode()) {
			currentPriceView.setText(null);
			return;
		}

		if (!AuthManager.getInstance().hasAccessToken()) {
			currentPriceView.setText(null);
			return;
		}

		// Placeholder types get the order manager's payment readiness copied in before their cost
		// is looked up.
		if (crewType instanceof PlaceholderCrewType) {
			crewType.setPaymentReady(orderManager.isPaymentReady());
		}

		final OrderPreliminaryInfo.Cost costInfo = orderInfo.findCost(crewType);

		double actualCost = costInfo.getCost();
		boolean auction = orderManager.isAuction(crewType);

		if (auction) {
			actualCost = orderManager.adjustCost(actualCost, crewType);
		}

		// The "~" prefix marks a positive cost that is still an estimate, meaning not final, not
		// fixed, and not a final auction cost. For example, a non-final 420 shows as "~" followed
		// by formatCost(420), while a fixed 420 has no prefix.
		final boolean isEstimate = !crewType.isEstimateFinal() && !orderManager.isFixedPrice(crewType) && !(auction && paymentManager.isCostFinal()) && actualCost > 0;
		final boolean hasNoZeroEstimates = orderManager.hasNoZeroEstimates();
		final String  prefix             = isEstimate ? "~" : "";

		if (hasNoZeroEstimates) {
			final String discountCostString = paymentManager.formatEstimate(actualCost);
			currentPriceView.setText(String.format("%1$s%2$s", prefix, discountCostString));
		} else {
			// A discounted pair is shown only when applyDiscount changes the value and a discount
			// is available. For example, if 500 comes back as 450, the struck-out view gets "~"
			// plus the formatted 500 and the current view gets "~" plus the formatted 450.
			final double price = paymentManager.applyDiscount(actualCost, actualCost);

			if (price != actualCost && paymentManager.isDiscountAvailable()) {
				final String preDiscountString;

				preDiscountString = paymentManager.formatCost(actualCost);

				if (crewType.isEstimateVisible()) {
					priceWithDiscountView.setText(String.format("%1$s%2$s", prefix, preDiscountString));
				} else {
					priceWithDiscountView.setText(null);
				}

				final String discountCostString = paymentManager.formatCost(price);
				currentPriceView.setText(String.format("%1$s%2$s", prefix, discountCostString));

			} else {
				final String costString = paymentManager.formatCost(actualCost);
				currentPriceView.setText(String.format("%1$s%2$s", prefix, costString));

				priceWithDiscountView.setText(null);
				priceWithDiscountView.setVisibility(View.GONE);
			}
		}

		// The accent color marks an increased, reduced or prize tariff; fixed prices always use
		// the info color. A prize needs prize info, a main group, and neither increase nor
		// reduction.
		final boolean increased = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
		final boolean reduced   = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
		final boolean prize     = orderInfo.isPrize() && isMainGroup(crewType) && !increased && !reduced;
		final Context context   = TaxophoneApplication.instance();

		if (orderManager.isFixedPrice(crewType) || (!prize && !increased && !reduced)) {
			currentPriceView.setTextColor(ContextCompat.getColor(context, R.color.vtm_info_text_color));
		} else {
			currentPriceView.setTextColor(ContextCompat.getColor(context, R.color.accent));
		}

	}

	/**
	 * There are two paths. When a preliminary address has both route and cost ready, the answer is
	 * only whether cost calculation is on. Otherwise it also needs no active order, a complete
	 * first point, a complete last point in two-point mode, no buses crew and chat-only mode off.
	 */
	private boolean canShowPrices() {

		final OrderManager orderManager       = OrderManager.getInstance();
		final OrderDraft   orderDraft         = orderManager.getOrderDraft();
		if (orderManager.getPreliminaryAddress() != null && orderManager.isPreliminaryRouteReady() && orderManager.isPreliminaryCostReady()) {
			return orderManager.isCostCalculationEnabled();
		}

		final AddressBeforeCreating firstAddressBeforeCreating = orderManager.getFirstAddress();
		final AddressBeforeCreating lastAddressBeforeCreating  = orderDraft.getLastPoint();

		final boolean orderModeHasTwoPoints = OrderManager.getInstance().isTwoPointMode();

		final boolean firstPointCanNotBeUsed = firstAddressBeforeCreating == null || firstAddressBeforeCreating.isIncomplete();
		// Outside two-point mode the last point is ignored, so a missing destination does not
		// block prices.
		final boolean lastPointCanNotBeUsed  = orderModeHasTwoPoints && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isIncomplete());

		final boolean orderEditWarningNeeded = OrderManager.getInstance().isActive();
		final boolean hasBusesCrew           = CrewManager.getInstance().isBusesCrew();

		return orderManager.isCostCalculationEnabled() && !orderEditWarningNeeded && !firstPointCanNotBeUsed && !lastPointCanNotBeUsed && !hasBusesCrew && !orderManager.isOnlyChatMode();
	}

	private void updateTariffCars() {
		// Cars text is shown for every non-JaldaTo type, and for JaldaTo types as well while an
		// order is active.
		if ((crewType != null && !crewType.isJaldaTo()) || (crewType != null && OrderManager.getInstance().isActive())) {
			tariffCarsView.setText(crewType.getCars());
		} else {
			tariffCarsView.setText(null);
		}
	}

	/**
	 * A non-empty HTML description wins over the plain text; only one of the two views is visible
	 * afterwards.
	 */
	private void updateTariffDescription() {
		if (hasHtmlDescription()) {
			//show html description
			setupWebView();
			tariffHtmlDescView.setVisibility(View.VISIBLE);
			tariffDescView.setVisibility(View.GONE);
		} else {
			//otherwise show regular text description
			tariffDescView.setVisibility(View.VISIBLE);
			tariffHtmlDescView.setVisibility(View.GONE);

			if (crewType != null) {
				tariffDescView.setText(crewType.getTariffInfo());

			}
		}
	}

	/**
	 * Drives the tariff notice block: title, comment, separator and icon. It is hidden entirely
	 * without preliminary info, for buses, or when the type hides tariff info.
	 */
	private void updateTariffIncrease() {
		final OrderManager       orderManager = OrderManager.getInstance();
		final OrderPreliminaryInfo orderInfo    = orderManager.getPreliminaryInfo();

		if (orderInfo == null || crewType.isBuses() || !crewType.isTariffInfoVisible()) {
			tariffIncGroup.setVisibility(View.GONE);
			tariffIncCommentView.setVisibility(View.GONE);
			tariffIncSeparator.setVisibility(View.GONE);
			return;
		}

		final OrderPreliminaryInfo.Cost costInfo  = orderInfo.findCost(crewType);
		final boolean         auction     = orderManager.isAuction(crewType);
		final boolean         isMainGroup = isMainGroup(crewType);
		final boolean         prize;

		// Inside SelectCrewActivity a main group takes the prize flag from the order manager.
		// Elsewhere a main group is a prize only when the preliminary info says so.
		if (isMainGroup && getContext() instanceof SelectCrewActivity) {
			prize = orderManager.isPrizeTrip();
		}
		else if (isMainGroup(crewType) && orderInfo.isPrize()) {
			prize = true;
		} else {
			prize = false;
		}

		final boolean increased = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
		final boolean reduced   = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

		// The group and separator follow this flag; the comment view's visibility is decided
		// separately below.
		final boolean incOrAuction = increased || reduced || prize || auction;
		tariffIncGroup.setVisibility(incOrAuction ? View.VISIBLE : View.GONE);
		tariffIncSeparator.setVisibility(incOrAuction ? View.VISIBLE : View.GONE);

		final String increaseComment = costInfo.getTariffComment();

		// Auction uses fixed texts. With prize info, a prize shows the prize title and hides the
		// comment. In that same case, increased or reduced sets only the title and leaves the
		// comment as it was. Without prize info, the comment is decided first and then the title.
		// For example, a non-auction, increased cost with comment "x" shows both the increase
		// title and "x".
		if (!auction) {
			if (orderInfo.isPrize()) {
				if (prize) {
					tariffIncMsgView.setText(R.string.prize_trip_title);
					tariffIncCommentView.setText(null);
					tariffIncCommentView.setVisibility(View.GONE);
				} else if (increased) {
					tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
				} else if (reduced) {
					tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
				} else {
					if (!TextUtils.isEmpty(increaseComment) && incOrAuction) {
						tariffIncCommentView.setText(increaseComment);
						tariffIncCommentView.setVisibility(View.VISIBLE);
					} else {
						tariffIncCommentView.setText(null);
						tariffIncCommentView.setVisibility(View.GONE);
					}
				}
			} else {
				if (!TextUtils.isEmpty(increaseComment) && incOrAuction) {
					tariffIncCommentView.setText(increaseComment);
					tariffIncCommentView.setVisibility(View.VISIBLE);
				} else {
					tariffIncCommentView.setText(null);
					tariffIncCommentView.setVisibility(View.GONE);
				}

				if (increased) {
					tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
				} else if (reduced) {
					tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
				}
			}
		} else {
			tariffIncMsgView.setText(R.string.auction_tariff_msg);
			tariffIncCommentView.setText(R.string.crew_type_detail_auction_info);
			tariffIncCommentView.setVisibility(View.VISIBLE);
		}

		// Icon priority is auction, then prize, then increased, then reduced; with none of these
		// the image is cleared.
		final int imageRes;

		if (orderManager.isAuction(crewType)) {
			imageRes = R.drawable.ic_auction;
		} else if (prize) {
			imageRes = R.drawable.ic_tariff_prize;
		} else if (increased) {
			imageRes = R.drawable.icon_tariff_increased;
		} else if (reduced) {
			imageRes = R.drawable.icon_tariff_decreased;
		} else {
			incImageView.setImageBitmap(null);
			return;
		}

		final Drawable iconDrawable = BitmapUtils.getDrawable(imageRes);
		incImageView.setImageDrawable(iconDrawable);
	}

	/**
	 * resetConstraints first chains the image above the cars text. An empty path hides the image
	 * and pulls the text up at once. Otherwise Glide loads at half the screen width with a 3:4
	 * height, so a 1080 px screen gives 540×405. A failure hides the wait bar and pulls the text
	 * up; success only hides the bar. Both listener methods return false so Glide still updates
	 * the target itself.
	 */
	private void loadCrewImage() {
		resetConstraints();

		imageLoadWaitBar.setVisibility(View.VISIBLE);
		if (crewType.getImgPath().isEmpty()) {
			crewTypeImage.setVisibility(View.GONE);
			imageLoadWaitBar.setVisibility(View.GONE);
			applyConstraints();
		} else {
			final int screenWidth = DisplayUtils.getScreenWidth() / 2;
			Glide.with(TaxophoneApplication.instance())
					.load(crewType.getImgPath())
					.override(screenWidth, (int) (screenWidth * 0.75))
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							imageLoadWaitBar.setVisibility(View.GONE);
							applyConstraints();

							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							imageLoadWaitBar.setVisibility(View.GONE);
							return false;
						}
					})
					.into(crewTypeImage);
		}
	}

	private void setupScrollListener() {
		tariffDescScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
	}

	/**
	 * The change is animated only while the fragment is visible. Clearing the image's bottom and
	 * pinning the cars text under the top guideline with a medium margin lets the text take the
	 * image's place.
	 */
	private void applyConstraints() {
		if (isVisible()) {
			TransitionManager.beginDelayedTransition(rootLayout);
		}

		final Context      context              = TaxophoneApplication.instance();
		final ConstraintSet tariffDetailsConstraints = new ConstraintSet();
		tariffDetailsConstraints.clone(rootLayout);

		tariffDetailsConstraints.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
		tariffDetailsConstraints.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM, (int) context.getResources().getDimension(R.dimen.medium_margin));
		tariffDetailsConstraints.applyTo(rootLayout);
		rootLayout.requestLayout();
	}

	/**
	 * The strike-through flag is set once here, so any text later put in priceWithDiscountView is
	 * drawn struck out.
	 */
	private void bindViews(final View view) {
		rootLayout             = view.findViewById(R.id.root);
		groupNameView          = view.findViewById(R.id.crew_group_name);
		currentPriceView       = view.findViewById(R.id.current_price);
		priceWithDiscountView  = view.findViewById(R.id.price_with_discount);
		minPriceView           = view.findViewById(R.id.min_price);
		crewTypeImage          = view.findViewById(R.id.crew_type_image);
		tariffCarsView         = view.findViewById(R.id.tariff_cars);
		tariffDescView         = view.findViewById(R.id.tariff_desc);
		tariffHtmlDescView     = view.findViewById(R.id.tariff_html_desc);
		tariffIncMsgView       = view.findViewById(R.id.tariff_inc_msg);
		tariffIncCommentView   = view.findViewById(R.id.tariff_inc_comment);
		incImageView           = view.findViewById(R.id.inc_image_view);
		tariffIncGroup         = view.findViewById(R.id.tariff_inc_group);
		infoImageButton        = view.findViewById(R.id.info_image_view);
		imageLoadWaitBar       = view.findViewById(R.id.image_load_wait_bar);
		tariffDescScroll       = view.findViewById(R.id.tariff_desc_scroll);
		tariffIncSeparator     = view.findViewById(R.id.tariff_inc_separator);
		pageLoadBar            = view.findViewById(R.id.page_load_bar);

		strikeThroughPrice();

		setupScrollListener();
		applyOverScrollMode(tariffDescScroll);
	}

	/**
	 * Sets up JavaScript, DOM storage, pinch zoom without on-screen controls, a wide viewport and
	 * no cache. An initial scale of 0 leaves scaling to the WebView default. The HTML is wrapped
	 * by StringUtils and loaded with a null base URL. Long presses are consumed and disabled, with
	 * no haptic feedback.
	 */
	private void setupWebView() {

		tariffHtmlDescView.getSettings().setJavaScriptEnabled(true);
		tariffHtmlDescView.getSettings().setDomStorageEnabled(true);
		tariffHtmlDescView.getSettings().setBuiltInZoomControls(true);
		tariffHtmlDescView.getSettings().setDisplayZoomControls(false);
		tariffHtmlDescView.getSettings().setUseWideViewPort(true);
		tariffHtmlDescView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		tariffHtmlDescView.setInitialScale(0);
		tariffHtmlDescView.setWebChromeClient(new WebChromeClient());
		tariffHtmlDescView.setWebViewClient(EmailSender.createWebViewClient(pageLoadBar, getContext()));

		tariffHtmlDescView.loadDataWithBaseURL(null, StringUtils.wrapHtml(crewType != null ? crewType.getHtmlDescription() : ""), "text/html", "utf-8", null);

		tariffHtmlDescView.setOnLongClickListener(CrewGroupDetailFragment::blockLongClick);
		tariffHtmlDescView.setLongClickable(false);
		tariffHtmlDescView.setHapticFeedbackEnabled(false);

	}

	/**
	 * Returning true consumes the long click, so the WebView never starts its own long-press
	 * handling.
	 */
	private static boolean blockLongClick(View v) {
		return true;
	}

	private void strikeThroughPrice() {
		priceWithDiscountView.setPaintFlags(priceWithDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/**
	 * The button is shown and opens the tariffs screen only when there is text or HTML info, the
	 * company has an info link, and no order is active. Otherwise the listener is set to null,
	 * dropping any earlier one.
	 */
	private void updateInfoButton() {
		View.OnClickListener onClickListener = null;

		if (crewType != null && (!TextUtils.isEmpty(crewType.getTariffInfo()) || !TextUtils.isEmpty(crewType.getHtmlDescription())) && hasInfoLink() &&
				!OrderManager.getInstance().isActive()) {
			infoImageButton.setVisibility(View.VISIBLE);
			onClickListener = this::openTariffs;
		} else {
			infoImageButton.setVisibility(View.GONE);
		}

		infoImageButton.setOnClickListener(onClickListener);
	}

	private void onScrollChanged(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if (resumed) {
			notifyScrollState();
		}
	}

	private void openTariffs(final View view) {
		TariffsActivity.start(getContext());
	}

	private boolean hasHtmlDescription() {
		return crewType != null && !TextUtils.isEmpty(crewType.getHtmlDescription());
	}

	/**
	 * Only NORMAL and SUPER_GROUP count as main groups; null is never one.
	 */
	private boolean isMainGroup(final CrewType crewType) {
		if (crewType == null) {
			return false;
		}
		return crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL || crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
	}

	/**
	 * The selected service may be null, and it is passed to getInfoLink as is.
	 */
	private boolean hasInfoLink() {
		final Company service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
		return !TextUtils.isEmpty(CompanyInfo.getInstance().getInfoLink(service));
	}

	/**
	 * Ties the image's bottom back to the top of the cars text with no margin, undoing the clear
	 * done by applyConstraints, before each load.
	 */
	private void resetConstraints() {
		final ConstraintSet tariffDetailsConstraints = new ConstraintSet();
		tariffDetailsConstraints.clone(rootLayout);

		tariffDetailsConstraints.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);
		tariffDetailsConstraints.applyTo(rootLayout);
		rootLayout.requestLayout();
	}

	/**
	 * With a route, the price is the preliminary cost for this type, or 0 when no preliminary info
	 * exists. Without a route, it is the type's minimum cost. Negatives are clamped, so -1 becomes
	 * 0.
	 */
	private double getPriceValue() {
		if (crewType != null) {
			final double price;
			if (OrderManager.getInstance().hasRoute()) {
				final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

				if (preliminaryInfo != null) {
					price = preliminaryInfo.findCost(crewType).getCost();
				} else {
					return 0.0;
				}
			} else {
				price = crewType.getMinCost();
			}

			return Math.max(price, 0.0);

		} else {
			return 0;
		}
	}

	/**
	 * canScrollVertically(1) checks downward and (-1) upward. Long content at its top gives (true,
	 * false), in the middle (true, true), and at its bottom (false, true).
	 */
	private void notifyScrollState() {
		final boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
		final boolean canScrollUp   = tariffDescScroll.canScrollVertically(-1);

		if (scrollListener != null) {
			// when the content does not scroll at all, swiping stays allowed
			scrollListener.onSwipeChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
		}
	}

}
