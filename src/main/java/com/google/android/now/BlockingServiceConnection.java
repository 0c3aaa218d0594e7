/*
 * Turns Android's asynchronous service binding into a blocking call. The system's connect callback
 * puts the binder into a queue, and takeBinder waits on that queue until a binder arrives. The
 * binder can be taken only once. Unbinding is posted to the main thread and skipped if the service
 * has already disconnected.
 */
package com.google.android.now;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class BlockingServiceConnection implements ServiceConnection {

  private boolean connected = false;
  // Can only retrieve binder once.
  private AtomicBoolean binderTaken = new AtomicBoolean(false);
  private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

  public IBinder takeBinder() throws InterruptedException {
    if (binderTaken.get()) {
      throw new IllegalStateException();
    }
    binderTaken.set(true);
    // This blocks the caller until onServiceConnected supplies a binder. Because that callback
    // normally runs on the main thread, calling this from the main thread would wait forever.
    return binderQueue.take();
  }

  public void unbindFromMainThread(final Context context) {
    Runnable unbindRunnable = new Runnable() {
      @Override
      public void run() {
        if (connected) {
          context.unbindService(BlockingServiceConnection.this);
        } else {
          // The service disconnected before we were able to unbind.
          Log.w("BlockingServiceConnection", "Service disconnected before unbinding");
        }
      }
    };
    new Handler(Looper.getMainLooper()).post(unbindRunnable);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    connected = true;
    // Clearing first keeps at most one binder queued, so a reconnect replaces a stale binder that
    // was never taken.
    binderQueue.clear();
    binderQueue.add(service);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    connected = false;
  }
}
