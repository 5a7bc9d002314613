package modules;

import app.time.TimeManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class TimeFactory implements Provider<TimeManager> {
    private final TimeModule module;

    private TimeFactory(TimeModule module) {
        this.module = module;
    }

    public static TimeFactory create(TimeModule module) {
        return new TimeFactory(module);
    }

    @Override
    public TimeManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideTimeManager());
    }
}
