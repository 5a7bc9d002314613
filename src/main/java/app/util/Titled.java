/*
 * Marks objects that expose a single display title string.
 */
package app.util;

public interface Titled
{
    String getTitle();

}
