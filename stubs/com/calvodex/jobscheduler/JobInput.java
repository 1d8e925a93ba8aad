// Stand-in for com.calvodex.jobscheduler.JobInput of the job framework (not served by any
// registry): the JSON input of a queued job.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {

    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input;
    }

    public JSONObject getInputJSON() {
        return input;
    }
}
