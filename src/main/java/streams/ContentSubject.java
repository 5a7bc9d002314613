/*
 * A hot stream that forwards every FlowableProcessor method to an inner PublishProcessor and so
 * behaves like one. Values are not replayed, so late subscribers miss earlier ones. After onError
 * or onComplete, new subscribers get only that terminal event. The private constructor means
 * instances come only from create().
 */
package streams;

import org.reactivestreams.Subscriber;

import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * A hot stream of values typed by the user (addresses, search text): what is pushed with onNext
 * goes to the current subscribers only.
 */
public final class ContentSubject<T> extends FlowableProcessor<T> {

    private final PublishProcessor<T> processor = PublishProcessor.create();

    private ContentSubject() {
    }

    public static <T> ContentSubject<T> create() {
        return new ContentSubject<>();
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        processor.subscribe(subscriber);
    }

    @Override
    public void onSubscribe(org.reactivestreams.Subscription subscription) {
        // Used when this subject subscribes to an upstream; the inner processor takes the
        // subscription.
        processor.onSubscribe(subscription);
    }

    @Override
    public void onNext(T value) {
        processor.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        processor.onError(error);
    }

    @Override
    public void onComplete() {
        processor.onComplete();
    }

    @Override
    public boolean hasSubscribers() {
        return processor.hasSubscribers();
    }

    @Override
    public boolean hasThrowable() {
        // True only after onError has been called; getThrowable then returns that error.
        return processor.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return processor.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return processor.getThrowable();
    }
}
