package com.calvodex.apminsight.agent.ondemand;

/**
 * A task the collector (or the agent's own schedule) asks for, queued with
 * OnDemandTasksHandler.addTask and run once on its threads.
 */
public abstract class OnDemandTask {

    /**
     * LITE tasks are short and run one after another on the handler thread; a HEAVY task runs for
     * minutes and gets a thread of its own.
     */
    public enum TaskWeightage {
        LITE, HEAVY
    }

    private final String taskName;
    private final TaskWeightage weightage;

    public OnDemandTask(String taskName, TaskWeightage weightage) {
        this.taskName = taskName;
        this.weightage = weightage;
    }

    public abstract void runTask();

    /**
     * Stops a running task; false when there is nothing to stop.
     */
    public abstract boolean abortTask();

    public String getTaskName() {
        return taskName;
    }

    public TaskWeightage getTaskWeightage() {
        return weightage;
    }

    @Override
    public String toString() {
        return taskName + '(' + weightage + ')';
    }
}
