// Stand-in for com.calvodex.jobscheduler.JobInputObjectStore of the job framework (not served by
// any registry): the objects handed to a queued job besides its JSON input.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    /** The object kept under the key, or null. */
    public Object getObject(String key) {
        return objects.get(key);
    }
}
