/*
 * Supplies the application dependency module; each createModule call builds a new
 * AppDependencyModule.
 */
package factory;

import appdependencies.AppDependencyModule;

import basefactory.BaseModuleFactory;

import dependencies.DependencyModule;

/**
 * Фабрика, создающая модуль зависимостей приложения.
 */
public class ModuleFactory extends BaseModuleFactory {

    @Override
    public DependencyModule createModule() {
        return new AppDependencyModule();
    }

}
