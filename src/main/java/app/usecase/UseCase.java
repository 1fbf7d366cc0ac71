/*
 * Base class for a unit of work that a runner configures and then executes. UseCaseRunner sets the
 * request values and callback, and the background thread then calls run. Subclasses implement
 * executeUseCase and report results through getCallback().onSuccess.
 */
package app.usecase;

import android.os.Bundle;
import android.os.Parcelable;

public abstract class UseCase<Q extends UseCase.RequestValues> {

    private UseCaseCallback callback;

    private Q requestValues;

    public Q getRequestValues() {
        return requestValues;
    }

    public void setCallback(UseCaseCallback callback) {
        this.callback = callback;
    }

    public UseCaseCallback getCallback() {
        return callback;
    }

    public void setRequestValues(Q requestValues) {
        this.requestValues = requestValues;
    }

    /**
     * Package-private; UseCaseRunner's runnable calls it on a pool thread, using whatever request
     * values were set last.
     */
    void run() {
        executeUseCase(requestValues);
    }

    /**
     * Receives the stored request values, which are null if none were set.
     */
    protected abstract void executeUseCase(Q requestValues);

    public static abstract class RequestValues implements Parcelable {
    }

    public interface UseCaseCallback {
        void onSuccess(Bundle bundle);
    }
}
