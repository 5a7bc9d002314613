/*
 * Adds each disposable it receives to the shared CompositeDisposable and returns the Boolean
 * result of that add call.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal class DisposableAdder(private val disposables: CompositeDisposable) : Function1<Disposable, Boolean> {
    override fun invoke(disposable: Disposable): Boolean {
        return disposables.add(disposable)
    }
}
