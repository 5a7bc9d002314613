/*
 * Compound address field that lets a user type, submit or clear a departure, arrival or stop
 * address, and reports each of these through reactive streams. The constructor inflates the
 * layout, binds the child views, adds an input filter, tints the delete icon and creates the three
 * streams. Text and editor listeners are attached only in onReadyToShow, after the field, hint,
 * label and icon have been filled from the inherited address and selectedAddress. Typed text goes
 * to contentChangeSubject, the keyboard Done action to submitSubject, and the delete icon or an
 * emptied field to clearSubject. A delayed focus task is scheduled on show and cancelled on
 * detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import order_map.DisplayingAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import address.model.SuggestedAddress;
import address.search.SearchFacade;
import app.analytics.Analytics;
import app.util.DisplayUtils;
import map.MapServiceHelper;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;
import ui.widgets.SafeTextFilter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class AddressInputView extends AddressPresentationView {

    /**
     * Carries each query string the user types, after the watcher's cleanup; unlike the other two
     * streams it is a PublishProcessor, so it is consumed as a Flowable.
     */
    private PublishProcessor<String> contentChangeSubject;
    /**
     * Emits the address to submit each time the keyboard Done action fires.
     */
    private PublishSubject<SuggestedAddress> submitSubject;
    /**
     * Emits an empty SuggestedAddress when the delete icon is pressed or the user erases all text.
     */
    private PublishSubject<SuggestedAddress> clearSubject;

    private ImageView deleteIcon;

    private EditText addressEditText;

    /**
     * handler and focusRunnable are both non-null only while a delayed focus request is pending;
     * getFocus checks this pair so it does not schedule twice.
     */
    private Handler handler;
    private Runnable focusRunnable;

    private ProgressBar progressBar;

    public AddressInputView(Context context) {
        super(context);

        // Runs entirely in the constructor, so every child view field is set before any other
        // method reads it.
        initView();
    }

    private void setupDeleteClick() {
        deleteIcon.setOnClickListener((view -> onDeleteClicked(view)));
    }

    private void setupEditorListeners() {
        // Called from onReadyToShow after its setTitle calls, so on the first showing the initial
        // fill of the field never reaches this watcher.
        addressEditText.addTextChangedListener(getAddressTitleWatcher());
        addressEditText.setOnEditorActionListener(getOnEditorActionListener());
    }

    private void initView() {
        // Passing true attaches the inflated layout as children of this view, which is where
        // findViews then looks up ids.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

        findViews();
        // Must follow findViews, because both this and the next step use addressEditText and
        // deleteIcon.
        setupFilters();
        setupDeleteIcon();
        setupDeleteClick();
        this.initSubjects();
    }

    private void initSubjects() {
        contentChangeSubject = PublishProcessor.create();
        submitSubject = PublishSubject.create();
        clearSubject = PublishSubject.create();
    }

    private void findViews() {
        addressEditText = findViewById(R.id.address_name);
        titleText = findViewById(R.id.address_name_sup);
        subtitleText = findViewById(R.id.address_name_sub);
        iconView = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        deleteIcon = findViewById(R.id.icon_delete_address);
        clickArea = findViewById(R.id.root_view);
    }

    /**
     * A null tag means the current text change comes from the user; setTitle sets a non-null tag
     * around its own setText.
     */
    private boolean isTagEmpty() {
        return getTag() == null;
    }

    /**
     * True only when the view is shown (it and all its ancestors are visible) and part of its
     * global visible rectangle overlaps the screen bounds; a view scrolled fully off-screen gives
     * false.
     */
    private boolean isViewVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * Emits the clear event first, then drops both stored addresses. setTitle(null) empties the
     * field under the tag, so the watcher emits nothing more, and refreshSubtitle then clears the
     * label because both addresses are now null.
     */
    private void onDeleteClicked(final View view) {
        clearSubject.onNext(SuggestedAddress.createEmpty());

        address = null;
        selectedAddress = null;

        setTitle(null);
        setSubtitle(null);
        refreshSubtitle();
        Analytics.getInstance().logCustomEvent("on_address_remove_by_x", new Bundle());
    }

    /**
     * Runs from the delayed task. It takes focus only while the view is on screen and still
     * focusable, moves the cursor to the end and opens the keyboard. It then clears focusable, so
     * later getFocus calls schedule nothing.
     */
    private void requestEditFocus() {
        final boolean isViewVisible = isViewVisibleOnScreen(this);
        final boolean isVisible = isViewVisible && focusable;
        if (isVisible && addressEditText != null) {
            addressEditText.requestFocus();
            addressEditText.setSelection(addressEditText.getText().length());
            showKeyboard(addressEditText);
            focusable = false;
        }
    }

    /**
     * Acts only on Done and always returns false, so the editor still does its default Done
     * handling. A stored address wins; otherwise the trimmed field text is sent. For example, "  "
     * is non-empty, so it is submitted as "". An empty field makes getAddressTitle return "",
     * which submits an empty SuggestedAddress.
     */
    private boolean onEditorAction(TextView addressTextView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (address != null) {
                submitSubject.onNext(new SuggestedAddress(address));
            } else {
                if (!TextUtils.isEmpty(addressEditText.getText())) {
                    String text = addressEditText.getText().toString().trim();
                    SuggestedAddress suggestedAddress = new SuggestedAddress(text);
                    submitSubject.onNext(suggestedAddress);
                } else {
                    if (getAddressTitle() == null || getAddressTitle().isEmpty()) {
                        SuggestedAddress suggestedAddress = new SuggestedAddress("");
                        submitSubject.onNext(suggestedAddress);
                        return false;
                    }
                    String text = getAddressTitle().trim();
                    SuggestedAddress suggestedAddress = new SuggestedAddress(text);
                    submitSubject.onNext(suggestedAddress);
                }
            }
        }
        return false;
    }

    /**
     * Sets the hint by address type (NONE leaves it as it is), then fills the field from
     * selectedAddress if present, else from address, else empties it.
     */
    private void updateHint() {

        if (addressType == AddressType.DEPARTURE) {
            if (isCrewTypeAllowed()) {
                addressEditText.setHint(R.string.delivery_addr_label);
            } else {
                addressEditText.setHint(R.string.departure_address_lable);
            }
        } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            addressEditText.setHint(R.string.arrival_address_lable);
        }

        if (selectedAddress != null) {
            // A saved selected address with no house and no ", " in its title is shown with ", "
            // appended; for example, the title "Main St" becomes "Main St, ".
            setTitle((selectedAddress.isSaved() && TextUtils.isEmpty(selectedAddress.getHouse()) && !selectedAddress.getTitle().contains(", ")) ? selectedAddress.getTitle() + ", " : selectedAddress.getTitle());
            setDeleteVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));
            subtitleText.setText(selectedAddress.getSubtitle());
            // INVISIBLE, unlike GONE, keeps the subtitle's space in the layout while it has no
            // text.
            int visibility = TextUtils.isEmpty(selectedAddress.getSubtitle()) ? View.INVISIBLE : View.VISIBLE;
            subtitleText.setVisibility(visibility);
        } else if (address != null) {
            setTitle(address.getTitle());
            setDeleteVisible(!TextUtils.isEmpty(address.getTitle()));
            subtitleText.setText(address.getSubtitle());
            int visibility = TextUtils.isEmpty(address.getSubtitle()) ? View.INVISIBLE : View.VISIBLE;
            subtitleText.setVisibility(visibility);
        } else {
            setTitle(null);
            setDeleteVisible(false);
            subtitleText.setText(null);
        }
    }

    private void setupDeleteIcon() {
        deleteIcon.setImageDrawable(
                BitmapUtils.getTintedDrawableOnBackground(
                        R.drawable.ic_delete_addr,
                        R.color.auth_view_toolbar_action_color,
                        ContextCompat.getColor(getContext(), R.color.attrs_divider_color)
                )
        );
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit cancels the query MapServiceHelper holds pending; only user edits
                // then set a new pending query in afterTextChanged.
                MapServiceHelper.getInstance().cancelPending();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String title = editable.toString();
                if (isTagEmpty()) {
                    // For a selected address whose match type is the provider tested here, each
                    // occurrence of "(" followed by the city is cut out and the pieces are joined
                    // with a space. For example, with city "Springfield", "Main St (Springfield"
                    // gives "Main St ".
                    if (selectedAddress != null
                            && selectedAddress.getMatchType().equals(SearchFacade.SearchProvider.DOUBLE_GIS)
                            && title.contains("(" + selectedAddress.getCity())) {
                        final String[] split = title.split("\\(" + selectedAddress.getCity());
                        final String joinedTitle = TextUtils.join(" ", split);
                        contentChangeSubject.onNext(joinedTitle);
                    } else {
                        contentChangeSubject.onNext(title);
                    }

                    // When the user erases everything, a subtitle that still holds text is blanked
                    // and hidden as well.
                    if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(subtitleText.getText().toString())) {
                        subtitleText.setText(null);
                        subtitleText.setVisibility(View.INVISIBLE);
                    }

                    setDeleteVisible(!TextUtils.isEmpty(title));
                    MapServiceHelper.getInstance().setPendingQuery(title);
                    // Empty text emits a clear event and removes the label above the field; any
                    // other text restores that label from the address type.
                    if (TextUtils.isEmpty(title)) {
                        clearSubject.onNext(SuggestedAddress.createEmpty());
                        clearTitle();
                    } else {
                        setSubtitleText();
                    }

                } else {

                    // For tagged programmatic writes, text is emitted only when the selected
                    // address is a saved street. In that case it is read from the EditText for the
                    // tested provider and from the Editable otherwise.
                    final boolean isStreetSuggested = selectedAddress != null && selectedAddress.isStreet();
                    final boolean saved = isStreetSuggested && selectedAddress.isSaved();

                    if (saved) {
                        if (selectedAddress.getMatchType().equals(SearchFacade.SearchProvider.DOUBLE_GIS)) {
                            contentChangeSubject.onNext(addressEditText.getText().toString());
                        } else
                            contentChangeSubject.onNext(title);
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return (address, actionId, event) -> onEditorAction(address, actionId, event);
    }

    /**
     * Clears the label above the field, the view held in titleText.
     */
    private void clearTitle() {
        titleText.setText(null);
    }

    /**
     * Keeps whatever filters the field already has and adds SafeTextFilter after them instead of
     * replacing them.
     */
    private void setupFilters() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(addressEditText.getFilters()));
        filters.add(new SafeTextFilter());
        InputFilter[] filterArray = new InputFilter[filters.size()];
        filters.toArray(filterArray);
        addressEditText.setFilters(filterArray);
    }

    /**
     * With neither address set the label is cleared; otherwise it is set again from the address
     * type.
     */
    private void refreshSubtitle() {
        if (address == null && selectedAddress == null) {
            clearTitle();
        } else {
            setSubtitleText();
        }
    }

    /**
     * Writes titleText, the label above the field, chosen by address type. DEPARTURE depends on
     * isCrewTypeAllowed, STOP uses the inherited getStopTypeString, and NONE clears it.
     */
    private void setSubtitleText() {
        if (addressType == AddressType.DEPARTURE) {
            if (isCrewTypeAllowed()) {
                titleText.setText(R.string.delivery_addr_label);
            } else {
                titleText.setText(R.string.departure_address_label);
            }
        } else if (addressType == AddressType.ARRIVAL) {
            titleText.setText(R.string.arrival_address_label);
        } else if (addressType == AddressType.STOP) {
            titleText.setText(getStopTypeString());
        } else {
            titleText.setText(null);
        }
    }

    /**
     * Removes a pending focus task and resets both fields, so a later getFocus can schedule again.
     */
    private void cancelFocusTask() {
        if (handler != null && focusRunnable != null) {
            handler.removeCallbacks(focusRunnable);
            handler = null;
            focusRunnable = null;
        }
    }

    // The tag marks programmatic text changes so the title watcher treats them differently
    private void setTitle(String title) {
        setTag("TAG_NON_USER_EDITING");
        // TextWatcher callbacks run synchronously inside setText, so they see the tag; resetting
        // it to null right after returns the watcher to user mode.
        addressEditText.setText(title);
        setTag(null);
    }

    @Override
    public void onReadyToShow() {
        // The order matters: text, hint and label are filled first, then focus is scheduled and
        // the icon set, and the listeners are attached last, so the initial fill emits nothing.
        refreshSubtitle();
        updateHint();
        getFocus();
        updateIcon();

        setupEditorListeners();
    }

    @Override
    protected void onInteractableChanged() {
        if (interactable) {
            clickArea.setBackgroundResource(R.drawable.edited_address_background);
        } else {
            clickArea.setBackgroundResource(R.drawable.edited_address_background_disabled);
        }
    }

    @Override
    public void updateView() {
        addressEditText.setSelection(addressEditText.getText().length());
    }

    public PublishSubject<SuggestedAddress> getAddressClearObservable() {
        return clearSubject;
    }

    public PublishSubject<SuggestedAddress> getAddressSubmitObservable() {
        return submitSubject;
    }

    /**
     * Trimmed field text; "" when the field is empty or holds only whitespace.
     */
    @Override
    public String getAddressTitle() {
        return addressEditText.getText().toString().trim();
    }

    public PublishProcessor<String> getContentChangeObservable() {
        return contentChangeSubject;
    }

    /**
     * Schedules requestEditFocus 500 ms later on the current thread's looper, but only when no
     * task is pending and the view is focusable. The runnable clears both fields before running,
     * so getFocus can schedule again afterwards.
     */
    public void getFocus() {
        if (handler == null && focusRunnable == null && focusable) {
            handler = new Handler();
            focusRunnable = () -> {
                handler = null;
                focusRunnable = null;
                requestEditFocus();
            };
            handler.postDelayed(focusRunnable, 500);
        }
    }

    /**
     * DEPARTURE and ARRIVAL icons get micro_margin padding on all four sides, STOP gets padding 0,
     * and NONE leaves the current icon untouched.
     */
    protected void updateIcon() {
        if (addressType != AddressType.NONE) {
            Drawable image = null;
            int padding = 0;
            switch (addressType) {
                case DEPARTURE:
                    image = BitmapUtils.getDrawable(R.drawable.ic_departure);
                    padding = (int) (getResources().getDimension(R.dimen.micro_margin));
                    break;
                case ARRIVAL:
                    image = BitmapUtils.getDrawable(R.drawable.ic_arrival);
                    padding = (int) (getResources().getDimension(R.dimen.micro_margin));
                    break;
                case STOP:
                    image = BitmapUtils.getDrawable(R.drawable.ic_stop);
                    break;
                default:
                    break;
            }
            if(image != null) {
                iconView.setImageDrawable(image);
                iconView.setPadding(padding, padding, padding, padding);
            }
        }
    }

    public void setDeleteVisible(boolean visible) {
        deleteIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending focus task first, so it cannot run after the view has left its
        // window.
        cancelFocusTask();

        super.onDetachedFromWindow();
    }

    /**
     * Swaps the address icon for the progress spinner and back; INVISIBLE keeps each one's slot
     * sized in the layout.
     */
    public void setLoading(final boolean loading) {
        if (loading) {
            iconView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
