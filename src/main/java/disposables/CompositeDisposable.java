package disposables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;

/**
 * A disposable container that can hold onto multiple other disposables.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {
    /**
     * Created on the first add and set back to null by dispose. Guarded by this.
     */
    List<Disposable> disposables;

    /**
     * Volatile so the unlocked fast-path checks see a dispose from another thread. Each check is
     * repeated under the lock.
     */
    volatile boolean disposed;

    /**
     * Removes the given disposable from this container and disposes it if it was contained.
     *
     * @param oldValue the disposable to remove
     * @return true if the disposable was removed and disposed
     */
    @Override
    public boolean delete(Disposable oldValue) {
        // remove alone never disposes. This disposes only an item that was actually held.
        if (remove(oldValue)) {
            oldValue.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(Disposable d) {
        ObjectHelper.requireNonNull(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> list = disposables;
                    if (list == null) {
                        list = new LinkedList<Disposable>();
                        disposables = list;
                    }
                    list.add(d);
                    return true;
                }
            }
        }
        // Once the container is disposed, additions are refused. d is disposed at once so it is
        // not left open, and false is returned.
        d.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        // A disposed container holds nothing, so removal reports false without locking.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> set = disposables;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disposes each {@link Disposable} in the provided list and rethrows
     * the collected errors afterwards.
     *
     * @param list the list of Disposables to dispose
     */
    void disposeAll(List<Disposable> list) {
        // Every item is disposed even when earlier ones throw, unless the error is fatal. The
        // errors are reported once, by the throw below.
        if (list == null) return;
        List<Throwable> errors = null;
        for (Disposable d : list) {
            try {
                d.dispose();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            // A single error is rethrown through wrapOrThrow; two or more are thrown together as a
            // CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> set;
        // The flag and the list swap happen under the lock, so only one caller gets the list. The
        // disposals then run outside the lock.
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
