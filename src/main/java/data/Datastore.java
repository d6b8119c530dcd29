package data;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Builder;
import nu.xom.Elements;
import util.xml.XOMUtils;

/**
 * The client's shared data, set up once at start (CommandManager.preRun) before any manager runs.
 */
public final class Datastore {

    private static boolean initialized = false;

    private Datastore() {
    }

    /** The file types known by name, read once from the data/filetypes.xml resource. */
    private static List<Filetype> filetypes;

    /**
     * @return the file types known by name; the first one is the wildcard Filetype.FILE
     */
    public static synchronized List<Filetype> getAllFiletypes() {
        if (filetypes == null) {
            List<Filetype> list = new ArrayList<Filetype>();
            try (InputStream in = Datastore.class.getResourceAsStream("/data/filetypes.xml")) {
                Elements elements = new Builder().build(in).getRootElement().getChildElements("filetype");
                for (int i = 0; i < elements.size(); i++) {
                    list.add(XOMUtils.xmlToFiletype(elements.get(i)));
                }
            } catch (Exception e) {
                Logger.getLogger(Datastore.class.getName()).log(Level.SEVERE, "Could not read the file types", e);
            }
            filetypes = Collections.unmodifiableList(list);
        }
        return filetypes;
    }

    /** Reads the shared data (the file types) once; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        getAllFiletypes();
        initialized = true;
    }
}
