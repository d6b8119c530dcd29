/*
 * Holds a module's name, version and release details for update checking, with ordering, equality
 * and an XML form. Equality and hashing use only name and version, and compareTo returns zero once
 * equals holds. The XML form carries only name and version, so fromXML rebuilds an item whose
 * other fields are null.
 */
package server.util;

import java.io.Serializable;
import java.util.Objects;

import org.jdom.Element;

/**
 *
 *         for module update checking
 *         UpdateItem contains information about a module and its update
 */
public class UpdateItem implements  Serializable, Comparable<UpdateItem> {

    public String name;

    public String version;

    public String releaseDate;

    public String size;

    public String description;

    public String URL; //download URL

    //for display warning notice 
    public String serverWarningContent;
    
    public String serverWarningTitle;
    
    /**
     * The zero that compareTo returns, and checks against after each field comparison.
     */
    private static final int EQUAL = 0;

    public static final long serialVersionUID = 1;

    public UpdateItem(String name, String version, String size, String releaseDate,
            String description, String URL) {
        this.name = name;
        this.version = version;
        this.releaseDate = releaseDate;
        this.size = size;
        this.description = description;
        this.URL = URL;        
    }

    /**
     * Leaves release date, size, description and URL null; fromXML builds items this way.
     */
    public UpdateItem(String name, String version) {
        this.name = name;
        this.version = version;
        this.releaseDate = null;
        this.size = null;
        this.description = null;
        this.URL = null;
    }

    /**
     * Orders by name, then version, release date, size and description, stopping at the first
     * field that differs; two items with the same name and version give zero before the later
     * fields are read.
     */
    @Override
    public int compareTo(UpdateItem aThat) {
        if (this == aThat) return EQUAL;
        if (this.equals(aThat)) return EQUAL;

        int comparison;

        //start comparing fields
        comparison = name.compareTo(aThat.name);
        if (comparison != EQUAL) return comparison;

        comparison = version.compareTo(aThat.version);
        if (comparison != EQUAL) return comparison;

        comparison = releaseDate.compareTo(aThat.releaseDate);
        if (comparison != EQUAL) return comparison;
        comparison = size.compareTo(aThat.size);
        if (comparison != EQUAL) return comparison;
        comparison = description.compareTo(aThat.description);
        if (comparison != EQUAL) return comparison;
        return EQUAL;
    }

    /**
     * Writes only name and version as attributes, leaving out either one when null or empty.
     */
    public Element toXML() {
        Element itemElement = new Element("updateItem");
        if (name != null && name.length() > 0) {
            itemElement.setAttribute("name", name);
        }

        if (version != null && version.length() > 0) {
            itemElement.setAttribute("version", version);
        }
        return itemElement;
    }

    /**
     * JDOM returns null for an absent attribute, so a missing name or version stays null in the
     * new item.
     */
    public static UpdateItem fromXML(Element e) {
        String name = e.getAttributeValue("name");
        String version = e.getAttributeValue("version");
        return new UpdateItem(name, version);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UpdateItem){
            UpdateItem that = (UpdateItem)o;
            return Objects.equals(this.name, that.name) && Objects.equals(this.version, that.version);
        }else{
            return false;
        }
    }

    /**
     * Adds the string hashes of name and version, treating null as 0, so items equal under equals
     * hash alike; name "a" and version "1" give 97 + 49 = 146.
     */
    @Override
    public int hashCode() {
        int hash = 0;

        if (this.name != null) {
            hash += this.name.hashCode();
        }

        if (this.version != null) {
            hash += this.version.hashCode();
        }

        return hash;
    }

}
