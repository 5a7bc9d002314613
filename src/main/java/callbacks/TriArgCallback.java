/*
 * Marks a callback with three argument types that returns R. It extends kotlin.Function and
 * declares no method of its own.
 */
package callbacks;

import kotlin.Function;

public interface TriArgCallback<P1, P2, P3, R> extends Function<R> {
}
