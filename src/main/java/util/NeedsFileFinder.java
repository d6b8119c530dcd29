/*
 * Resolves the companion files a path needs. It picks the best-matching file type among the
 * parameter's types, expanding the wildcard type into every type the Datastore knows, and then
 * swaps the matched extension for each of that type's needs. The longest matching extension wins,
 * so a compound extension beats a shorter one that it ends with.
 */
package util;

import java.util.ArrayList;
import java.util.List;

import data.Datastore;
import data.Filetype;
import data.parameter.Parameter;

/**
 * Finds the companion files that a file needs by its file type, for example a.img needs a.hdr.
 */
public class NeedsFileFinder {

    /**
     * The file type is the one of the parameter's file types with the longest extension that ends
     * the path (the wildcard type stands for every known type).
     *
     * @return the paths of the companion files; empty when there are none
     */
    public static List<String> getNeeds(Parameter p, String path) {
        List<String> needs = new ArrayList<String>();
        Filetype match = null;
        for (Filetype ft : p.getFileTypes()) {
            List<Filetype> candidates = new ArrayList<Filetype>();
            if (ft.equals(Filetype.FILE)) {
                candidates.addAll(Datastore.getAllFiletypes());
            } else {
                candidates.add(ft);
            }
            for (Filetype c : candidates) {
                // Empty extensions are skipped because every path ends with one. Only a strictly
                // longer extension replaces the current match, so on a tie the first match found
                // is kept.
                if (c.getExtension().length() > 0 && path.endsWith(c.getExtension())
                        && (match == null || c.getExtension().length() > match.getExtension().length())) {
                    match = c;
                }
            }
        }
        if (match == null) {
            return needs;
        }
        String stem = path.substring(0, path.length() - match.getExtension().length());
        for (String need : match.getNeeds()) {
            needs.add(stem + need);
        }
        return needs;
    }
}
