/*
 * Immutable holder pairing a directory name with two string lists, source and sink, and a listing
 * size; the constructor stores the given list references as they are.
 */
package network.net;

import java.util.List;

public class DirListing {
    public final String dir;
    public final List<String> source;
    public final List<String> sink;
    public final long listingSize;
    public DirListing(String dir, List<String> source, List<String> sink, long listingSize) {
        this.source = source;
        this.sink = sink;
        this.dir = dir;
        this.listingSize = listingSize;        
    }
    
}
