/*
 * Turns XOM XPath queries into Java lists or single lookups. Child lookups use the relative path
 * "./tag", so only direct children match, while getNodesWithName searches every descendant of the
 * document. When nothing matches, the methods give an empty list, null or false depending on the
 * method. Attribute helpers cast the node to Element.
 */
package util.pipescript.util;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;

public class XOMUtils
{
    public static List< Node > getChildren( Node base )
    {
        Nodes res = base.query( "./*" );
        List< Node > children = new ArrayList< Node >();
        for (int i = 0; i < res.size(); i++) {
            children.add( res.get( i ) );
        }
        return children;
    }

    public static List< Node > getNodesWithName( Document doc, String tag )
    {
        // The tag is pasted into the XPath expression, so it must be a valid step; "//" matches at
        // any depth.
        Nodes res = doc.query( "//" + tag );
        List< Node > children = new ArrayList< Node >();
        for (int i = 0; i < res.size(); i++) {
            children.add( res.get( i ) );
        }
        return children;
    }

    public static Node getFirstChildWithName( Node base, String tag )
    {
        // Takes the first match in document order; callers must handle null when there is none.
        Nodes res = base.query( "./" + tag );
        if (res.size() > 0) {
            return res.get( 0 );
        }
        else {
            return null;
        }
    }

    public static List< Node > getChildrenWithName( Node base, String tag )
    {
        Nodes res = base.query( "./" + tag );
        List< Node > children = new ArrayList< Node >();
        for (int i = 0; i < res.size(); i++) {
            children.add( res.get( i ) );
        }
        return children;
    }

    public static List< Node > getChildrenOf( Node base, String nodeTag )
    {
        // Only the first matching child is expanded, and further matches with the same tag are
        // ignored.
        Nodes ress = base.query( "./" + nodeTag );
        if (ress.size() == 0) {
            // Null rather than an empty list, so an absent tag differs from a tag present with no
            // element children.
            return null;
        }
        Node res = ress.get( 0 );
        Nodes children = res.query( "./*" );
        List< Node > childrenNodes = new ArrayList< Node >();
        for (int i = 0; i < children.size(); i++) {
            childrenNodes.add( children.get( i ) );
        }
        return childrenNodes;
    }

    public static boolean hasChild( Node base, String nodeTag )
    {
        // A null base gives false instead of throwing.
        if (base == null) {
            return false;
        }
        Nodes res = base.query( "./" + nodeTag );
        if (res.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    // Get some stuff specific to element
    public static String getAttributeValue( Node node, String attr )
    {
        // With assertions disabled a non-Element fails later, with a ClassCastException from the
        // cast.
        assert node instanceof Element : "getAttributeValue: node is not an element";
        return ((Element) node).getAttributeValue( attr );
    }

    public static boolean hasAttribute( Node node, String attr )
    {
        // Ideally you use "elementName = node instanceof Element" below and this
        // is only called if "elementName"
        return ((Element) node).getAttribute( attr ) != null;
    }

    /**
     * Casts without checking, so a non-Element throws ClassCastException.
     */
    public static boolean hasAttributes( Node node )
    {
        return ((Element) node).getAttributeCount( ) > 0;
    }

    public static int getAttributeCount( Node node )
    {
        // Ideally you use "elementName = node instanceof Element" below and this
        // is only called if "elementName"
        if (!(node instanceof Element)) {
            // -1 marks a non-Element, which keeps it distinct from an element with zero
            // attributes.
            return -1;
        }
        return ((Element) node).getAttributeCount( );
    }

}
