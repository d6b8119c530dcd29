/*
 * Holds one citation text, fixed when it is built; clone returns a new Citation with the same
 * text.
 */
package data;

import java.io.Serializable;

/**
 * A free-text citation of a module.
 */
public class Citation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String citationText;

    public Citation(String text) {
        this.citationText = text;
    }

    public String getCitationText() {
        return citationText;
    }

    @Override
    public Citation clone() {
        return new Citation(citationText);
    }
}
