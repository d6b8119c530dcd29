/*
 * Turns a text list file into its values, one trimmed non-blank line each, in file order. With
 * makeURLCompatible, every value that URL.isValidURL rejects is treated as a path: its backslashes
 * become slashes and, when relative, it is resolved against the list file's own directory.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import data.URL;

/**
 * Reads a .list file: one value per line; blank lines are skipped.
 */
public class ListReader {

    /**
     * @param makeURLCompatible for file and directory values: backslashes become slashes and a
     *        relative path is taken relative to the list file's directory (URLs stay as they are)
     */
    public static List<String> readList(String path, boolean makeURLCompatible) throws IOException {
        File listFile = new File(path);
        List<String> values = new ArrayList<String>();
        // The whole file is read at once as UTF-8; bytes that are not valid UTF-8 make the read
        // throw an IOException.
        for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
            String value = line.trim();
            if (value.length() == 0) {
                continue;
            }
            if (makeURLCompatible && !URL.isValidURL(value)) {
                value = value.replace('\\', '/');
                File f = new File(value);
                // For example, a list at /data/in.list holding the line sub\a.nii gives sub/a.nii,
                // which is relative and becomes /data/sub/a.nii.
                if (!f.isAbsolute() && listFile.getAbsoluteFile().getParentFile() != null) {
                    // Slashes are replaced again because File.getPath joins the parent and child
                    // with the platform separator, which is a backslash on Windows.
                    value = new File(listFile.getAbsoluteFile().getParentFile(), value).getPath().replace('\\', '/');
                }
            }
            values.add(value);
        }
        return values;
    }
}
