// Stand-in for the list-view host's view model: one view of the list-view table.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A view as the list-view table defines it (name, title, controller, query, columns), and the data
 * compiled for it while it runs.
 */
public class WebViewModel {

    private final JSONObject config;
    private final Map<String, Object> compiledData = new HashMap<>();

    public WebViewModel(JSONObject config) {
        this.config = config;
    }

    public String getViewName() {
        return config.getString("name"); //NO I18N
    }

    /** The view's entry of the list-view table. */
    public JSONObject getConfig() {
        return config;
    }

    /** Keeps (or, with null, drops) data compiled for the view. */
    public void addCompiledData(String key, Object value) {
        if (value == null) {
            compiledData.remove(key);
        } else {
            compiledData.put(key, value);
        }
    }
}
