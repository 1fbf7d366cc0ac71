/*
 * Connects a UseCase to a UseCaseScheduler. execute stores the request on the use case and swaps
 * in a wrapped callback, then queues the work on the background executor. When the use case calls
 * onSuccess, the wrapper sends the result back through the scheduler, so the caller's callback
 * runs wherever the scheduler delivers it, which for ThreadPoolScheduler is the main thread.
 */
package app.usecase;

import android.os.Bundle;

public final class UseCaseRunner {

    private final UseCaseScheduler scheduler;

    public UseCaseRunner(UseCaseScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void notifyResponse(Bundle bundle, UseCase.UseCaseCallback callback) {
        scheduler.notifyResponse(bundle, callback);
    }

    public <T extends UseCase.RequestValues>
    void execute(final UseCase<T> useCase, final T requestValues,final UseCase.UseCaseCallback callback) {

        useCase.setRequestValues(requestValues);
        // Both values are set on the use case instance, so a second execute on the same instance
        // before the first one runs replaces them.
        useCase.setCallback(new CallbackWrapper( callback, this));

        // Returns right away; executeUseCase runs later on a scheduler thread.
        scheduler.runOnBackground(new UseCaseRunnable(useCase));
    }

    private static final class CallbackWrapper implements UseCase.UseCaseCallback {
        private final UseCase.UseCaseCallback callback;
        private final UseCaseRunner runner;

        public CallbackWrapper(UseCase.UseCaseCallback callback, UseCaseRunner runner) {
            this.callback = callback;
            this.runner = runner;
        }

        @Override
        public void onSuccess(Bundle bundle) {
            // Routes the result through the scheduler instead of calling the original callback on
            // the worker thread.
            runner.notifyResponse(bundle, callback);
        }
    }

    static final class UseCaseRunnable implements Runnable {
         UseCase useCase;

        UseCaseRunnable( UseCase useCase) {
            this.useCase = useCase;
        }

        @Override
        public void run() {
            useCase.run();
        }
    }
}
