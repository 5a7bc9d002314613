package modules;

import app.orders.OrderListManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class OrderListFactory implements Provider<OrderListManager> {
    private final OrderListModule module;

    private OrderListFactory(OrderListModule module) {
        this.module = module;
    }

    public static OrderListFactory create(OrderListModule module) {
        return new OrderListFactory(module);
    }

    @Override
    public OrderListManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideOrderListManager());
    }
}
