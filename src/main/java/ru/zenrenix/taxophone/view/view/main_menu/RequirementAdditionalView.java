/*
 * Hosts one extra panel, either a comment view or a phone-to-dial view, inside its own layout. A
 * back press is mapped to the listener callback that matches that panel's kind.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;

public class RequirementAdditionalView extends OverScrollView {
    public enum AdditionalType {
        COMMENT,
        PHONE
    }

    /**
     * Set only for MenuCommentView or PhoneToDialView; any other view keeps the previous type,
     * which starts as null.
     */
    private AdditionalType additionalType;

    private AdditionalViewListener listener;

    public RequirementAdditionalView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    protected void onReadyToShow() { }

    public void setAdditionalView(View view) {
        if (view != null) {
            if (view instanceof MenuCommentView) {
                additionalType = AdditionalType.COMMENT;
            }
            else if (view instanceof PhoneToDialView) {
                additionalType = AdditionalType.PHONE;
            }

            // Every non-null view is placed in the child with id root, whatever its type.
            showViewInGroup(R.id.root, view);
        }
    }

    /**
     * Back is consumed whenever the view is shown with a listener, even when the type is null and
     * no callback fires. A comment panel reopens comment input; a phone panel ends editing.
     */
    public boolean handleBack() {
        if (listener != null && isShown()) {
            if (additionalType == AdditionalType.COMMENT) {
                listener.openCommentInput();
            }
            else if (additionalType == AdditionalType.PHONE) {
                listener.onEditorDone();
            }

            return true;
        }

        return false;
    }

    public void setListener(AdditionalViewListener listener) {
        this.listener = listener;
    }

    public interface AdditionalViewListener {
        void openCommentInput();

        void onEditorDone();
    }
}
