/*
 * Lists a folder tree children first. iterator() walks the whole tree into a list before it
 * returns, so changes made while iterating, such as deleting each file, don't disturb it.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A folder, its files and its subfolders, all levels down, each before the folder that holds it (the one
 * direction there is); the folder itself is last.
 */
public final class DirectoryWalk implements Iterable<File> {
    private final File start;

    public DirectoryWalk(File start, WalkDirection direction) {
        this.start = start;
    }

    @Override
    public Iterator<File> iterator() {
        List<File> files = new ArrayList<>();
        addBottomUp(start, files);
        return files.iterator();
    }

    private static void addBottomUp(File file, List<File> files) {
        // listFiles gives null for a plain file or an unreadable folder, so such a file is listed
        // alone; a folder a holding only x gives x, then a.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) addBottomUp(child, files);
        }
        files.add(file);
    }
}
