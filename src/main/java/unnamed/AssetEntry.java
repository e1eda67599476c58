/*
 * One entry of an asset listing, pairing a relative file path with its length in bytes, both fixed
 * at construction.
 */
package unnamed;

/** A file listed in an assets/json_info file: its path below the asset folder and its size in bytes. */
public final class AssetEntry {
    public final String name;
    public final long size;

    public AssetEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
