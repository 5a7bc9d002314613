package disposables;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * The instance itself is the atomic slot that DisposableHelper reads and writes.
 */
public final class DisposableReference extends AtomicReference<Disposable> implements Disposable {
    /**
     * Needed because AtomicReference is Serializable.
     */
    private static final long serialVersionUID = -754898800686245608L;

    public DisposableReference(Disposable disposable) {
        // lazySet gives no immediate visibility. Other threads see the value through however the
        // instance is later published.
        lazySet(disposable);
    }

    public DisposableReference() {
    }

    /**
     * Replaces the current resource with the given resource.
     *
     * @param other the other resource to set, nullable
     */
    public boolean replace(Disposable other) {
        return DisposableHelper.replace(this, other);
    }

    /**
     * Sets the given resource as the current one.
     *
     * @param other the other resource to set, nullable
     */
    public boolean setDisposable(Disposable other) {
        return DisposableHelper.set(this, other);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return DisposableHelper.isDisposed(get());
    }
}
