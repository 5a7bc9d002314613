package callbacks;

import kotlin.jvm.functions.Function0;

/**
 * An action without arguments passed to a view, e.g. a click handler.
 */
public interface UnitCallback<R> extends Function0<R> {
}
