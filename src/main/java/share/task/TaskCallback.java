/*
 * Receives the task whose complete() ran, once per call.
 */
package share.task;

public interface TaskCallback {
    void onTaskFinished(ShareTask task);
}
