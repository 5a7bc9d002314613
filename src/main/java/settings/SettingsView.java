/*
 * Callbacks are Kotlin function types, so Java implementations return Unit.INSTANCE, and each
 * Function1 receives the switch's new Boolean state. The ItemState methods at the end change only
 * whether an item is enabled, leaving its listener and visibility as they were set.
 */
package settings;

import app.ui.base.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Settings screen view: each switch gets its change listener with its current state; items whose
 * visible flag is false are hidden.
 */
public interface SettingsView {
    void setTopBar(TopBarView topBarView, Callback onBackClick);

    void setChangeCity(Function0<Unit> onChangeCity, boolean shouldShow);

    void setChangeCityTitle(int city);

    void setChangeCitySubtitle(String subtitle);

    void setChangeLanguage(Function0<Unit> onChangeLanguage);

    void setChangeLanguageTitle(int title);

    void setChangeLanguageSubtitle(String subtitle);

    void setNavigation(Function1<? super Boolean, Unit> onChangeNav, boolean isOn);

    void setPushInfo(Function1<? super Boolean, Unit> onChangePush, boolean isOn);

    /**
     * isShow decides whether the mail item appears; enabled decides whether it can be switched,
     * and setMailInfoItemState can change that later.
     */
    void setMailInfo(Function1<? super Boolean, Unit> onChangeMailInfo, boolean isOn, boolean isShow, boolean enabled);

    /**
     * visible false hides the item; its listener is still passed in.
     */
    void setSmsNotify(Function1<? super Boolean, Unit> onChange, boolean isSms, boolean visible);

    void setCallsNotify(Function1<? super Boolean, Unit> onChange, boolean isCall, boolean visible);

    void setMailInfoItemState(boolean enabled);

    void setSMSNotifyItemState(boolean enabled);

    void setCallsNotifyItemState(boolean enabled);
}
