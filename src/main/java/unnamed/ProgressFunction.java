/*
 * A generic one-argument callback; InstallTask takes one that receives Integer percents.
 */
package unnamed;

/** A function of one argument, such as a progress report that takes a percentage. */
public interface ProgressFunction<P, R> {
    R invoke(P p);
}
