package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import io.reactivex.disposables.CompositeDisposable;

import ui.widgets.OverScrollView;

/**
 * Page of the main menu pager or of the requirements tabs. Only the page the user looks at is
 * active; the others are kept but inactive.
 */
public abstract class BaseMenuView extends OverScrollView {
    /**
     * Loads started by the page; cleared when the page is released.
     */
    protected final CompositeDisposable pageDisposables = new CompositeDisposable();

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setActive(boolean active);

    /**
     * Rebuilds the page content from the current order state.
     */
    public void refreshViews() {
        onReadyToShow();
    }

    /**
     * Called when the page goes out of sight; a hidden page is no longer active.
     */
    public void onHide() {
        setActive(false);
    }

    /**
     * Stops pending loads; the page can be shown again later and reloads then.
     */
    public void release() {
        pageDisposables.clear();
        onHide();
    }
}
