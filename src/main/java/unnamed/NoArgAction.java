/*
 * A generic callback that takes nothing and returns a value of type R.
 */
package unnamed;

/** A function of no arguments. */
public interface NoArgAction<R> {
    R invoke();
}
