/*
 * Shows a dialog with a title, a message with clickable links and up to four text buttons, built
 * through the nested Builder. Texts, colors, tag and the cancelable flag are kept both in fields
 * and in the fragment arguments. onCreateView reads them back from the arguments, so a dialog the
 * system re-creates shows the same content. bindViews wires each button whose text is non-empty,
 * then lays the buttons in a row or a column by measuring their text against 90% of the screen
 * width. A button press notifies the ButtonsListener, dismisses the dialog and removes this
 * fragment by its tag.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

public class AppDialogFragment extends BaseDialogFragment {
    private boolean cancelable;
    /**
     * Button colors hold color resource ids; 0 keeps the layout's own text color (see
     * applyButtonColors).
     */
    private int firstButtonColor;
    private String firstButtonText;
    private int fourthButtonColor;
    private String fourthButtonText;
    /**
     * Null after re-creation or when the Builder had no callbacks; every use checks for null.
     */
    protected final ButtonsListener listener;
    /**
     * Argument keys for the text array, the color array and the cancelable flag written by the
     * parameterized constructor.
     */
    private static final String ARG_TEXTS = "app_dialog_texts";
    private static final String ARG_COLORS = "app_dialog_colors";
    private static final String ARG_CANCELABLE = "app_dialog_cancelable";
    private String message;
    private int secondButtonColor;
    private String secondButtonText;
    /**
     * The tag the dialog was shown with; button handlers pass it to removeFragment to find and
     * remove this fragment.
     */
    private String tag;
    private String thirdButtonText;
    private String title;
    protected TextView titleView;
    protected TextView messageView;
    protected LinearLayout buttonsLayout;
    protected TextView firstButton;
    protected TextView secondButton;
    protected TextView thirdButton;
    protected TextView fourthButton;
    /**
     * Share of screen width used both for the window width in onResume and for the space the
     * buttons must fit into in updateButtonsOrientation.
     */
    private final float widthFactor = 0.9f;
    private int thirdButtonColor;

    //Listener, который обстрабатывает нажатие на кнопки в диалоге
    public interface ButtonsListener {
        void onFirstButtonClick();
        void onFourthButtonClick();
        void onDialogDismiss();
        void onSecondButtonClick();
        void onThirdButtonClick();
    }

    //Callback, который в классе необходимо переопределить и в нем обстрабатывать нажатие на кнопку
    public interface Callback {
        void execute();
    }

    /**
     * No-argument constructor, used when the system re-creates the dialog: the texts, colors and
     * cancelable come back from the arguments when the view is made. It has no listener.
     */
    public AppDialogFragment() {
        this.title = null;
        this.message = null;
        this.firstButtonText = null;
        this.secondButtonText = null;
        this.thirdButtonText = null;
        this.fourthButtonText = null;
        this.tag = null;
        this.listener = null;
        this.cancelable = true;
        this.firstButtonColor = 0;
        this.fourthButtonColor = 0;
        this.secondButtonColor = 0;
        this.thirdButtonColor = 0;
    }

    public String getDialogTag() {
        return this.tag;
    }

    /**
     * Collects texts, callbacks, colors and the cancelable flag. show and build copy the texts,
     * colors and flag at that moment, while callbacks are read from the Builder later, at click
     * time.
     */
    public static class Builder {
        /**
         * Source of strings for the resource-id setters and of the fragment manager used by show.
         */
        private final AppCompatActivity activity;
        private String title;
        private String message;
        private String firstButtonText;
        private String secondButtonText;
        private String thirdButtonText;
        private String fourthButtonText;
        private Callback firstCallback;
        private Callback secondCallback;
        private Callback thirdCallback;
        private Callback fourthCallback;
        /**
         * Dialogs are cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private Callback dismissCallback;
        private int firstButtonColor;
        private int secondButtonColor;
        private int thirdButtonColor;
        private int fourthButtonColor;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        private ButtonsListener buildButtonListener() {
            // Returns null when no callback at all is set, so the dialog skips its listener.
            // Otherwise each dialog slot forwards to the Builder callback mapped to it:
            // onSecondButtonClick runs thirdCallback, onThirdButtonClick runs fourthCallback and
            // onFourthButtonClick runs secondCallback, matching the text order used in show and
            // build. A callback set after show still takes effect, but only if some callback
            // existed when this listener was built.
            return (this.firstCallback == null && this.secondCallback == null && this.thirdCallback == null && this.fourthCallback == null && this.dismissCallback == null) ? null : new ButtonsListener() {
                @Override
                public void onFirstButtonClick() {
                    if (Builder.this.firstCallback != null) {
                        Builder.this.firstCallback.execute();
                    }
                }

                @Override
                public void onDialogDismiss() {
                    if (Builder.this.dismissCallback != null) {
                        Builder.this.dismissCallback.execute();
                    }
                }

                @Override
                public void onSecondButtonClick() {
                    if (Builder.this.thirdCallback != null) {
                        Builder.this.thirdCallback.execute();
                    }
                }

                @Override
                public void onThirdButtonClick() {
                    if (Builder.this.fourthCallback != null) {
                        Builder.this.fourthCallback.execute();
                    }
                }

                @Override
                public void onFourthButtonClick() {
                    if (Builder.this.secondCallback != null) {
                        Builder.this.secondCallback.execute();
                    }
                }
            };
        }

        public static String randomTag() {
            // A 36-character uppercase UUID string, used as the tag when none is given.
            return UUID.randomUUID().toString().toUpperCase();
        }

        //Отображение диалога и возврат созданного объекта AppDialogFragment
        public AppDialogFragment show(String tag) {
            // A null tag gets a random one; an empty string is kept, showWithTransaction then
            // skips showing, and the unshown instance is still returned.
            if (tag == null) {
                tag = randomTag();
            }
            // title and message must be set beforehand, because trim() is called on them directly;
            // button texts may be null. Texts go in as first, third, fourth, second and colors as
            // first, second, third, fourth, so Builder button 2 lands in dialog slot 4, button 3
            // in slot 2 and button 4 in slot 3.
            AppDialogFragment newInstance = new AppDialogFragment(this.title.trim(), this.message.trim(),
                    this.firstButtonText != null ? this.firstButtonText.trim() : null,
                    this.thirdButtonText != null ? this.thirdButtonText.trim() : null,
                    this.fourthButtonText != null ? this.fourthButtonText.trim() : null,
                    this.secondButtonText != null ? this.secondButtonText.trim() : null,
                    tag, this.cancelable, this.firstButtonColor, this.secondButtonColor, this.thirdButtonColor, this.fourthButtonColor, buildButtonListener());
            // The same tag names the transaction entry and is stored in the dialog, so the button
            // handlers can remove this fragment with it.
            newInstance.showWithTransaction(this.activity.getSupportFragmentManager(), tag);
            return newInstance;
        }

        /**
         * Same construction as show, but nothing is added to a fragment manager; a null tag still
         * becomes a random one.
         */
        public AppDialogFragment build(String tag) {
            return new AppDialogFragment(this.title.trim(), this.message.trim(),
                    this.firstButtonText != null ? this.firstButtonText.trim() : null,
                    this.thirdButtonText != null ? this.thirdButtonText.trim() : null,
                    this.fourthButtonText != null ? this.fourthButtonText.trim() : null,
                    this.secondButtonText != null ? this.secondButtonText.trim() : null,
                    tag != null ? tag : randomTag(), this.cancelable, this.firstButtonColor, this.secondButtonColor, this.thirdButtonColor, this.fourthButtonColor, buildButtonListener());
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        //Обработчик закрытия диалога
        public Builder setOnDismissListener(Callback callback) {
            this.dismissCallback = callback;
            return this;
        }

        //Текст сообщения из строкового ресурса
        public Builder setMessageRes(int resId) {
            this.message = this.activity.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Text and callback are set together; the button appears only if the resolved text is
         * non-empty after trim, so whitespace-only text hides it.
         */
        public Builder setFirstButton(int resId, Callback callback) {
            this.firstButtonText = this.activity.getString(resId);
            this.firstCallback = callback;
            return this;
        }

        /**
         * Expects a color resource id, not a color value; 0 leaves the layout's color.
         */
        public Builder setFirstButtonColor(int colorRes) {
            this.firstButtonColor = colorRes;
            return this;
        }

        public Builder setThirdButton(int resId, Callback callback) {
            this.thirdButtonText = this.activity.getString(resId);
            this.thirdCallback = callback;
            return this;
        }

        public Builder setFourthButton(int resId, Callback callback) {
            this.fourthButtonText = this.activity.getString(resId);
            this.fourthCallback = callback;
            return this;
        }

        /**
         * This color is applied to the dialog's fourth slot, which is also where the second
         * button's text is placed.
         */
        public Builder setSecondButtonColor(int colorRes) {
            this.secondButtonColor = colorRes;
            return this;
        }

        public Builder setSecondButton(int resId, Callback callback) {
            this.secondButtonText = this.activity.getString(resId);
            this.secondCallback = callback;
            return this;
        }

        public Builder setTitleRes(int resId) {
            this.title = this.activity.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    //Здесь считаем ширину кнопки от текста в ней
    private int measureTextWidth(String text) {
        // Measures the text's pixel bounds at the extra_text_size size and never returns less than
        // the extra_extra_extra_extra_large_margin dimension, so even a short label counts as at
        // least that minimum width.
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimension(R.dimen.extra_text_size));
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return Math.max(rect.width(), (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin));
    }

    //Для каждой кнопки отображаем ли или нет в диалоге
    private void bindFirstButton(boolean visible, Dialog dialog) {
        // A hidden button also loses its text and click listener and takes no space (GONE).
        if (!visible) {
            this.firstButton.setText((CharSequence) null);
            this.firstButton.setOnClickListener(null);
            this.firstButton.setVisibility(View.GONE);
            return;
        }
        this.firstButton.setText(this.firstButtonText);
        this.firstButton.setVisibility(View.VISIBLE);
        // The dialog captured here is the one present at bind time; if it was null, a click still
        // notifies the listener and removes the fragment but dismisses nothing.
        this.firstButton.setOnClickListener(view -> onFirstButtonClicked(dialog, view));
    }

    private void bindThirdButton(boolean visible, Dialog dialog) {
        if (!visible) {
            this.thirdButton.setText((CharSequence) null);
            this.thirdButton.setOnClickListener(null);
            this.thirdButton.setVisibility(View.GONE);
            return;
        }
        this.thirdButton.setText(this.thirdButtonText);
        this.thirdButton.setVisibility(View.VISIBLE);
        this.thirdButton.setOnClickListener(view -> onThirdButtonClicked(dialog, view));
    }

    private void bindSecondButton(boolean visible, Dialog dialog) {
        if (!visible) {
            this.secondButton.setText((CharSequence) null);
            this.secondButton.setOnClickListener(null);
            this.secondButton.setVisibility(View.GONE);
            return;
        }
        this.secondButton.setText(this.secondButtonText);
        this.secondButton.setVisibility(View.VISIBLE);
        this.secondButton.setOnClickListener(view -> onSecondButtonClicked(dialog, view));
    }

    private void bindFourthButton(boolean visible, Dialog dialog) {
        if (!visible) {
            this.fourthButton.setText((CharSequence) null);
            this.fourthButton.setOnClickListener(null);
            this.fourthButton.setVisibility(View.GONE);
            return;
        }
        this.fourthButton.setText(this.fourthButtonText);
        this.fourthButton.setVisibility(View.VISIBLE);
        this.fourthButton.setOnClickListener(view -> onFourthButtonClicked(dialog, view));
    }

    //Нажатие кнопки: уведомляем listener, закрываем диалог и удаляем фрагмент
    private void onFirstButtonClicked(Dialog dialog, View view) {
        // Order is listener, then dismiss, then removal by tag, so the listener runs while the
        // dialog is still showing.
        if (this.listener != null) {
            this.listener.onFirstButtonClick();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment(this.tag);
    }

    /**
     * Through a Builder listener, onThirdButtonClick reaches the Builder's fourth callback.
     */
    private void onThirdButtonClicked(Dialog dialog, View view) {
        if (this.listener != null) {
            this.listener.onThirdButtonClick();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment(this.tag);
    }

    /**
     * Through a Builder listener, onSecondButtonClick reaches the Builder's third callback.
     */
    private void onSecondButtonClicked(Dialog dialog, View view) {
        if (this.listener != null) {
            this.listener.onSecondButtonClick();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment(this.tag);
    }

    /**
     * Through a Builder listener, onFourthButtonClick reaches the Builder's second callback.
     */
    private void onFourthButtonClicked(Dialog dialog, View view) {
        if (this.listener != null) {
            this.listener.onFourthButtonClick();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment(this.tag);
    }

    private void applyButtonColors() {
        // Needs an attached context. A color of 0 or less keeps the layout's text color. Any
        // positive value is passed to ContextCompat.getColor as a color resource id, and a raw
        // ARGB color with full alpha is negative as an int, so it is skipped.
        Context context = getContext();
        if (context != null) {
            if (this.firstButtonColor > 0) {
                this.firstButton.setTextColor(ContextCompat.getColor(context, this.firstButtonColor));
            }
            if (this.fourthButtonColor > 0) {
                this.fourthButton.setTextColor(ContextCompat.getColor(context, this.fourthButtonColor));
            }
            if (this.secondButtonColor > 0) {
                this.secondButton.setTextColor(ContextCompat.getColor(context, this.secondButtonColor));
            }
            if (this.thirdButtonColor > 0) {
                this.thirdButton.setTextColor(ContextCompat.getColor(context, this.thirdButtonColor));
            }
        }
    }

    private void updateButtonsOrientation(boolean hasFirst, boolean hasSecond, boolean hasThird, boolean hasFourth) {
        // The limit is 90% of the screen width minus twice octa_2_margin. Each shown button adds
        // its measured width plus twice small_margin, checked in first, second, third, fourth
        // order, and the layout turns VERTICAL as soon as the sum reaches the limit. For example,
        // with a limit of about 900 px and buttons of 300 px plus 2 × 8 px margin, the sums run
        // 316, 632 and 948, so the third check switches to VERTICAL. Absent buttons add nothing,
        // and if all fit the layout stays HORIZONTAL.
        int screenWidth = (int) (DisplayUtils.getScreenWidth() * this.widthFactor) - (int) (getResources().getDimension(R.dimen.octa_2_margin) * 2.0f);
        int buttonsWidth = 0;
        if (hasFirst) {
            buttonsWidth = measureTextWidth(this.firstButton.getText().toString()) + 0 + ((int) (getResources().getDimension(R.dimen.small_margin) * 2.0f));
            if (buttonsWidth >= screenWidth) {
                this.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (hasSecond) {
            buttonsWidth += measureTextWidth(this.secondButton.getText().toString()) + ((int) (getResources().getDimension(R.dimen.small_margin) * 2.0f));
            if (buttonsWidth >= screenWidth) {
                this.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (hasThird) {
            buttonsWidth += measureTextWidth(this.thirdButton.getText().toString()) + ((int) (getResources().getDimension(R.dimen.small_margin) * 2.0f));
            if (buttonsWidth >= screenWidth) {
                this.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }
        if (hasFourth && buttonsWidth + measureTextWidth(this.fourthButton.getText().toString()) + ((int) (getResources().getDimension(R.dimen.small_margin) * 2.0f)) >= screenWidth) {
            this.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
            return;
        }
        this.buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    //Ограничение высоты текста сообщения
    private void limitMessageHeight() {
        // Caps the message at 65% of the screen height, about 1300 px on a 2000 px tall screen.
        int screenHeight = (int) (DisplayUtils.getScreenHeight() * 0.65f);
        this.messageView.setMaxHeight(screenHeight);
    }

    //Привязка view диалога и настройка кнопок
    protected void bindViews(View view) {
        this.titleView = view.findViewById(R.id.app_dialog_title);
        this.messageView = view.findViewById(R.id.app_dialog_msg);
        this.buttonsLayout = view.findViewById(R.id.app_btn_layout);
        this.firstButton = view.findViewById(R.id.app_dialog_0);
        this.secondButton = view.findViewById(R.id.app_dialog_1);
        this.thirdButton = view.findViewById(R.id.app_dialog_2);
        this.fourthButton = view.findViewById(R.id.app_dialog_3);
        this.titleView.setText(this.title);
        this.messageView.setText(this.message);
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // A button is shown only when its text is non-empty; null and "" both hide it, and Builder
        // texts are already trimmed.
        boolean hasFirstButton = !TextUtils.isEmpty(this.firstButtonText);
        boolean hasSecondButton = !TextUtils.isEmpty(this.secondButtonText);
        boolean hasThirdButton = !TextUtils.isEmpty(this.thirdButtonText);
        boolean hasFourthButton = !TextUtils.isEmpty(this.fourthButtonText);
        Dialog dialog = getDialog();
        // When getDialog() is null, cancelable is not applied and button clicks dismiss nothing.
        if (dialog != null) {
            dialog.setCancelable(this.cancelable);
        }
        bindFirstButton(hasFirstButton, dialog);
        bindSecondButton(hasSecondButton, dialog);
        bindThirdButton(hasThirdButton, dialog);
        bindFourthButton(hasFourthButton, dialog);
        // Orientation is computed last because it measures the text the bind calls have just put
        // on the buttons.
        applyButtonColors();
        limitMessageHeight();
        updateButtonsOrientation(hasFirstButton, hasSecondButton, hasThirdButton, hasFourthButton);
    }

    // Создание view диалога
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The parameterized constructor stores everything in the arguments, and reading them here
        // gives a re-created instance, whose fields start empty, the same content; without
        // arguments the current field values are used.
        Bundle args = getArguments();
        if (args != null) {
            String[] texts = args.getStringArray(ARG_TEXTS);
            int[] colors = args.getIntArray(ARG_COLORS);
            this.title = texts[0];
            this.message = texts[1];
            this.firstButtonText = texts[2];
            this.secondButtonText = texts[3];
            this.thirdButtonText = texts[4];
            this.fourthButtonText = texts[5];
            this.tag = texts[6];
            this.cancelable = args.getBoolean(ARG_CANCELABLE, true);
            // Color order is first, fourth, second, third, matching the constructor; reading them
            // in another order would paint the wrong buttons.
            this.firstButtonColor = colors[0];
            this.fourthButtonColor = colors[1];
            this.secondButtonColor = colors[2];
            this.thirdButtonColor = colors[3];
        }
        // bindViews calls methods on every view it looks up, so this layout must contain all seven
        // ids.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_taxophone_base, viewGroup, true);
        if (getDialog() != null) {
            // Feature 1 is Window.FEATURE_NO_TITLE, so the window shows no system title above the
            // layout's own title view.
            getDialog().requestWindowFeature(1);
        }
        bindViews(view);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Also runs when a button press dismisses the dialog, so a Builder's dismiss callback
        // follows any button callback; the listener is called before the base class handles the
        // dismissal.
        if (this.listener != null) {
            this.listener.onDialogDismiss();
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing when there is no dialog or window.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Width is 90% of the screen, height -2 (WRAP_CONTENT) fits the content, and a transparent
        // ColorDrawable(0) lets the layout's own background show.
        attributes.width = (int) (DisplayUtils.getScreenWidth() * this.widthFactor);
        attributes.height = -2;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Stores each value in its field and also in the arguments Bundle, so onCreateView can rebuild
     * the same dialog after re-creation; color parameters come in the order first, fourth, second,
     * third.
     */
    public AppDialogFragment(String title, String message, String firstButtonText, String secondButtonText, String thirdButtonText, String fourthButtonText, String tag, boolean cancelable, int firstButtonColor, int fourthButtonColor, int secondButtonColor, int thirdButtonColor, ButtonsListener buttonsListener) {
        this.title = title;
        this.message = message;
        this.firstButtonText = firstButtonText;
        this.secondButtonText = secondButtonText;
        this.thirdButtonText = thirdButtonText;
        this.fourthButtonText = fourthButtonText;
        this.tag = tag;
        this.listener = buttonsListener;
        this.cancelable = cancelable;
        this.firstButtonColor = firstButtonColor;
        this.fourthButtonColor = fourthButtonColor;
        this.secondButtonColor = secondButtonColor;
        this.thirdButtonColor = thirdButtonColor;
        Bundle args = new Bundle();
        args.putStringArray(ARG_TEXTS, new String[] {title, message, firstButtonText, secondButtonText, thirdButtonText, fourthButtonText, tag});
        args.putIntArray(ARG_COLORS, new int[] {firstButtonColor, fourthButtonColor, secondButtonColor, thirdButtonColor});
        args.putBoolean(ARG_CANCELABLE, cancelable);
        setArguments(args);
    }
}
