package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import order.OrderManager;

public final class OrderManagerFactory implements Provider<OrderManager> {
    private final OrderManagerModule module;

    private OrderManagerFactory(OrderManagerModule module) {
        this.module = module;
    }

    public static OrderManagerFactory create(OrderManagerModule module) {
        return new OrderManagerFactory(module);
    }

    @Override
    public OrderManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideOrderManager());
    }
}
