package rxrepository;

import java.io.IOException;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;
import retrofit2.Response;

/**
 * Whether the server can be reached, as the last requests found it: a request that could not get
 * through marks it lost, any answer marks it back.
 */
public class RxRepository {
    private static RxRepository instance;

    private final BehaviorProcessor<Boolean> connectivity = BehaviorProcessor.createDefault(true);

    public static synchronized RxRepository getInstance() {
        if (instance == null) {
            instance = new RxRepository();
        }
        return instance;
    }

    public Flowable<Boolean> getConnectivityFlowable() {
        return connectivity.onBackpressureLatest();
    }

    public boolean isConnected() {
        return Boolean.TRUE.equals(connectivity.getValue());
    }

    public void notifySuccess() {
        if (!isConnected()) {
            connectivity.onNext(true);
        }
    }

    public void onSuccessfulResponse() {
        notifySuccess();
    }

    public void reportResponse(Response<?> response) {
        if (response != null) {
            notifySuccess();
        } else if (isConnected()) {
            connectivity.onNext(false);
        }
    }

    // Only a failed connection counts; other errors say nothing about it.
    public void reportError(Throwable error) {
        if (error instanceof IOException && isConnected()) {
            connectivity.onNext(false);
        }
    }
}
