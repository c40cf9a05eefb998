package utilities;

import java.io.File;

public class Path {

    public static String getAbsoluteFilename(String _directory, String _filename) {
        String separator = String.valueOf(File.separatorChar);
        // the full name is built without checking that the file exists
        String _absolutename = _directory;
        _absolutename = _absolutename.concat(separator);
        _absolutename = _absolutename.concat(_filename);

        return _absolutename;
    }

    private String PathString;

    public Path(String _str) {
        PathString = _str;
    }

    public String getAbsolutePath() {

        String separator = String.valueOf(File.separatorChar);
        String point = new String(".");
        String points = new String("..");
        String current = point.concat(separator);
        String father = points.concat(separator);
        String greatfather = father.concat(points).concat(separator);

        // Test the longest prefix first, because "../../x" also starts with "../" and "./" would
        // never match it. A path with no relative prefix is returned unchanged. Only the prefix is
        // replaced, and PathString is kept as given, so a second call gives the same result.
        if (PathString.startsWith(greatfather, 0)) {
            String _apath = System.getProperty("user.dir");
            File _cd = new File(_apath);
            _apath = _cd.getParentFile().getParentFile().getAbsolutePath();
            // Two levels above the working directory. getParentFile returns null when user.dir has
            // fewer than two parents, which throws here.
            _apath = _apath.concat(separator).concat(PathString.substring(greatfather.length()));
            return _apath;
        } else if (PathString.startsWith(father, 0)) {
            String _apath = System.getProperty("user.dir");
            File _adir = new File(_apath);
            _apath = _adir.getParentFile().getAbsolutePath();
            _apath = _apath.concat(separator).concat(PathString.substring(father.length()));

            return _apath;
        } else if (PathString.startsWith(current, 0)) {
            String _apath = System.getProperty("user.dir");
            _apath = _apath.concat(separator).concat(PathString.substring(current.length()));

            return _apath;
        } else {
            return PathString;
        }

    }

    public static String getShortName(String _filename) {

        String separator = String.valueOf(File.separatorChar);

// the last is not a blackslash
        int ll = _filename.length();
        int l2 = ll - 1;
        int l1;

        // Skip trailing separators so "a/b/" yields "b". On an empty name l2 starts at -1 and the
        // loops do nothing.
        while (l2 >= 0 && separator.equals(Character.toString(_filename.charAt(l2)))) {
            l2--;
        }

        l1 = l2;

        while (l1 >= 0
                && !separator.equals(Character.toString(_filename.charAt(l1)))) {
            l1--;
        }

        // For "/x/file.txt" this gives "file.txt". A name of only separators gives "".
        String _shortname = _filename.substring(l1 + 1, l2 + 1);

        return _shortname;
    }

    public static String getExtension(String _filename) {
// the last is not a blackslash

        String separator = String.valueOf(File.separatorChar);

        int ll = _filename.length();

        int l2 = ll - 1;
        int l1;

        while (l2 >= 0 && separator.equals(Character.toString(_filename.charAt(l2)))) {
            l2--;
        }

        String point = ".";

        l1 = l2;

        // Scan back to the last dot. Without a dot l1 reaches -1 and the whole name is returned,
        // so "/x/file" gives "/x/file" rather than "".
        while (l1 >= 0 && !point.equals(Character.toString(_filename.charAt(l1)))) {
            l1--;
        }

        String _extension = _filename.substring(l1 + 1, l2 + 1);

        return _extension;
    }

    public static String getParent(String _filename) {
// the last is not a blackslash

        String separator = String.valueOf(File.separatorChar);

        int ll = _filename.length();
        int l2 = ll - 1;

        while (l2 >= 0 && separator.equals(Character.toString(_filename.charAt(l2)))) {
            l2--;
        }

        int l1 = l2;

        while (l1 >= 0 && !separator.equals(Character.toString(_filename.charAt(l1)))) {
            l1--;
        }

        // No separator before the last component, so the parent is taken as the separator itself.
        // For "/a" l1 is 0 and the result is "".
        if (l1 < 0) {
            return separator;
        } else {
            return _filename.substring(0, l1);
        }

    }

    public static String getRootName(String _filename) {

        String point = ".";
        String separator = String.valueOf(File.separatorChar);

        int ll = _filename.length();

        int l2 = ll - 1;
        int l1;

        // The last dot is found first and the separator is searched only to its left.
        while (l2 >= 0 && !point.equals(Character.toString(_filename.charAt(l2)))) {
            l2--;
        }

        l1 = l2;

        while (l1 >= 0 && !separator.equals(Character.toString(_filename.charAt(l1)))) {
            l1--;
        }

        // A name with no dot after its last separator is kept whole: "/x.y/file" gives "file".
        int lastSeparator = _filename.lastIndexOf(separator);
        if (lastSeparator >= l2) {
            l1 = lastSeparator;
            l2 = ll;
        }

        // For "/x/file.tar.gz" this gives "file.tar", because only the last extension is dropped.
        String _root = _filename.substring(l1 + 1, l2);

        return _root;
    }

    /**
     * before and after are compared against single characters, so a longer string never matches.
     */
    public static String getSubtring(String str, String before, String after) {

        int length = str.length();

        int l1 = 0;
        int l2 = 0;
        int l = 0;
        // l1
        while (l < length
                && !before.equals(Character.toString(str.charAt(l)))) {
            l++;
        }

        if (l < length && before.equals(Character.toString(str.charAt(l)))) {
            l1 = l + 1;
        }

        // l2
        l++;
        while (l < length && !after.equals(Character.toString(str.charAt(l)))) {
            l++;
        }

        if (l < length && after.equals(Character.toString(str.charAt(l)))) {
            l2 = l;
        }

        // An index of 0 means a delimiter was not found. A `before` at position 0 still gives l1 =
        // 1, and `after` is searched only after `before`. When `after` follows `before` directly,
        // the substring is "".
        if (l1 == 0 || l2 == 0) {
            return "????";
        }
        return str.substring(l1, l2);
    }
}
