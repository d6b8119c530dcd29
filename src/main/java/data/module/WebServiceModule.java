/*
 * Stores an untyped web service description and an editable, ordered map of output preferences; it
 * keeps no other state.
 */
package data.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module that calls a web service. The web service description object belongs to the web
 * area; the output preferences map output names to chosen settings.
 */
public class WebServiceModule extends Module {

    private static final long serialVersionUID = 1L;

    private Object webService;
    /**
     * Insertion-ordered, one entry per output name; a later put replaces the earlier value.
     */
    private final Map<String, String> outputPreferencesMap = new LinkedHashMap<String, String>();

    @Override
    public byte getType() {
        return TYPE_WEBSERVICE;
    }

    public Object getWebService() {
        return webService;
    }

    public void setWebService(Object webService) {
        this.webService = webService;
    }

    /**
     * @return the live map; editors put and remove entries
     */
    public Map<String, String> getOutputPreferencesMap() {
        return outputPreferencesMap;
    }
}
