/*
 * Routes process lifecycle events to MyApplication: ON_START calls onEnteredForeground and ON_STOP
 * calls onEnteredBackground. Calls flagged onAny return at once, and other events are ignored.
 */
package com.welvezo.conjugatorportuguese;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MyApplication_LifecycleAdapter implements GeneratedAdapter {

    final MyApplication receiver;

    MyApplication_LifecycleAdapter(MyApplication receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, the method runs only if approveCall allows it; without one, it always
            // runs.
            if (!hasLogger || logger.approveCall("onEnteredForeground", 1)) {
                receiver.onEnteredForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onEnteredBackground", 1)) {
                receiver.onEnteredBackground();
            }
            return;
        }
    }
}
