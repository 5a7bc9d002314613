/*
 * Holds one crew type as Gson parses it from JSON, with localized name and offer text inherited
 * from Translatable. A static initializer decodes two icon bitmap arrays once per process, and the
 * static lookups turn a 1-based crew_map_icon value into an array slot, falling back to the first
 * icon. Most instance methods are read-only views of parsed fields; crewGroupProperties drives the
 * group checks, and an unset crew_map_icon is filled from the crew type CrewManager reports as
 * current. Equality and hashing rest on typeId.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.crew.CrewManager;

import app.rx.schedulers.DebugLogger;

public class CrewType extends Translatable {

    /**
     * Flat icons indexed by crew_map_icon minus one; a slot holds null when its resource fails to
     * decode.
     */
    private static final Bitmap[] icons = new Bitmap[12];
    /**
     * Trimmed 3D icons with the same indexing; loadIcons3d fills slots 0 to 11 only, so slot 12
     * stays null and get3dIcon falls back for it.
     */
    private static final Bitmap[] icons3d = new Bitmap[13];

    static {
        // Runs once at class initialization, so TaxophoneApplication.instance() must already
        // supply resources when CrewType is first touched.
        loadIcons();
        loadIcons3d();
    }

    private static void loadIcons3d() {
        Resources res = TaxophoneApplication.instance().getResources();

        Bitmap raw = BitmapFactory.decodeResource(res, R.drawable.ic_economy_crew_3d);
        // A failed decode leaves the slot null instead of handing null to the trimmer; get3dIcon
        // then substitutes slot 0.
        if (raw != null) icons3d[0] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_comfort_crew_3d);
        if (raw != null) icons3d[1] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_business_crew_3d);
        if (raw != null) icons3d[2] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_cargo_crew_3d);
        if (raw != null) icons3d[3] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_minivan_crew_3d);
        if (raw != null) icons3d[4] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_evacuator_crew_3d);
        if (raw != null) icons3d[5] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_special_crew_1_3d);
        if (raw != null) icons3d[6] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_special_crew_2_3d);
        if (raw != null) icons3d[7] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_special_crew_3_3d);
        if (raw != null) icons3d[8] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_special_crew_4_3d);
        if (raw != null) icons3d[9] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_special_crew_5_3d);
        if (raw != null) icons3d[10] = BitmapUtils.trimTransparentBorders(raw);

        raw = BitmapFactory.decodeResource(res, R.drawable.ic_bus_3d);
        if (raw != null) icons3d[11] = BitmapUtils.trimTransparentBorders(raw);
    }

    private static void loadIcons() {
        Resources res = TaxophoneApplication.instance().getResources();

        // Unlike the 3D set there is no null check, so a failed decode is stored as null and
        // getIcon can return it.
        icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_economy_crew);
        icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_comfort_crew);
        icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_business_crew);
        icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_cargo_crew);
        icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_minivan_crew);
        icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_evacuator_crew);
        icons[6] = BitmapFactory.decodeResource(res, R.drawable.ic_special_1);
        icons[7] = BitmapFactory.decodeResource(res, R.drawable.ic_special_2);
        icons[8] = BitmapFactory.decodeResource(res, R.drawable.ic_special_3);
        icons[9] = BitmapFactory.decodeResource(res, R.drawable.ic_special_4);
        icons[10] = BitmapFactory.decodeResource(res, R.drawable.ic_special_5);
        icons[11] = BitmapFactory.decodeResource(res, R.drawable.ic_bus);
    }

    /**
     * Shifts the 1-based value to a slot, e.g. 3 gives slot 2; values below 1 or above 13, and
     * empty slots such as 13, yield the first 3D icon, which may itself be null.
     */
    public static Bitmap get3dIcon(int mapIconIndex) {
        int index = mapIconIndex - 1;
        if (index < 0 || index >= icons3d.length)
            return icons3d[0];
        Bitmap bmp = icons3d[index];
        return bmp != null ? bmp : icons3d[0];
    }

    public static Drawable createDrawable(int mapIconIndex) {
        // Accepts 1 to 11 and maps anything else to 1, so 12 and 0 both draw the first icon; the
        // bitmap is trimmed on every call and wrapped with the application resources.
        int index = (mapIconIndex >= 1 && mapIconIndex <= 11) ? mapIconIndex : 1;
        Bitmap trimmed = BitmapUtils.trimTransparentBorders(getIcon(index));
        return new BitmapDrawable(TaxophoneApplication.instance().getResources(), trimmed);
    }

    private int resolveDefaultMapIcon() {
        // Borrows the icon of the current crew type, skipping a PlaceholderCrewType or one without
        // a positive icon; that positive check also makes its getCrewMapIcon return directly
        // instead of coming back here.
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !(currentCrewType instanceof PlaceholderCrewType) && currentCrewType.crewMapIcon > 0) {
            return currentCrewType.getCrewMapIcon();
        } else {
            return 1;
        }
    }

    /**
     * Same 1-based mapping as get3dIcon; out-of-range input gives icons[0], but an empty in-range
     * slot comes back as null.
     */
    public static Bitmap getIcon(int mapIconIndex) {
        int index = mapIconIndex - 1;
        if (index < 0 || index >= icons.length) return icons[0];
        Bitmap bmp = icons[index];
        if (bmp == null) {
            bmp = icons[index];
        }
        return bmp;
    }

    /**
     * Boxed id; hashCode and isJaldaTo unbox it, so it needs a value before they run.
     */
    @SerializedName("id")
    Integer typeId;
    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmTextFormat = "";
    @SerializedName("tariff_info")
    private String tariffInfo = "";
    @SerializedName("cars")
    private String cars = "";
    @SerializedName("crew_group_type")
    private String crewGroupType = "";
    @SerializedName("img_path")
    private String imgPath = "";
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("auction_orders_min_sum")
    private double auctionOrdersMinSum;
    @SerializedName("auction_orders_max_sum")
    private double auctionOrdersMaxSum;
    @SerializedName("auction_orders_sum_increment")
    private double auctionOrdersSumIncrement;
    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;
    @SerializedName("partner_info")
    private String partnerInfo;
    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    @SerializedName("index")
    private int index;
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;
    @SerializedName("super_group_name")
    private String superGroupName;
    @SerializedName("in_super_group")
    private boolean inSuperGroup;
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("client_agreement_offer_url")
    private String clientAgreementOfferUrl;
    /**
     * 0 means unset, which makes getCrewMapIcon resolve a default; hasCustomIcons is true only
     * above 0.
     */
    @SerializedName("crew_map_icon")
    private int crewMapIcon;
    /**
     * Mapped from JSON key special_transport; isJaldaTo also reports true for id -100.
     */
    @SerializedName("special_transport")
    private boolean jaldaTo;
    @SerializedName("hide_estimate")
    private boolean hideEstimate;
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    /**
     * Kept as a raw JsonElement because it may hold one number or an array; getGeoObjectId and
     * getGeoObjectIds parse it on each call.
     */
    @SerializedName("geo_object_id")
    private JsonElement geoObjectIdJson;
    @SerializedName("html_description")
    private String htmlDescription;
    @SerializedName("html_content")
    private String htmlContent;
    @SerializedName("max_cost")
    private double maxCost;
    @SerializedName("hourly")
    private boolean hourly;
    @SerializedName("rental")
    private boolean rental;
    @SerializedName("compact")
    private boolean compact;
    @SerializedName("auto_select")
    private boolean autoSelect;
    /**
     * An absent key keeps this true, since Gson builds the object through the implicit no-argument
     * constructor, which runs field initializers; the empty-string defaults above survive the same
     * way.
     */
    @SerializedName("pin_allowed")
    private boolean pinAllowed = true;
    @SerializedName("use_bonus_payment")
    private boolean bonusPaymentAllowed = true;
    @SerializedName("privileged")
    private boolean privileged;
    @SerializedName("optional")
    private boolean optional;
    @SerializedName("exchange_event")
    private boolean exchangeEvent;
    @SerializedName("hide_crews")
    private boolean hiddenCrews;
    @SerializedName("price_on_request")
    private boolean priceOnRequest;
    // set for the crew types built from bus routes
    private transient boolean routeTransport;
    /**
     * Transient like routeTransport, so Gson neither reads nor writes it; only setPaymentReady
     * changes it.
     */
    private transient boolean paymentReady;
    /**
     * Not transient, so Gson maps this and marked under their field names; starts at -1 until
     * setRuntimeIndex is called.
     */
    private int runtimeIndex = -1;
    private boolean marked;

    /**
     * A null group matches none of the group checks, while getCrewGroupProperties reports it as
     * NORMAL.
     */
    public boolean isBuses() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.BUSES;
    }

    public boolean isDelivery() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    public boolean isEstimateFinal() {
        return estimateIsFinal;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isHide() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.HIDE;
    }

    public boolean isInSuperGroup() {
        // Needs both a non-empty super_group_name and in_super_group; getSuperGroupName checks
        // only the flag.
        return (superGroupName != null && !superGroupName.isEmpty()) && inSuperGroup;
    }

    public boolean isPartnerOrDelivery() {
        return crewGroupProperties != null &&
            (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER
                || crewGroupProperties == CrewGroupProperties.PARTNER
                || crewGroupProperties == CrewGroupProperties.DELIVERY);
    }

    public boolean isNormalOrBuses() {
        return crewGroupProperties != null
            && (crewGroupProperties == CrewGroupProperties.NORMAL
            || crewGroupProperties == CrewGroupProperties.BUSES);
    }

    public boolean isNormal() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public boolean isPartner() {
        return crewGroupProperties != null &&
            (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER
                || crewGroupProperties == CrewGroupProperties.PARTNER);
    }

    public boolean isJaldaTo() {
        return jaldaTo || typeId.intValue() == -100;
    }

    public boolean isSuperGroup() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isClientAgreement() {
        return useClientAgreement;
    }

    public boolean isEstimateVisible() {
        return !hideEstimate;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public void setCrewMapIcon(int mapIcon) {
        // Only 1 to 7 are kept and anything else, 0 included, is stored as 1, e.g. 9 becomes 1, so
        // a value set here never triggers the default lookup in getCrewMapIcon.
        if (mapIcon < 1 || mapIcon > 7) {
            this.crewMapIcon = 1;
        } else {
            this.crewMapIcon = mapIcon;
        }
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setRuntimeIndex(int runtimeIndex) {
        this.runtimeIndex = runtimeIndex;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }

    public boolean isUseAuctionOrders() {
        return useAuctionOrders;
    }

    public String getClientAgreementOfferUrl() {
        return clientAgreementOfferUrl.trim();
    }

    @Override
    public boolean equals(Object o) {

        // Requires the exact same runtime class, so a PlaceholderCrewType never equals a plain
        // CrewType, and compares the raw name field rather than the translated getName().
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CrewType crewType = (CrewType) o;

        return typeId.equals(crewType.typeId)
            && name.equals(crewType.name);
    }

    public double getAuctionOrdersSumIncrement() {
        return auctionOrdersSumIncrement;
    }

    public String getCars() {
        return cars;
    }

    public int getIndex() {
        return index;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        // Null becomes NORMAL only here; the boolean group checks still treat null as no group.
        return crewGroupProperties != null ? crewGroupProperties : CrewGroupProperties.NORMAL;
    }

    @Override
    public int hashCode() {
        // Unboxes typeId, which matches equals because equal objects share typeId.
        return typeId;
    }

    public int getCrewMapIcon() {
        // For example, a type parsed without crew_map_icon takes the current crew type's icon, or
        // 1; negative values are returned unchanged.
        if (crewMapIcon == 0)
            return resolveDefaultMapIcon();

        return crewMapIcon;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public int getRuntimeIndex() {
        return runtimeIndex;
    }

    public int getGeoObjectId() {
        // An absent key gives 0; a value that fails to parse as one integer, such as an array, is
        // logged and also gives 0.
        if (geoObjectIdJson == null) return 0;
        try {
            return new Gson().fromJson(geoObjectIdJson, Integer.class);
        }
        catch (Throwable e) {
            DebugLogger.getInstance().logException(e);
            return 0;
        }
    }

    public List<Integer> getGeoObjectIds() {
        // An absent key gives an empty list; a single number fails the array parse, is logged and
        // gives an empty list; on success the result is a fixed-size Arrays.asList view.
        if (geoObjectIdJson == null) return new ArrayList<>();
        try {
            Integer[] arr = new Gson().fromJson(geoObjectIdJson, Integer[].class);
            return Arrays.asList(arr);
        }
        catch (Throwable e) {
            DebugLogger.getInstance().logException(e);
            return new ArrayList<>();
        }
    }

    public String getTariffInfo() {
        return tariffInfo;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    @Override
    public String toString() {
        // Uses the translated name but the raw icon field, so an unset icon prints as 0 rather
        // than the resolved default.
        return getName() + " " + typeId + " " + crewMapIcon + " " + crewGroupProperties;
    }

    public double getAuctionOrdersMaxSum() {
        return auctionOrdersMaxSum;
    }

    public double getAuctionOrdersMinSum() {
        return auctionOrdersMinSum;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmTextFormat() {
        return minCostForKmTextFormat;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getSuperGroupName() {
        // Null whenever in_super_group is false, even if a name is present.
        return inSuperGroup ? superGroupName : null;
    }

    @Keep
    public enum CrewGroupProperties {

        @SerializedName("normal")
        NORMAL,
        @SerializedName("super_group")
        SUPER_GROUP,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER,
        @SerializedName("buses")
        BUSES,
        SPECIAL_TRANSPORT,
        @SerializedName("hide")
        HIDE

    }

    /**
     * Writes the same field as setTypeId, boxing the int.
     */
    public void setId(int id) {
        typeId = id;
    }

    public boolean hasCustomIcons() {
        // False for 0 or below, yet getCrewMapIcon still returns a resolved default in that case.
        return crewMapIcon > 0;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public boolean isTariffInfoVisible() {
        return tariffInfo != null && !tariffInfo.isEmpty();
    }

    public boolean hasOfferSite() {
        return linkToPartnerSite != null && !linkToPartnerSite.isEmpty();
    }

    /** The client must accept an offer (with a link to it) before ordering this type. */
    public boolean hasOffer() {
        return useClientAgreement && clientAgreementOfferUrl != null && !clientAgreementOfferUrl.isEmpty();
    }

    public double getMaxCost() {
        return maxCost;
    }

    /**
     * hasPrice and isMinPriceHidden are exact opposites on min_cost: 0 or below hides the price.
     */
    public boolean hasPrice() {
        return minCost > 0;
    }

    public boolean isMinPriceHidden() {
        return minCost <= 0;
    }

    public boolean isPriceOnRequest() {
        return priceOnRequest;
    }

    public boolean isSelectable() {
        // Hidden and super-group types are excluded; a null group counts as selectable.
        return !isHide() && !isSuperGroup();
    }

    public boolean isRouteTransport() {
        return routeTransport;
    }

    public void setRouteTransport(boolean routeTransport) {
        this.routeTransport = routeTransport;
    }

    /** Ordered without a destination (by the hour or for rent). */
    public boolean isRouteless() {
        return hourly || rental;
    }

    public boolean isHourly() {
        return hourly;
    }

    public boolean isRental() {
        return rental;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public boolean isPinAllowed() {
        return pinAllowed;
    }

    public boolean isBonusPaymentAllowed() {
        return bonusPaymentAllowed;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isExchangeEvent() {
        return exchangeEvent;
    }

    public boolean isHiddenCrews() {
        return hiddenCrews;
    }

    public boolean isPaymentReady() {
        return paymentReady;
    }

    public void setPaymentReady(boolean paymentReady) {
        this.paymentReady = paymentReady;
    }
}
