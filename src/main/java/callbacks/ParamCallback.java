package callbacks;

import kotlin.jvm.functions.Function1;

/**
 * An action with one argument passed to a view, e.g. an item click handler given the position.
 */
public interface ParamCallback<P, R> extends Function1<P, R> {
}
