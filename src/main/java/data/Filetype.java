/*
 * A value type for a File parameter's type: its extension, a display description and the companion
 * extensions it needs. Equality and hashing use only the extension and the needs, so two types
 * that differ only in description are equal. A static helper tells, by the end of a path, whether
 * a file is an image or data file.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file type of a File parameter: the extension (without the dot; empty for any file) and the
 * extensions of the companion files it needs, for example img needs hdr.
 */
public class Filetype implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The wildcard type: any file. */
    public static final Filetype FILE = new Filetype("", "File");

    /** Extensions of image/data files that have thumbnails. */
    private static final String[] DATA_EXTENSIONS = {".img", ".hdr", ".nii", ".nii.gz", ".mnc", ".mgz", ".mgh", ".dcm", ".ima"};

    private String extension;
    private String description;
    private List<String> needs = new ArrayList<String>();

    public Filetype(String extension, String description) {
        // Null becomes "", so equals, hashCode and toString never meet a null field.
        this.extension = extension == null ? "" : extension;
        this.description = description == null ? "" : description;
    }

    public Filetype(String extension, String description, List<String> needs) {
        this(extension, description);
        // The entries are copied into this object's own list, so later changes to the caller's
        // list do not show here; getNeeds, however, returns this live list, and changing it
        // changes equals and hashCode.
        this.needs.addAll(needs);
    }

    public String getExtension() {
        return extension;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getNeeds() {
        return needs;
    }

    /**
     * @return true for the path of an image/data file that has thumbnails
     */
    public static boolean isDataFileType(String path) {
        // A case-insensitive suffix test that includes the dot: "Scan.NII.GZ" ends with ".nii.gz"
        // and gives true, while "a.gz" matches no entry and gives false.
        String p = path.toLowerCase();
        for (String ext : DATA_EXTENSIONS) {
            if (p.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Filetype clone() {
        // Builds a new object with a new needs list holding the same entries.
        return new Filetype(extension, description, needs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Filetype)) {
            return false;
        }
        Filetype f = (Filetype) o;
        // The description is left out, and needs are compared in order, so [hdr, mat] and [mat,
        // hdr] differ.
        return extension.equals(f.extension) && needs.equals(f.needs);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal types hash alike.
        return 31 * extension.hashCode() + needs.hashCode();
    }

    @Override
    public String toString() {
        // For extension img and description Image this gives "Image (*.img)"; FILE gives "File
        // (*)".
        return description + (extension.length() == 0 ? " (*)" : " (*." + extension + ")");
    }
}
