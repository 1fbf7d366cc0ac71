package app.core;

/**
 * Stand-in for the analytics SDK's report task: a unit of reporting work run by TaskExecutor.
 */
public interface ReportTask extends Runnable {
}
