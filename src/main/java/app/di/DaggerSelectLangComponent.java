/*
 * Gives a SelectLangActivityInjector that holds one SelectLangModule. Each inject call sets the
 * module's presenter and then its view on the activity through SelectLangInjector. build fails
 * unless the module was supplied first.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.SelectLangModule;
import priravan.SelectLangInjector;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

/**
 * Builds the injector of the language selection screen around one SelectLangModule.
 */
public final class DaggerSelectLangComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SelectLangModule selectLangModule;

    private Builder() {
    }

    public Builder selectLangModule(SelectLangModule selectLangModule) {
      // Null is rejected here with NullPointerException.
      this.selectLangModule = Preconditions.checkNotNull(selectLangModule);
      return this;
    }

    public SelectLangActivityInjector build() {
      // Throws IllegalStateException if selectLangModule was never called.
      Preconditions.checkBuilderRequirement(selectLangModule, SelectLangModule.class);
      return new Injector(selectLangModule);
    }
  }

  private static final class Injector implements SelectLangActivityInjector {
    private final SelectLangModule module;

    private Injector(SelectLangModule module) {
      this.module = module;
    }

    @Override
    public void inject(SelectLangActivity instance) {
      // The created objects are passed on as returned, with no not-null check between the module
      // and the setters.
      SelectLangInjector.setPresenter(instance, module.createPresenter());
      SelectLangInjector.setView(instance, module.createView());
    }
  }
}
