/*
 * Supplies a shared disposable with no resources, used to signal an immediate completion or error
 * to an observer, and doubles as an always-empty fusion queue. Each complete and error helper
 * calls onSubscribe before the terminal event, the order the reactive observer protocol requires.
 */
package disposables;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.internal.fuseable.QueueDisposable;

/**
 * Represents a combination of several stateless, empty dispose function holders with distinct
 * meaning.
 */
public enum EmptyDisposable implements QueueDisposable<Object> {
    INSTANCE,
    /**
     * NEVER differs from INSTANCE only in isDisposed, which reports false for it.
     */
    NEVER;

    public static void complete(CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void complete(MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void complete(Observer<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void error(Throwable e, CompletableObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void error(Throwable e, MaybeObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void error(Throwable e, SingleObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    public static void error(Throwable ex, Observer<?> downstream) {
        downstream.onSubscribe(INSTANCE);
        downstream.onError(ex);
    }

    /**
     * There is nothing to release, so the state never changes.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean isDisposed() {
        return this == INSTANCE;
    }

    /**
     * Offering to this queue is refused; it only ever reports empty and polls null.
     */
    @Override
    public boolean offer(Object value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() throws Exception {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void clear() {
        // nothing to do
    }

    @Override
    public int requestFusion(int mode) {
        // Grants only the asynchronous fusion bit, which is 2 in RxJava's QueueFuseable. A request
        // for ANY (3) returns 2 and a request for SYNC (1) returns 0, so synchronous fusion is
        // refused.
        return mode & 2;
    }
}
