/*
 * View contract for the top bar: it shows a list of language options with a callback that takes an
 * Integer, and binds a TopBarView with a listener.
 */
package priravan;

import app.locale2.LanguageOption;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TopBarView2 {
    void showMenuItems(List<? extends LanguageOption> list, Function1<? super Integer, Unit> call);

    void bindTopBar(TopBarView topBarView, Callback listener);
}
