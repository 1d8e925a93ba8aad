// Stand-in for com.calvodex.jobscheduler.JobInputObjectStore of the job framework (not served by
// any registry): the objects handed to a queued job besides its JSON input.
package com.calvodex.jobscheduler;

public class JobInputObjectStore {
}
