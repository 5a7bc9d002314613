/*
 * Contract the sharing screen exposes to its presenter: four text lines, a close button, share
 * click handlers, a toggle for the extra share control, and showing a code with a callback.
 */
package app.sharing;

import android.widget.ImageView;

import app.ui.base.Callback;

import callbacks.UnitCallback;

import kotlin.Unit;

public interface SharingScreenView {
    void setFirstLineValue(String value);

    void setSecondLineValue(String value);

    void setThirdLineValue(String value);

    void setFourLineValue(String value);

    void bindCloseButton(ImageView icon, Callback onClick);

    void setShareClickHandler(UnitCallback<Unit> onClick);

    void setSharingMoreVisible(boolean isClickable, UnitCallback<Unit> onShareClick);

    void showCode(String text, UnitCallback<Unit> callback);
}
