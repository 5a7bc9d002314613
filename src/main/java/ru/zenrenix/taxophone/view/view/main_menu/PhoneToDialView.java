/*
 * Form for entering another passenger's phone number and name for an order, with contact picking
 * and a family-member list. onReadyToShow wires the buttons and loads the phone and name from the
 * draft or from updatedOrder, depending on workMode. It then shows the keyboard and rebuilds the
 * family list. The mask watcher on the phone field updates phone and the hint text on each
 * formatting pass. The name watcher, added on attach and removed on detach, writes every edit back
 * through savePassengerName. Rows kept in employeeViews have their check marks follow the current
 * phone. setWorkMode and setUpdatedOrder should be set before showing, since every load and save
 * branches on them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.rx.schedulers.DebugLogger;

import schedulers.MainThreadScheduler;

import order.OrderManager;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;

import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;

import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

import app.order3.OrderDraft;
import app.order3.Order2;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.ui.family.views.CheckableEmployeeItemView;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import schedulers.BackgroundSchedulers;

import ui.widgets.OverScrollView;

public class PhoneToDialView extends OverScrollView {
		private TextView title;
		private TextInputLayout phoneLayout;
		private TextInputLayout nameLayout;
		private TextInputEditText phoneInput;
		private TextInputEditText nameInput;
		private ImageButton clearPhoneButton;
		private ImageButton clearNameButton;
		private ImageButton chooseContactsButton;
		private TextView familyTitle;
		private LinearLayout familyMembersContainer;
		private Group familyMembersGroup;
		private Order2 updatedOrder;
		private Disposable contactsDisposable;
		/**
		 * Value produced by AuthManager.encryptValue in the mask callback; compared with employee
		 * phones and returned by getPhoneNumber.
		 */
		private String phone;
		private String passengerName;
		private EditorDoneListener editorDoneListener;
		/**
		 * Defaults to draft mode until setWorkMode is called.
		 */
		private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
		/**
		 * Created once in init, but it only saves edits between onAttachedToWindow and
		 * onDetachedFromWindow.
		 */
		private TextWatcher nameChangeWatcher;

		/**
		 * Rows currently in familyMembersContainer, in the same order; updateFamilyMembers clears
		 * both together so they stay in step.
		 */
		private final List<CheckableEmployeeItemView> employeeViews = new ArrayList<>();

		public PhoneToDialView(Context context) {
				super(context);
				init();
		}

		public PhoneToDialView(Context context, AttributeSet attrs) {
				super(context, attrs);
				init();
		}

		/**
		 * Fills the phone field with the stored decrypted value cut after its first "(". For
		 * example, "+7 (999) 123" becomes "+7 (". Nothing changes when no value is stored.
		 */
		private void restorePhoneFromSettings() {
				if (phoneInput != null) {
						final AuthManager authManager = AuthManager.getInstance();
						final String decodedValue = authManager.getDecryptedValue();

						if (decodedValue != null) {
								final String dPhone = decodedValue.replaceAll("\\(.*", "\\(");

								if (phoneInput != null) {
										phoneInput.setText(dPhone);
										phoneInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
								}
						}
				}
		}

		/**
		 * Acts only when hosted directly by MainActivity; while this view is shown the window
		 * neither resizes nor pans for the keyboard, and restoreSoftInputMode switches back to pan
		 * on detach.
		 */
		private void adjustSoftInputForPhone() {
				final Context context = getContext();
				if (! (context instanceof MainActivity)) {
						return;
				}

				((AppCompatActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		private void restoreSoftInputMode() {
				final Context context = getContext();
				if (! (context instanceof MainActivity)) {
						return;
				}

				((AppCompatActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		/**
		 * After the formatter is installed, the cursor is placed at the end of whatever text the
		 * field holds.
		 */
		private void setupPhoneInput() {
				final MaskFormatWatcher phoneFormatter = createPhoneFormatter();
				phoneFormatter.installOn(phoneInput);
				if (phoneInput.getText() != null) {
						phoneInput.setSelection(phoneInput.getText().length());
				}
		}

		/**
		 * Both editor-action handlers behave the same way: IME Done notifies editorDoneListener
		 * when set, and the action is consumed.
		 */
		private void setupNameEditor() {
				nameInput.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(v, actionId, event));
		}

		private void setupPhoneEditor() {
				phoneInput.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(v, actionId, event));
		}

		/**
		 * Without READ_CONTACTS, it asks for the permission through ContactPicker, which calls
		 * back here once granted. With it, it starts a phone-contact pick on the host with request
		 * code 422, so the result arrives in the activity, not in this view. The host must be an
		 * AppCompatActivity for the cast.
		 */
		private void pickContact() {
				if (! hasContactsPermission()) {
						final ContactPicker picker = new ContactPicker();
						picker.requestContacts();
						return;
				}

				Context context = getContext();
				Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
				pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
				((AppCompatActivity)context).startActivityForResult(pickContactIntent, 422);
		}

		/**
		 * Switches the phone field from error mode to the accent-coloured "correct" helper text.
		 */
		private void showPhoneCorrectHint() {
				final Context context = getContext();
				if (phoneLayout != null) {
						phoneLayout.setErrorEnabled(false);
						phoneLayout.setError(null);
						phoneLayout.setHelperTextEnabled(true);
						phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
						phoneLayout.setHelperTextColor(ContextCompat.getColorStateList(context, R.color.secondary_accent_color));
				}
		}

		private void showPhoneEmptyHint() {
				final Context context = getContext();
				if (phoneLayout != null) {
						phoneLayout.setHelperTextEnabled(true);
						phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
						phoneLayout.setHelperTextColor(ContextCompat.getColorStateList(context, R.color.secondary_accent_color));

				}
		}

		/**
		 * Replaces helper text with an error whose text is formatted with the count stored in
		 * preferences under the entered number.
		 */
		private void showPhoneErrorHint(String number) {
				final Context context = getContext();
				if (phoneLayout != null) {
						phoneLayout.setHelperTextEnabled(false);
						phoneLayout.setHelperText(null);
						phoneLayout.setErrorEnabled(true);

						final AuthManager authManager = AuthManager.getInstance();
						final int failCount = authManager.getPreferenceInt(number);
						phoneLayout.setError(context.getString(R.string.phone_to_dial_error_hint, failCount));
				}
		}

		/**
		 * Draft mode stores the name in the draft's zone name, and created mode stores it as the
		 * order's passenger; any other mode stores nothing.
		 */
		private void savePassengerName() {
				if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
						final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
						if (orderDraft != null) {
								orderDraft.setZoneName(passengerName);
						}
				} else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
						if (updatedOrder != null) {
								updatedOrder.setPassenger(passengerName);
						}
				}
		}

		private void fillFromEmployee(ClientInfo.Employee employee) {
				if (employee != null) {
						phoneInput.setText(employee.getPhone());
						nameInput.setText(employee.getName());
				}
		}

		/**
		 * Checks every row whose phone equals the current phone ignoring case and unchecks the
		 * rest, refreshing each one; nothing happens while phone is empty.
		 */
		private void updateEmployeeChecks() {
				if (phone == null || phone.isEmpty()) {
						return;
				}
				if (employeeViews == null || employeeViews.isEmpty()) {
						return;
				}
				for (CheckableEmployeeItemView employeeView : employeeViews) {
						employeeView.setChecked(employeeView.getPhone().equalsIgnoreCase(phone));
						employeeView.onReadyToShow();
				}
		}

		/**
		 * Focus changes on the field retint the contacts icon: accent when focused, disabled
		 * colour otherwise.
		 */
		private void setupContactsButton(EditText editText, ImageButton button) {
				if (editText == null || button == null) {
						return;
				}

				button.setImageResource(R.drawable.ic_contacts_phone);

				editText.setOnFocusChangeListener((v, hasFocus) -> updateContactsIcon(button, v, hasFocus));
		}

		/**
		 * Below API 23 permissions are granted at install time, so the check always passes there.
		 */
		private boolean hasContactsPermission() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						return true;
				} else {
						final int permissionState = getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
						return permissionState == PackageManager.PERMISSION_GRANTED;
				}
		}

		/**
		 * Wired to the clear-name button: clears the draft's destination name or the order's
		 * passenger, then empties the name field and passengerName.
		 */
		private void clearPhone() {
				if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
						final OrderManager orderManager = OrderManager.getInstance();
						orderManager.setDestinationName(null);
				} else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
						if (updatedOrder != null) {
								updatedOrder.setPassenger(null);
						}
				}

				nameInput.setText(null);
				passengerName = null;
		}

		/**
		 * Wired to the clear-phone button. It clears the pickup name, and in created mode the
		 * order's phone, then refills the default phone prefix. passengerName is nulled before
		 * savePassengerName, so the stored name becomes null too. Finally every family row is
		 * unchecked.
		 */
		private void clearPhoneAndName() {
				OrderManager.getInstance().setPickupName(null);

				if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
						final OrderManager orderManager = OrderManager.getInstance();
						orderManager.setPickupName(null);
				} else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
						if (updatedOrder != null) {
								updatedOrder.setPhoneToDial(null);
						}
				}

				if (phoneInput != null) {
						restorePhoneFromSettings();
				}
				nameInput.setText(null);
				passengerName = null;
				savePassengerName();
				uncheckEmployees();
		}

		/**
		 * Adds one checkable row per employee, checked when its phone matches the current phone;
		 * tapping a row selects it.
		 */
		private void addEmployeeViews(List<ClientInfo.Employee> employeeList) {
				if (employeeList == null || employeeList.isEmpty()) {
						return;
				}

				for (ClientInfo.Employee employee : employeeList) {
						final CheckableEmployeeItemView employeeView = new CheckableEmployeeItemView(getContext());
						employeeView.setEmployee(employee);
						employeeView.setChecked(employee.getPhone().equalsIgnoreCase(phone));
						employeeView.setOnClickListener(v -> onEmployeeClicked(employeeView, employee, v));

						familyMembersContainer.addView(employeeView);
						employeeViews.add(employeeView);
				}
		}

		/**
		 * findViews must run first, since every setup step uses the views it assigns. The name
		 * watcher is created here but attached only in onAttachedToWindow.
		 */
		private void init() {
				final Context context = getContext();
				final LayoutInflater inflater = LayoutInflater.from(context);
				inflater.inflate(R.layout.layout_phone_to_dial_view, this, true);

				findViews();
				setupNameLayout();
				setupPhoneInput();
				setupPhoneEditor();
				setupNameEditor();
				setupClearNameButton();

				if (nameChangeWatcher == null) {
						nameChangeWatcher = getNameChangeWatcher();
				}

		}

		/**
		 * Draft mode uses the draft's contact phone. Created mode uses the order's phone only when
		 * it differs from the user's own login. Every other case yields "", which loadPhone then
		 * uses as a preference key.
		 */
		private String getCallBackPhone() {
				if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
						final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
						if (orderDraft != null) {
								return orderDraft.getContactPhone();
						}
				} else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
						if (updatedOrder != null) {
								final AuthManager authManager = AuthManager.getInstance();
								final String phone = authManager.getUserName();

								if (updatedOrder.getPhoneToDial() != null && !updatedOrder.getPhoneToDial().equals(phone)) {
										return updatedOrder.getPhoneToDial();
								}
						}
				}

				return "";
		}

		/**
		 * Normalizes an empty employee list to null, so callers only need a null check.
		 */
		private List<ClientInfo.Employee> getEmployeeList() {
				ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();

				ClientInfo currentClientInfo = clientInfoRepository.getCurrentClient();
				if (currentClientInfo == null) {
						return null;
				}

				List<ClientInfo.Employee> employeeList = currentClientInfo.getEmployees();

				if (employeeList != null && employeeList.isEmpty()) {
						employeeList = null;
				}

				return employeeList;
		}

		/**
		 * Each keystroke updates passengerName and saves it at once; the clear-name button is
		 * hidden while the name is empty.
		 */
		private TextWatcher getNameChangeWatcher() {
				return new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
								passengerName = s.toString();
								savePassengerName();
						}

						@Override
						public void afterTextChanged(Editable s) {
								clearNameButton.setVisibility(TextUtils.isEmpty(passengerName) ? View.GONE : View.VISIBLE);
						}
				};
		}

		private String getPassengerName() {
				final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
				String name = null;

				if (orderDraft != null) {
						name = orderDraft.getZoneName();
				}

				return name;
		}

		private String getPassengerNameForCreatedOrder() {
				String name = null;

				if (updatedOrder != null) {
						name = updatedOrder.getPassenger();
				}

				return name;
		}

		/**
		 * The list is shown only for non-entity family accounts with at least one employee, and it
		 * is rebuilt from scratch each time so rows are never duplicated.
		 */
		private void updateFamilyMembers() {
				List<ClientInfo.Employee> employeeList = getEmployeeList();

				if (hasFamilyMembers() && employeeList != null) {
						familyMembersGroup.setVisibility(View.VISIBLE);
						familyTitle.setText(R.string.select_family_member_title);
						familyMembersContainer.removeAllViews();
						employeeViews.clear();
						addEmployeeViews(employeeList);
				} else {
						familyMembersGroup.setVisibility(View.GONE);
				}
		}

		private void setupClearNameButton() {
				clearNameButton.setOnClickListener(this::onClearPhoneClicked);
		}

		private void setupNameLayout() {
				nameLayout.setHelperText(getResources().getText(R.string.other_name_helper_text));
				nameLayout.setHint(R.string.other_name_hint);
		}

		// Builds the input mask from the stored pattern, or the default phone slots if there is none
		private MaskFormatWatcher createPhoneFormatter() {
				final AuthManager authManager = AuthManager.getInstance();

				final String phonePattern = authManager.getDeviceId();
				final Slot[] slots;

				if (phonePattern == null) {
						slots = PredefinedSlots.SINGLE_SLOT;
				} else {
						final UnderscoreDigitSlotsParser maskSlotParser = new UnderscoreDigitSlotsParser();
						// The stored pattern's SOURCE_SYMBOL characters are swapped for
						// TARGET_SYMBOL before UnderscoreDigitSlotsParser turns it into slots.
						final String rawPhonePattern = phonePattern.replace(AuthMaskConstants.SOURCE_SYMBOL, AuthMaskConstants.TARGET_SYMBOL);
						slots = maskSlotParser.parseSlots(rawPhonePattern);
				}

				// Without a pattern, a single non-terminated slot is used; with one, a terminated
				// mask is built from the parsed slots.
				final MaskImpl slotHelper = phonePattern == null ? MaskImpl.createNonTerminated(slots) : MaskImpl.createTerminated(slots);

				final MaskFormatWatcher phoneFormatter = new MaskFormatWatcher(slotHelper);

				phoneFormatter.setCallback(new FormattedTextChangeListener() {
						@Override
						public boolean beforeFormatting(String text, String afterCompleted) {
								// Returning false does not block the formatting pass.
								return false;
						}

						@Override
						public void onTextFormatted(FormatWatcher maskFormatter, String value) {
								final String phoneNumber = authManager.encryptValue(value.trim());
								final String decodePhone = authManager.getDecryptedValue();
								final String deviceId = authManager.getDeviceId();
								// A hint is chosen only when the value is non-empty and a pattern
								// is stored. A value equal to the stored default shows the empty
								// hint, a known number shows the correct hint, and anything else
								// shows the error hint. phone and the employee checks are updated
								// in every case.
								final boolean isValidated = !TextUtils.isEmpty(value) && !TextUtils.isEmpty(deviceId);

								if (isValidated) {
										if (value.equals(decodePhone)) {
												showPhoneEmptyHint();
										} else if (authManager.isKnownPhone(phoneNumber)) {
												showPhoneCorrectHint();
										} else {
												showPhoneErrorHint(value);
										}
								}
								phone = phoneNumber;
								updateEmployeeChecks();
						}
				});

				return phoneFormatter;
		}

		private void findViews() {
				title = findViewById(R.id.view_title);

				phoneLayout = findViewById(R.id.other_number_layout);
				phoneInput = findViewById(R.id.other_number);
				clearPhoneButton = findViewById(R.id.clear_phone);
				chooseContactsButton = findViewById(R.id.choose_contacts_phone);

				nameLayout = findViewById(R.id.other_name_layout);
				nameInput = findViewById(R.id.other_name);
				clearNameButton = findViewById(R.id.clear_name);

				familyTitle = findViewById(R.id.family_members_title);
				familyMembersContainer = findViewById(R.id.family_members);
				familyMembersGroup = findViewById(R.id.family_members_group);
		}

		private static void updateContactsIcon(ImageButton button, View v, boolean hasFocus) {
				button.setImageDrawable(BitmapUtils
								.getTintedDrawable(R.drawable.ic_contacts_phone, ! hasFocus ? R.color.accent_button_disabled_text_color : R.color.accent));
		}

		private void onEmployeeClicked(CheckableEmployeeItemView employeeView, ClientInfo.Employee employee, View v) {
				selectEmployee(employeeView, employee);
		}

		private void onClearPhoneClicked(View v) {
				clearPhone();
		}

		/**
		 * Disposes only a subscription that is still live.
		 */
		private void disposeContactsRequest() {
				if (contactsDisposable != null && ! contactsDisposable.isDisposed()) {
						contactsDisposable.dispose();
				}
		}

		private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
						if (editorDoneListener != null) {
								editorDoneListener.onEditorDone();
						}
						result = true;
						break;
				}
				return result;
		}

		private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
						if (editorDoneListener != null) {
								editorDoneListener.onEditorDone();
						}
						result = true;
						break;
				}
				return result;
		}

		private void onClearAllClicked(View view) {
				clearPhoneAndName();
		}

		private void onChooseContactsClicked(View view) {
				pickContact();
		}

		/**
		 * Entity clients never get a family list, whatever the account flag says.
		 */
		private boolean hasFamilyMembers() {
				ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
				ClientInfo currentClientInfo = clientInfoRepository.getCurrentClient();

				if (currentClientInfo == null) {
						return false;
				}

				if (currentClientInfo.isEntity()) {
						return false;
				}

				return currentClientInfo.isIndividualFamilyAccount();
		}

		/**
		 * Checks the tapped row, unchecks every other row, then copies the employee's phone and
		 * name into both fields.
		 */
		private void selectEmployee(CheckableEmployeeItemView employeeView, ClientInfo.Employee employee) {
				if (employee == null || employeeView == null) {
						return;
				}

				employeeView.setChecked(true);
				employeeView.onReadyToShow();

				if (employeeViews != null && !employeeViews.isEmpty()) {
						for (CheckableEmployeeItemView view : employeeViews) {
								if (view == employeeView) {
										continue;
								}

								view.setChecked(false);
								view.onReadyToShow();
						}
				}

				fillFromEmployee(employee);
		}

		private void uncheckEmployees() {
				if (employeeViews == null || employeeViews.isEmpty()) {
						return;
				}

				for (CheckableEmployeeItemView employeeView : employeeViews) {
						employeeView.setChecked(false);
						employeeView.onReadyToShow();
				}
		}

		/**
		 * An unknown mode leaves the field untouched. Otherwise the text is set even to null, and
		 * while the watcher is attached that value is saved back.
		 */
		private void loadPassengerName() {
				String name = null;

				if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
						name = getPassengerName();
				} else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
						name = getPassengerNameForCreatedOrder();
				} else {
						return;
				}

				passengerName = name;
				nameInput.setText(passengerName);
		}

		/**
		 * Reads the preference keyed by the callback phone; when it is empty, it falls back to the
		 * default phone prefix.
		 */
		private void loadPhone() {
				final AuthManager authManager = AuthManager.getInstance();
				final String phoneNumber = authManager.getPreference(getCallBackPhone());

				if (TextUtils.isEmpty(phoneNumber)) {
						restorePhoneFromSettings();
				} else {
						phoneInput.setText(phoneNumber);
				}
		}

		/**
		 * Asks the host PermissionsActivity for READ_CONTACTS, observing on the main thread, and
		 * calls pickContact again once granted; errors are only logged. Without such a host it
		 * does nothing, and the subscription is kept in contactsDisposable for later disposal.
		 */
		private class ContactPicker {
				private void requestContacts() {
						PermissionsActivity activity = getActivity();
						if (activity == null) {
								return;
						}

						contactsDisposable = activity.observeContactsPermission().
										subscribeOn(BackgroundSchedulers.io()).
										observeOn(MainThreadScheduler.get()).
										subscribe(this::onPermissionResult, ContactPicker::onContactsError);
				}

				private PermissionsActivity getActivity() {
						Context context = getContext();

						return (context instanceof PermissionsActivity) ? (PermissionsActivity)context : null;
				}

				private void onPermissionResult(Boolean granted) throws Exception {
						if (granted) {
								pickContact();
						}
				}

				private static void onContactsError(Throwable error) throws Exception {
						final DebugLogger logger = DebugLogger.getInstance();
						logger.logException(error);
				}
		}

		public interface EditorDoneListener {
				void onEditorDone();
		}

		/**
		 * Removes every "…" character from the description before using it as the title.
		 */
		public void updateTitle() {
				final String phoneEnterString = getResources().getString(R.string.menu_select_other_phone_desc);
				String resultString = phoneEnterString;

				if (phoneEnterString.contains("…")) {
						resultString = phoneEnterString.replaceAll("…", "");
				}

				title.setText(resultString);
		}

		/**
		 * Does nothing unless visible. Each call reassigns the button listeners and reloads the
		 * phone, name, title and family list. Focus is requested before the soft input mode
		 * changes and the keyboard opens.
		 */
		@Override
		public void onReadyToShow() {
				if (!isShown()) {
						return;
				}

				clearPhoneButton.setOnClickListener(this::onClearAllClicked);
				chooseContactsButton.setOnClickListener(this::onChooseContactsClicked);

				setupContactsButton(phoneInput, chooseContactsButton);

				phoneInput.requestFocus();
				adjustSoftInputForPhone();
				loadPhone();

				if (isShown()) {
						showKeyboard(phoneInput);
				}

				loadPassengerName();
				updateTitle();
				updateFamilyMembers();
		}

		public void clearPhoneInput() {
				phoneInput.setText(null);
		}

		// Returns null when the entered number equals the default phone value
		public String getPhoneNumber() {
				final AuthManager authManager = AuthManager.getInstance();

				// Overwrites phone with the encryptValue result of its trimmed form, then compares
				// it with the stored value stripped of "(" characters. phone must already be set
				// by the mask callback.
				phone = authManager.encryptValue(phone.trim());

				final String decryptedValue = authManager.getDecryptedValue();
				final String decryptedPhone = decryptedValue == null ? null : decryptedValue.replaceAll("\\(", "").trim();

				if (!TextUtils.isEmpty(phone) && phone.equals(decryptedPhone)) {
						return null;
				}

				return phone;
		}

		public Order2 getUpdatedOrder() {
				return updatedOrder;
		}

		@Override
		protected void onAttachedToWindow() {
				// Puts the cursor back at the end and attaches the name watcher, paired with its
				// removal in onDetachedFromWindow.
				super.onAttachedToWindow();
				if (phoneInput.getText() != null) {
						phoneInput.setSelection(phoneInput.getText().length());
				}
				nameInput.addTextChangedListener(nameChangeWatcher);
		}

		@Override
		protected void onDetachedFromWindow() {
				// Disposal of the contacts request runs one second later on the thread's looper.
				// The watcher is removed and the soft input mode restored before super.
				new Handler().postDelayed(() -> disposeContactsRequest(), 1000);
				if (nameChangeWatcher != null) {
						nameInput.removeTextChangedListener(nameChangeWatcher);
				}
				restoreSoftInputMode();
				super.onDetachedFromWindow();
		}

		public void setListener(EditorDoneListener listener) {
				editorDoneListener = listener;
		}

		public void setUpdatedOrder(Order2 order) {
				updatedOrder = order;
		}

		public void setWorkMode(final MenuCommentView.WorkMode workMode) {
				this.workMode = workMode;
		}

		/**
		 * Refreshes the phone, name and check marks without rewiring listeners or rebuilding the
		 * family list.
		 */
		public void reloadData() {
				loadPhone();
				loadPassengerName();
				updateEmployeeChecks();
		}
}
