/*
 * Declares the display operations a screen offers for user feedback: a plain message, four panel
 * variants (error, warning, success, info) that share one parameter shape, a shared loading
 * indicator, photo and confirmation dialogs, overall panel visibility and top bar setup.
 */
package app.ui.main_menu;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import app.ui.base.Callback;

import callbacks.UnitCallback;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface InfoPanelView {

    void showMessage(@NonNull String message);

    /**
     * The four panel methods take the same arguments: a visibility flag, a non-null default
     * message, an optional icon and a message that carries no nullness annotation.
     */
    void showErrorPanel(boolean visible, @NonNull String defaultMessage,
                        @Nullable Drawable icon, String message);

    void showWarningPanel(boolean visible, @NonNull String defaultMessage,
                          @Nullable Drawable icon, String message);

    void showSuccessPanel(boolean visible, @NonNull String defaultMessage,
                          @Nullable Drawable icon, String message);

    void showInfoPanel(boolean visible, @NonNull String defaultMessage,
                       @Nullable Drawable icon, String message);

    void setCommonLoadProgress(boolean visible);

    void showPhotoDialog(@Nullable Bitmap photo, @NonNull String title,
                         @Nullable String photoDesc, @NonNull UnitCallback<Unit> confirm);

    void showConfirmDialog(boolean isCancelable, boolean isCancelDialogHandleNeed,
                           @NotNull UnitCallback<Unit> confirm,
                           @Nullable UnitCallback<Unit> cancel);

    void setPanelVisible(boolean visible);

    void showTopBar(TopBarView topBarView, Callback onTopBarStateChanged,
                    TopBarView.ActionClickListener action);
}
