/*
 * Contract for filling a SelectLangActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public interface SelectLangActivityInjector {
  void inject(SelectLangActivity instance);
}
