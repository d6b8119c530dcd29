/*
 * Scene files are parsed to find the files they reference, then rewritten to point at local copies
 * of those files. getRefFromScene reads the scene file already copied to dst, pairs each
 * reference's location on the source host with a place beside the copy, and caches that map. The
 * caller copies those files, and replaceRemoteRef then rewrites each reference line in place. Both
 * methods read dst, so the scene file must be copied there before either is called.
 */
package data.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import data.URL;

/**
 * A viewer scene file copied from src to dst (dst is on this machine). A scene file lists the
 * files it shows, one path per line; blank lines and lines starting with # are not references,
 * and relative paths are relative to the scene file's directory. The referenced files are copied
 * next to the copied scene file, and replaceRemoteRef points the copy at them.
 */
public class SceneFile {

    private final URL src;
    private final URL dst;
    /**
     * Filled by the first getRefFromScene call and returned as is on later calls, so edits to the
     * scene file after that call are not seen.
     */
    private Map<URL, URL> refs;

    public SceneFile(URL src, URL dst) {
        this.src = src;
        this.dst = dst;
    }

    private static boolean isReference(String line) {
        String s = line.trim();
        return s.length() > 0 && !s.startsWith("#");
    }

    /**
     * Absolute references are kept as they are; any other reference is appended directly to the
     * source scene file's directory, as getPathWithoutFile returns it.
     */
    private String sourcePath(String reference) {
        String s = reference.trim();
        if (s.startsWith("/")) {
            return s;
        }
        return src.getPathWithoutFile() + s;
    }

    /**
     * Only the file name is kept. Backslashes become slashes first, so "maps\a.png" and
     * "maps/a.png" both give the dst directory plus "a.png". With no slash at all, lastIndexOf is
     * -1 and the whole trimmed text is kept.
     */
    private String destinationPath(String reference) {
        String s = reference.trim().replace('\\', '/');
        return dst.getPathWithoutFile() + s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * @return each referenced file on the source's host mapped to its place beside the copied
     *         scene file; null when the copied scene file cannot be read
     */
    public Map<URL, URL> getRefFromScene() {
        if (refs != null) {
            return refs;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(dst.getPath()).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.getLogger(SceneFile.class.getName()).log(Level.WARNING, "Unable to read scene file " + dst.getPath(), e);
            return null;
        }
        refs = new LinkedHashMap<URL, URL>();
        for (String line : lines) {
            if (!isReference(line)) {
                continue;
            }
            // Each entry starts from a clone of src or dst with only its path replaced; the
            // LinkedHashMap keeps the references in line order.
            URL s = src.clone();
            s.setPath(sourcePath(line));
            URL d = dst.clone();
            d.setPath(destinationPath(line));
            refs.put(s, d);
        }
        return refs;
    }

    /**
     * Rewrites the copied scene file so that each reference names the copied file.
     */
    public void replaceRemoteRef() {
        File f = new File(dst.getPath());
        try {
            List<String> out = new ArrayList<String>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // Non-reference lines pass through unchanged, and references become the same
                // destinationPath the map used, so the rewritten file names exactly the files that
                // were copied.
                out.add(isReference(line) ? destinationPath(line) : line);
            }
            Files.write(f.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.getLogger(SceneFile.class.getName()).log(Level.WARNING, "Unable to rewrite scene file " + f, e);
        }
    }
}
