/*
 * Adapts a two-argument function to OnApplyWindowInsetsListener: each insets callback passes the
 * view and the insets to the function and returns its result cast to WindowInsetsCompat.
 */
package ru.alneria.sdk.map;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

final class WindowInsetsListenerAdapter implements OnApplyWindowInsetsListener {

    private final Function2 function;

    WindowInsetsListenerAdapter(Function2 function) {
        this.function = function;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return (WindowInsetsCompat)function.invoke(view, windowInsetsCompat);
    }
}
