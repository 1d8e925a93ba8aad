package com.adventnet.servicedesk.tasks;

public class TaskSummaryUtils {

    private static final TaskSummaryUtils INSTANCE = new TaskSummaryUtils();

    public static TaskSummaryUtils getInstance() {
        return INSTANCE;
    }
}
