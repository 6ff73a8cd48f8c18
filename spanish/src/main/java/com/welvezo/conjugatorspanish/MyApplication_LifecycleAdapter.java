/*
 * Routes process lifecycle events to MyApplication: ON_START calls onEnteredForeground, ON_STOP
 * calls onEnteredBackground, and other events are ignored. When a MethodCallsLogger is supplied,
 * each call runs only if the logger approves it by method name.
 */
package com.welvezo.conjugatorspanish;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MyApplication_LifecycleAdapter implements GeneratedAdapter {

  final MyApplication mReceiver;

  MyApplication_LifecycleAdapter(MyApplication  receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                          boolean onAny, MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // MyApplication has no ON_ANY handler, so any-event dispatches return at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onEnteredForeground", 1)) {
        mReceiver.onEnteredForeground();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onEnteredBackground", 1)) {
        mReceiver.onEnteredBackground();
      }
      return;
    }
  }
}
