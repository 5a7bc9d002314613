/*
 * An order comment editor. In UNCREATED_ORDER mode it fills the input from OrderManager's current
 * comment; in CREATED_ORDER mode it fills it from the order passed to setUpdatedOrder.
 * onReadyToShow restores the text, sets the hosting MainActivity's soft input mode to
 * ADJUST_NOTHING and opens the keyboard if the view is on screen. Detaching sets the mode to
 * ADJUST_PAN. Both the keyboard's Done action and tryDismiss report to CommentListener, and
 * callers read the result with getOrderComment.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ui.widgets.OverScrollView;

import order.OrderManager;

import app.order3.Order2;

import settings.AppSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

public class MenuCommentView extends OverScrollView {

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    private EditText commentInput;
    private TextView titleView;

    private Order2 updatedOrder;
    private CommentListener listener;

    /**
     * Must be set before onReadyToShow, which decides where the text is restored from.
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    public interface CommentListener {
        void onCommentDone();
    }

    public MenuCommentView(Context context) {
        super(context);
        initView();
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);
        titleView = findViewById(R.id.view_title);
        commentInput = findViewById(R.id.menu_comment);
        // Gives the keyboard a Done action, which onEditorAction turns into onCommentDone.
        commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        updateVisibility();
        bindEditorAction();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for Done, so that action is consumed even with no listener; other
        // actions go to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onCommentDone();
            }
            return true;
        }
        return false;
    }

    private void restoreComment() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            commentInput.setText(OrderManager.getInstance().getComment());
            // Places the cursor at the end of the restored text.
            commentInput.setSelection(OrderManager.getInstance().getComment().length());
        } else if (workMode == WorkMode.CREATED_ORDER) {
            // If the order is missing or has no comment, the field is cleared instead of keeping
            // earlier text.
            if (updatedOrder != null) {
                String comment = updatedOrder.getComment();
                if (comment != null) {
                    commentInput.setText(comment);
                    commentInput.setSelection(comment.length());
                    return;
                }
            }
            commentInput.setText(null);
        }
    }

    private void updateVisibility() {
        // The input is shown when the order is private or comments are enabled in settings.
        // INVISIBLE keeps its space in the layout when it is hidden.
        boolean commentInputShown = OrderManager.getInstance().isOrderPrivate() || AppSettings.getInstance().isCommentEnabled();
        commentInput.setVisibility(commentInputShown ? VISIBLE : INVISIBLE);
        commentInput.setHint(R.string.finish_order_comment_hint);
    }

    private void showKeyboardAdjust() {
        Context context = getContext();
        // Only a MainActivity host has its window's soft input mode changed; any other context is
        // left alone.
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void restoreKeyboardMode() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void bindEditorAction() {
        commentInput.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void onReadyToShow() {
        restoreComment();
        showKeyboardAdjust();
        // isShown is true only when this view and all its ancestors are visible and attached, so
        // the keyboard is not opened for a hidden view.
        if (isShown()) {
            showKeyboard(commentInput);
            commentInput.requestFocus();
        }
        updateHint();
    }

    public void clearComment() {
        commentInput.setText(null);
    }

    /**
     * Returns false when there is no listener or the keyboard is closed, leaving the event to the
     * caller. Otherwise it reports completion and returns true.
     */
    public boolean tryDismiss() {
        if (listener == null || !isKeyboardShown()) {
            return false;
        }
        listener.onCommentDone();
        return true;
    }

    public void updateHint() {
        String rawText = getResources().getString(R.string.finish_order_comment_hint);
        // Every ellipsis is removed from the hint before it is used as the title; the input keeps
        // the full hint set in updateVisibility.
        String cleanText = rawText.contains("…") ? rawText.replaceAll("…", "") : rawText;
        titleView.setText(cleanText);
    }

    public String getOrderComment() {
        // The text is trimmed, so a comment of only spaces comes back as "".
        return commentInput.getText().toString().trim();
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pan mode is restored before the base class finishes detaching.
        restoreKeyboardMode();
        super.onDetachedFromWindow();
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(Order2 order) {
        this.updatedOrder = order;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

}
