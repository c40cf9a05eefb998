package utilities;

import java.io.File;
import java.util.Arrays;

public class Folder {

    /**
     * Entries of the folder sorted by name, so that callers can index them by position. A folder
     * that cannot be listed gives an empty array.
     */
    public static File[] getFilesList(File _directory) {

        File[] _list = _directory.listFiles();
        // listFiles returns null for a non-directory or on an I/O error.
        if (_list == null) {
            return new File[0];
        }
        Arrays.sort(_list);

        return _list;
    }
}
