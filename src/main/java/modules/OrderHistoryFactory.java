package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import orderhistory.OrderHistoryManager;

public final class OrderHistoryFactory implements Provider<OrderHistoryManager> {
    private final OrderHistoryModule module;

    private OrderHistoryFactory(OrderHistoryModule module) {
        this.module = module;
    }

    public static OrderHistoryFactory create(OrderHistoryModule module) {
        return new OrderHistoryFactory(module);
    }

    @Override
    public OrderHistoryManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideOrderHistoryManager());
    }
}
