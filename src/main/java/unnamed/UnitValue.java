/*
 * A singleton, since the constructor is private, so instances can be compared by identity.
 */
package unnamed;

/** The one value that a function returns when it has nothing to return. */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
