/*
 * Contract for running work in the background and sending a result to a callback.
 */
package app.usecase;

import android.os.Bundle;

public interface UseCaseScheduler {
    /**
     * 在后台执行
     */
    void runOnBackground(Runnable runnable);

    /**
     * 发送结果给 callback
     */
    void notifyResponse(Bundle reponse, UseCase.UseCaseCallback callback);
}
