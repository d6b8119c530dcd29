/*
 * Holds one value bound to a parameter: either a URL (with an optional remote copy, a filetype and
 * companion "needs" files) or a plain string. It also carries where the value came from, the
 * filename transformations to apply later, an order index and a list-file flag. The constructor
 * that runs fixes the kind through isURL, and no setter changes it afterwards. The getters,
 * toString, toXML and clone all branch on that flag. equals and hashCode use the same eight
 * fields, so argument lists can be compared or used as map keys, and matchFiletype picks a
 * filetype for a URL argument by its filename suffix.
 */
package translation;

import data.Datastore;
import data.Filetype;
import data.ParameterTransformation;
import data.URL;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import util.xml.XOMUtils;

/**
 *
 * Represents a single argument to a parameter, this can be a string or a URL, as
 * well as input or output, and tracks where is lives as well as all of its transformations.
 *
 * This is used throughout the system to describe an individual data entity, and collections
 * of these a process collection values during translation.
 *
 *
 */
public class ParameterArgument {

    // if this is an input type parameter, it has a map of all possibilities
    private Map<String, List<ValueMetadata>> fileInputs;
    /**
     * Set only by the URL constructor (as a clone) or by setURL; it stays null for string
     * arguments, so URL-only methods such as getNeedsFiles need isURL to be true.
     */
    private URL urlArg;
    /**
     * Optional second location for the same value; it is copied by clone but is not part of
     * equals, hashCode or the XML form.
     */
    private URL remoteUrlArg;
    private String parameterId;
    private String parameterType;
    private String stringArg;
    private String predecessorNodeId; // DOUBLE STORES THIS?
    private String predecessorParameterId; // DOUBLE STORES THIS?
    private int predecessorInstance; // DOUBLE STORES THIS?
    /**
     * Fixed by which constructor ran; it decides whether urlArg or stringArg is the value in
     * getValueAsString, toString, toXML and clone.
     */
    private boolean isURL;
    /**
     * setFiletype requires this to be non-null for 'File' parameters; getNeedsFiles reads it to
     * find companion files, and toXML writes it as a child element.
     */
    private Filetype filetype;
    /**
     * Filename operations that Transformer applies later; null means none, and setTransformations
     * rejects null.
     */
    private List<ParameterTransformation> transformations;
    /**
     * Optional; it is copied by clone and by Transformer and written to XML, but equals ignores
     * it.
     */
    private URL metadataURL;
    private boolean isStringExtract;

    //used to keep the track of the source
    private boolean isListFile;

    // an order list that is used to preserve the order of the argumens of the parameter
    // some initalization places have -1 some have 0
    private int order;

    /**
     * Builds a URL argument; all three inputs must be non-null or IllegalArgumentException is
     * thrown. It stores a clone of the URL rather than the caller's object.
     */
    public ParameterArgument(URL arg, String paramId, String paramType) {

        if (arg == null) {
            throw new IllegalArgumentException("Can not have a null URL");
        } else if (paramId == null) {
            throw new IllegalArgumentException("Must have a parameter id");
        } else if (paramType == null) {
            throw new IllegalArgumentException("Must specify a parameter type");
        }

        this.urlArg = arg.clone();
        this.parameterId = paramId;
        this.parameterType = paramType;
        fileInputs = null;
        isURL = true;
        order = -1;

        isListFile = false;

    }

    /**
     * Builds a string argument with the same non-null checks; the filetype, URL fields and order
     * keep their field defaults, so order starts at 0 here instead of -1.
     */
    public ParameterArgument(String arg, String paramId, String paramType) {


        if (arg == null) {
            throw new IllegalArgumentException("Can not have a null argument");
        } else if (paramId == null) {
            throw new IllegalArgumentException("Must have a parameter id");
        } else if (paramType == null) {
            throw new IllegalArgumentException("Must specify a parameter type");
        }


        this.stringArg = arg;
        this.parameterId = paramId;
        this.parameterType = paramType;
        isURL = false;

        isListFile = false;
    }

    /**
     * Rebuilds the copy through the matching constructor, then copies the rest of the state. That
     * covers the filetype and remote URL (for URL arguments only), the file inputs, the
     * predecessor triple, the transformations, the metadata URL, the list-file flag and the order.
     */
    @Override
    public ParameterArgument clone() {

        ParameterArgument clone = null;
        if (isURL) {
            clone = new ParameterArgument(urlArg.clone(), parameterId, parameterType);
            if (filetype != null) {
                clone.filetype = filetype.clone();
            }
            if ( remoteUrlArg!=null ) {
                clone.setRemoteURL(remoteUrlArg.clone());
            }
        } else {
            clone = new ParameterArgument(stringArg, parameterId, parameterType);
        }

        // The map is rebuilt key by key, with each ValueMetadata cloned into a new list, so the
        // copy's lists can change without touching this argument's lists.
        if (fileInputs != null) {
            Map<String, List<ValueMetadata>> fi = new HashMap<String, List<ValueMetadata>>();
            for (String key : fileInputs.keySet()) {
                List<ValueMetadata> clonelist = new LinkedList<ValueMetadata>();
                for (ValueMetadata vm : fileInputs.get(key)) {
                    clonelist.add(vm.clone());
                }
                fi.put(key, clonelist);
            }
            clone.setFileInputs(fi);
        }

        clone.setPredecessor(this.predecessorNodeId, this.predecessorParameterId, this.predecessorInstance);

        if (transformations != null) {
            // The copy gets a new list, but the ParameterTransformation elements in it are the
            // same objects as in the original.
            clone.transformations = new LinkedList<ParameterTransformation>(transformations);
        }

        if (metadataURL != null) {
            clone.metadataURL = metadataURL.clone();
        }

        if (isListFile) {
            clone.setIsListFile(true);
        }
        
         // Copied explicitly because the constructors would otherwise leave it at -1 or 0.
         clone.order = order;


        return clone;
    }

    public Filetype getFiletype() {
        return filetype;
    }

    /**
     * Builds one URL per companion extension that the filetype lists, on the same protocol, host
     * and port. Each one swaps the trailing filetype extension for the needed extension. For
     * example, extension .bam with needs [.bai] and path /d/a.bam gives a single URL with path
     * /d/a.bai. Returns null, not an empty list, when there is no filetype or it needs nothing.
     */
    public List<URL> getNeedsFiles() {
        if (filetype == null) {
            return null;
        }
        
        if ( filetype.getNeeds().isEmpty() ) {
            return null;
        }

        List<URL> needsFiles = new LinkedList<URL>();

        List<String> needsExts = filetype.getNeeds();
        String path = urlArg.getPath();

        for (String needsExt : needsExts) {
            int index = 0;
            if (path.endsWith(filetype.getExtension())) {
                // lastIndexOf finds the final occurrence of the extension, so only the end of the
                // path is replaced even if the same text appears earlier in it.
                index = path.lastIndexOf(filetype.getExtension());
            }

            String newPath = path.substring(0, index) + needsExt;
            URL needsURL = new URL();
            needsURL.setProtocol(urlArg.getProtocol());
            needsURL.setHost(urlArg.getHost());
            needsURL.setPort(urlArg.getPort());
            needsURL.setPath(newPath);
            needsFiles.add(needsURL);
        }

        return needsFiles;
    }

    public void setPredecessorParameterId(String predecessorParameterId) {
        this.predecessorParameterId = predecessorParameterId;
    }

    public String getPredecessorParameterId() {
        return predecessorParameterId;
    }

    /**
     * Sets all three predecessor fields together; clone uses this to copy them in one call.
     */
    public void setPredecessor(String nodeId, String parameterId, int instance) {
        this.predecessorNodeId = nodeId;
        this.predecessorParameterId = parameterId;
        this.predecessorInstance = instance;
    }

    public String getPredecessorNodeId() {
        return predecessorNodeId;
    }

    public int getPredecessorInstance() {
        return predecessorInstance;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getParameterType() {
        return parameterType;
    }

    public String getString() {
        return stringArg;
    }

    public void setString(String stringArg) {
        this.stringArg = stringArg;
    }

    public List<ParameterTransformation> getTransformations() {
        return transformations;
    }

    public URL getURL() {
        return urlArg;
    }

    public void setURL(URL urlArg) {
        this.urlArg =  urlArg;
    }

    /**
     * Returns only the path for URL arguments, so protocol and host are dropped; for string
     * arguments it returns the raw string.
     */
    public String getValueAsString() {
        if (isURL) {
            return urlArg.getPath();
        } else {
            return stringArg;
        }
    }
    
    public URL getRemoteURL() {
        return remoteUrlArg;
    }
    
    public void setRemoteURL( URL url ) {
        this.remoteUrlArg = url;
    }

    public boolean isString() {
        return !isURL;
    }

    public boolean isURL() {
        return this.isURL;
    }

    /**
     * Requires a non-null URL argument whose parameter type is not 'Directory', plus a non-empty
     * filetype list; otherwise it throws IllegalArgumentException. Each listed filetype is tested
     * against the URL's file name by suffix. The generic Filetype.FILE entry expands to every
     * filetype in the Datastore except FILE itself.
     */
    public static Filetype matchFiletype(ParameterArgument pa, List<Filetype> filetypes) {
        if (pa == null) {
            throw new IllegalArgumentException("ParameterArgument can't be null");
        }

        if (pa.isString()) {
            throw new IllegalArgumentException("ParameterArgument must be a URL type");
        }

        if (pa.getParameterType().equals("Directory")) {
            throw new IllegalArgumentException("ParameterArgument must be of type Parameter.TYPE_FILE");
        }

        if (filetypes == null || filetypes.isEmpty()) {
            throw new IllegalArgumentException("Must provide a non-zero sized list");
        }

        List<Filetype> candidateTypes = new LinkedList<Filetype>();
        String filename = pa.getURL().getFile();

        for (Filetype ft : filetypes) {
            if (ft.equals(Filetype.FILE)) {
                // check to see if this file has an extension which matches
                // any filetype in our database.  if so add it to the list
                // of candidates.  then later in here we will return the one with
                // the longest extension
                for (Filetype ft2 : Datastore.getAllFiletypes()) {
                    if (ft2.equals(Filetype.FILE)) {
                        continue;
                    }
                    if (filename.endsWith(ft2.getExtension())) {
                        candidateTypes.add(ft2);
                    }
                }
            } else {
                String ext = ft.getExtension();
                if (filename.endsWith(ext)) {
                    candidateTypes.add(ft);
                }
            }
        }

        // No suffix matched, so the generic FILE type is returned.
        if (candidateTypes.isEmpty()) {
            // kludge
            return Filetype.FILE;
        } else if (candidateTypes.size() == 1) {
            return candidateTypes.get(0);
        } else {
            // pick the one with the longest extension...
            Filetype longest = candidateTypes.get(0);
            // With several matches the longest extension wins; for example, for data.fa.gz a
            // candidate .fa.gz beats .gz. On equal lengths the earliest candidate stays, because
            // only a strictly longer extension replaces it.
            for (Filetype candidate : candidateTypes) {
                if (candidate.getExtension().length() > longest.getExtension().length()) {
                    longest = candidate;
                }
            }

            return longest;
        }
    }

    public void setFiletype(Filetype filetype) {
        // Only parameters whose type is exactly 'File' must carry a filetype; null is accepted for
        // every other type.
        if (parameterType.equals("File") && filetype == null) {
            throw new IllegalArgumentException("Filetype can't be null for 'File' type parameters");
        }
        this.filetype = filetype;
    }

    public void setFileInputs(Map<String, List<ValueMetadata>> fi) {
        // A null map leaves the current inputs in place. Otherwise the entries go into a new
        // HashMap whose list values are the caller's own lists.
        if (fi != null) {
            this.fileInputs = new HashMap<String, List<ValueMetadata>>();
            this.fileInputs.putAll(fi);
        }
    }

    public Map<String, List<ValueMetadata>> getFileInputs() {
        return this.fileInputs;
    }

    public void setMetadataURL(URL metadataURL) {
        this.metadataURL = metadataURL;
    }

    public URL getMetadataURL() {
        return metadataURL;
    }

    public void setTransformations(List<ParameterTransformation> transformations) {
        // Null is rejected; an empty list is accepted, and toXML then writes an empty
        // transformations element.
        if (transformations == null) {
            throw new IllegalArgumentException("Transformations list can't be null");
        }
        this.transformations = transformations;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }



    public boolean isListFile() {
        return isListFile;
    }

    /**
     * set the list file status
     * @param b
     */
    public void setIsListFile(boolean b) {
        this.isListFile = b;
    }

    /**
     * Compares the URL, parameter id, parameter type, string value, isURL, list-file flag,
     * filetype and transformations. The remote URL, predecessor, order, metadata URL, file inputs
     * and isStringExtract do not affect equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ParameterArgument other = (ParameterArgument) obj;
        if (this.urlArg != other.urlArg && (this.urlArg == null || !this.urlArg.equals(other.urlArg))) {
            return false;
        }
        if (this.parameterId != other.parameterId && (this.parameterId == null || !this.parameterId.equals(other.parameterId))) {
            return false;
        }
        if (this.parameterType != other.parameterType && (this.parameterType == null || !this.parameterType.equals(other.parameterType))) {
            return false;
        }
        if (this.stringArg != other.stringArg && (this.stringArg == null || !this.stringArg.equals(other.stringArg))) {
            return false;
        }
        if (this.isURL != other.isURL) {
            return false;
        }
        if (this.isListFile != other.isListFile) {
            return false;
        }
        if (this.filetype != other.filetype && (this.filetype == null || !this.filetype.equals(other.filetype))) {
            return false;
        }
        if (this.transformations != other.transformations
                && (this.transformations == null
                || !this.transformations.equals(other.transformations))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal arguments produce the same hash.
        int hash = 7;
        hash = 41 * hash + (this.urlArg != null ? this.urlArg.hashCode() : 0);
        hash = 41 * hash + (this.parameterId != null ? this.parameterId.hashCode() : 0);
        hash = 41 * hash + (this.parameterType != null ? this.parameterType.hashCode() : 0);
        hash = 41 * hash + (this.stringArg != null ? this.stringArg.hashCode() : 0);
        hash = 41 * hash + (this.isURL ? 1 : 0);

        hash = 41 * hash + (this.isListFile ? 1 : 0);

        hash = 41 * hash + (this.filetype != null ? this.filetype.hashCode() : 0);
        hash = 41 * hash + (this.transformations != null ? this.transformations.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        if (isURL) {
            return "url: " + urlArg.getURL();
        } else {
            return "string: " + stringArg;
        }
    }

    /**
     * Writes the value and its kind as attributes, a filetype child for types starting with
     * 'File', the metadata URL when present, the transformations as child elements, and isListFile
     * only when it is true. The remote URL, predecessor, order, file inputs and isStringExtract
     * are not written, so fromXML cannot restore them.
     */
    public Element toXML() {
        Element paElement = new Element("parameterArgument");

        if (isURL) {
            paElement.addAttribute(new Attribute("isURL", "true"));
            paElement.addAttribute(new Attribute("value", urlArg.getURL()));
            if (parameterType.startsWith("File")) {
                paElement.appendChild(XOMUtils.toXML(filetype));
            }
        } else {
            paElement.addAttribute(new Attribute("isURL", "false"));
            paElement.addAttribute(new Attribute("value", stringArg));
        }

        if (metadataURL != null) {
            paElement.addAttribute(new Attribute("metadataURL", metadataURL.getURL()));
        }

        paElement.addAttribute(new Attribute("parameter", parameterId));
        paElement.addAttribute(new Attribute("parameterType", parameterType));

        if (transformations != null) {
            Element transElement = new Element("transformations");
            paElement.appendChild(transElement);
            for (ParameterTransformation tran : transformations) {
                transElement.appendChild(XOMUtils.toXML(tran));
            }
        }

        if (isListFile) {
            paElement.addAttribute(new Attribute("isListFile", "true"));
        }

        return paElement;
    }

    /**
     * Reverses toXML. A missing or non-true isURL attribute gives a string argument, and a missing
     * isListFile attribute leaves the flag false, because Boolean.parseBoolean returns false for
     * null.
     */
    public static ParameterArgument fromXML(Element paElement) {
        ParameterArgument pa = null;

        String value = paElement.getAttributeValue("value");
        String pId = paElement.getAttributeValue("parameter");
        String pType = paElement.getAttributeValue("parameterType");
        if (Boolean.parseBoolean(paElement.getAttributeValue("isURL"))) {
            // a plain path was written as it is, without protocol or host
            URL url = URL.makeURL(value);
            // Falls back to makeURLString when makeURL yields null for the stored value.
            pa = new ParameterArgument(url != null ? url : URL.makeURLString(value), pId, pType);
            if (pType.startsWith("File")) {
                // Goes through setFiletype, so if the parsed filetype is null for type 'File',
                // this call throws.
                pa.setFiletype(XOMUtils.xmlToFiletype(paElement.getFirstChildElement("filetype")));
            }
        } else {
            pa = new ParameterArgument(value, pId, pType);
        }
        Element transformationsElement = paElement.getFirstChildElement("transformations");

        if (transformationsElement != null) {
            Elements transformationElements = transformationsElement.getChildElements("transformation");
            int numTransforms = transformationElements.size();
            // Assigned directly, so a transformations element with no children gives an empty list
            // rather than null.
            pa.transformations = new LinkedList<ParameterTransformation>();
            for (int i = 0; i < numTransforms; i++) {
                pa.transformations.add(XOMUtils.xmlToTransformation(transformationElements.get(i)));
            }
        }

        if (paElement.getAttributeValue("metadataURL") != null) {
            String metadata = paElement.getAttributeValue("metadataURL");
            URL metadataURL = URL.makeURL(metadata);
            pa.setMetadataURL(metadataURL != null ? metadataURL : URL.makeURLString(metadata));
        }


        if ( Boolean.parseBoolean(paElement.getAttributeValue("isListFile")) ) {
            pa.isListFile = true;
        }


        return pa;
    }

    /**
     * @return the isStringExtract
     */
    public boolean isStringExtract() {
        return isStringExtract;
    }

    /**
     * @param isStringExtract the isStringExtract to set
     */
    public void setIsStringExtract(boolean isStringExtract) {
        this.isStringExtract = isStringExtract;
    }

    


}
