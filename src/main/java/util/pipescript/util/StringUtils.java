package util.pipescript.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import nu.xom.Node;

public class StringUtils
{

    /**
     * optionSpacing and dependencySpacing begin with a backslash before the newline, so joined
     * items continue one logical shell line. remarkSpacing starts each new line with '#'.
     */
    public static final String newlineTab = "\n\t  ";
    public static final String optionSpacing = " \\\n\t  ";
    public static final String dependencySpacing = " \\\n\t    ";
    public static final String remarkSpacing = "\n#\t  ";

    //  This is insanely convoluted :(
    public static String urlFreePath( String text ) {
        //  Catch the special case of "//dir/name/"   (possible edge case due to their double slash disambiguation)
        if (text.matches("^\\w+://\\w+/(\\w+)?$")) {
            return text.substring(text.indexOf("//") + 1);
        }

        //  Catch the case of "..//dir/name"
        if (text.matches("^\\.\\.//\\w+/(\\w+)?$")) {
            return text.substring(text.indexOf("//") + 1);
        }

        if (!(text.contains("://") || text.contains("..//"))) {
            //  Return path intact if there isn't a file in the path
            return text;
        }
        //  Either we found "..//" or "\w://" so hopefully there are at least three
        //  slash, identifying a path in a file
        String[] parts = text.split("\\/");
        String path = "";

        if (parts.length >= 3) {
            //  If there are exactly three pieces, get the empty string
            //  that comes after the third slash
            path = joinList(Arrays.asList(parts).subList(3, parts.length), "/");
        }
        // Paths starting with "{" or "$" keep a variable reference in front and get no leading
        // slash. An empty path becomes "/".
        if (!path.startsWith("/") && !path.startsWith("{") && !path.startsWith("$")) {
            path = "/" + path;
        }
        return path;
    }

    /** A routine for generating reasonable shell identifiers for urls and other things with strange punctuation */
    public static String reasonableIdentifier (String text) {
        String newText = text.replace(":", "..").replace(" ", "\\ ");
        return urlFreePath(newText);
    }

    /** Routine to make it possible to check for nonconflicting names */
    public static String safeName(String moduleID, String name, boolean recursive) {
        String safe = name.replace('.', '_').replace('-', '_').replace('/', '_').replace(" ", "");

        // safe must not be empty here; a name of only spaces throws at charAt(0). A name not
        // starting with a letter or underscore gets a "v" prefix, so "2d" becomes "v2d".
        char first = safe.charAt(0);
        if (first == '_' || Character.isLetter(first)) {
        } else {
            safe = "v" + safe;
        }

        //  Delete this test if it fails, but I think this is the right behavior
        if (moduleID.equals("")) {
            // Use the actual name given by the user if its a library
            // ModuleID == "" <=> LibraryID != ""
            return safe;
        }

        // With recursive, module "m" and name "a.b" give "m_a_b".
        if (recursive) {
            return moduleID + "_" + safe;
        } else {
            return safe;
        }
    }

    /**
     * The delimiter goes only between elements. An empty collection gives an empty string.
     */
    public static String joinList(Collection<String> list, String delimiter) {
        StringBuilder buf = new StringBuilder();

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            buf.append(iter.next());
            if (iter.hasNext()) {
                buf.append(delimiter);
            }
        }

        return buf.toString();
    }

    public static String dependencyList( Collection<String> list) {
        // A null list is accepted and yields an empty string, the same as an empty list.
        if (list == null || list.isEmpty()) {
            list = new ArrayList();
            list.add("");
        }
        return joinList(list, dependencySpacing);
    }

    public static String remarkList( Collection<String> list) {
        return joinList(list, remarkSpacing);
    }

    public static ArrayList<String> quoteList(Collection<String> list) {
        ArrayList<String> result = new ArrayList(list.size());
        for (String elem : list) {
            result.add(elem);
        }
        return result;
    }

    /** Return a list containing the string of numValues integers. */
    public static ArrayList< String > rangeString( int numValues )
    {
        // For example, 3 gives ["0","1","2"] and 0 gives an empty list. A negative count throws
        // from the ArrayList constructor.
        ArrayList< String > result = new ArrayList( numValues );
        for (int i = 0; i < numValues; i++)
            result.add( Integer.toString( i ) );
        return result;
    }

    public static boolean isFilename( String x )
    {
        // Only text containing "://" or "..//" counts as a file reference; these are the same
        // markers that urlFreePath strips.
        if (x.indexOf( "://" ) == -1 && x.indexOf( "..//" ) == -1) {
            return false;
        }
        else {
            return true;
        }
    }

    public static String cleanedUpFilename( String x )
    {
        if (StringUtils.isFilename( x )) {
            return urlFreePath( x );
        }
        else {
            return x;
        }
    }

    /* print to a String a list of XML.Nodes*/
    public static String printNodeList(List<Node> list)
    {
        // Each node is followed by a newline, and one more newline ends the whole text.
        String output = new String();
        for (Node node : list) {
            output += node.toXML();
            output += "\n";
        }
        return output + "\n";
    }

    /* print to a String a set of Strings*/
    public static String print(Set< String > set)
    {
        String output = "";
        for (String element : set) {
            output += element;
            output += "\n";
        }
        return output + "\n";
    }

    /* print a TreeMap */
    public static String print(TreeMap<String, String> map) {
        // Keys come out in TreeMap order. For example, {a=1, b=2} prints as "{   u'a': u'1',\r\n
        // u'b': u'2'}" plus a newline, and an empty map prints "{   }".
        String returnString = "";

        String[] keyArray = map.keySet().toArray(new String[map.size()]);
        for (int i = 0; i < keyArray.length; i++) {
            String key = keyArray[i];
            if (i == 0 && keyArray.length != 1) {
                returnString += "{   u'" + key + "': u'" + map.get(key) + "',\r\n";
            } else if (i == 0 && keyArray.length == 1) {
                returnString += "{   u'" + key + "': u'" + map.get(key) + "'}";
            } else if (i != keyArray.length - 1) {
                returnString += "    u'" + key + "': u'" + map.get(key) + "',\r\n";
            } else {
                returnString += "    u'" + key + "': u'" + map.get(key) + "'}";
            }
        }

        if (keyArray.length == 0) {
            returnString = "{   }";
        }

        return returnString + '\n';
    }

    /**
     * Each value's text from print(List) already ends in a newline before the "," or "}". An empty
     * map yields only a newline.
     */
    public static String printListAsValue(TreeMap<String, List<String>> map) {
        String returnString = "";

        String[] keyArray = map.keySet().toArray(new String[map.size()]);
        for (int i = 0; i < keyArray.length; i++) {
            String key = keyArray[i];
            if (i == 0 && keyArray.length != 1) {
                returnString += "{   u'" + key + "': " + StringUtils.print(map.get(key)) + ",\r\n";
            } else if (i == 0 && keyArray.length == 1) {
                returnString += "{   u'" + key + "': " + StringUtils.print(map.get(key)) + "}";
            } else if (i != keyArray.length - 1) {
                returnString += "    u'" + key + "': " + StringUtils.print(map.get(key)) + ",\r\n";
            } else {
                returnString += "    u'" + key + "': " + StringUtils.print(map.get(key)) + "}";
            }
        }

        return returnString + '\n';
    }

    public static String print(List<String> list) {
        if (list.isEmpty()) {
            return "[]" + '\n';
        }

        String returnString = "";
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                if (list.size() == 1) {
                    returnString += "[" + list.get(i);
                } else {
                    returnString += "[" + list.get(i);
                }
            } else {
                returnString += list.get(i);
            }

            if (i == list.size() - 1) {
                returnString += "]";
            } else {
                returnString += ",";
            }
        }

        return returnString + '\n';
    }


    //  Currently returns the text unchanged, whether or not it contains a '$'
    public static String expansion(String text, Properties props) {
        if (!text.contains("$")) {
            return text;
        }



        return text;
    }

    public static String stripFileExtension(String path) {
        //  Check to make sure that we have an extension in this path
        int dot = path.lastIndexOf('.');
        if (dot == -1) {
            return path;
        }
        return path.substring(0, dot);
    }
}
