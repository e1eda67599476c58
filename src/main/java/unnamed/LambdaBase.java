/*
 * Stores how many arguments a function object takes, fixed at construction.
 */
package unnamed;

/** The base of a function object that takes the given number of arguments. */
public abstract class LambdaBase {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }
}
