package unnamed;

/** The order in which DirectoryWalk gives a folder and what it holds. */
public enum WalkDirection {
    /** Each file and folder before the folder that holds it. */
    BOTTOM_UP
}
