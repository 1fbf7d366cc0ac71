/*
 * Listener contract with one method for CallbackEvent objects and one for Bundle results.
 */
package app.callback2;

import android.os.Bundle;

import event.CallbackEvent;

public interface CallbackListener {
    void onEvent(CallbackEvent event);
    
    void onResult(Bundle result);
}
