/*
 * Callback contract for an RxJava-style subscription: subscribe, items, error, completion.
 */
package app.observer;

import io.reactivex.disposables.Disposable;

public interface ResultObserver<T>
{
    void onError(Throwable error);
    void onNext(T item);
    void onSubscribe(Disposable details);
    void onComplete();
}
