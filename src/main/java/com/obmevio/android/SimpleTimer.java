/*
 * Counts whole seconds on a background java.util.Timer and hands each count, then an optional
 * finish, to listeners on the thread whose Looper the Handler took at construction. start resets
 * the count and replaces any running timer. The task posts TIMER_TICK messages carrying the count,
 * which InnerHandler unwraps and forwards through onTick. It posts TIMER_FINISH once the count
 * reaches finishSeconds.
 */
package com.obmevio.android;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleTimer {

  private static final int TIMER_TICK = 0;
  private static final int TIMER_FINISH = 1;
  /**
   * Value of finishSeconds that disables the finish check, so ticks continue until stop.
   */
  private static final int NEVER_STOP = -1;

  private OnTickListener onTickListener;
  private OnEndListener onEndListener;

  private long elapsedSeconds;
  private long finishSeconds;

  private Timer timer;
  private Handler handler;

  public interface OnTickListener {
    void onTick(long seconds);
  }

  public interface OnEndListener {
    void onEnd();
  }

  private static class InnerHandler extends Handler {
    private SimpleTimer callback;

    InnerHandler(SimpleTimer callback) {
      this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case TIMER_TICK:
          callback.onTick(((Long) msg.obj));
          break;

        case TIMER_FINISH:
          callback.onEnd();
          break;
      }
    }
  }

  public SimpleTimer() {
    this(NEVER_STOP);
  }

  public SimpleTimer(long finishSeconds) {
    this.finishSeconds = finishSeconds;
    this.handler = new InnerHandler(this);
  }

  private void onEnd() {
    if (onEndListener != null) {
      onEndListener.onEnd();
    }
  }

  private void onTick(long seconds) {
    if (onTickListener != null) {
      onTickListener.onTick(seconds);
    }
  }

  public void setFinishSeconds(long finishSeconds) {
    this.finishSeconds = finishSeconds;
  }

  public void setOnEndListener(OnEndListener listener) {
    this.onEndListener = listener;
  }

  public void setOnTickListener(OnTickListener listener) {
    this.onTickListener = listener;
  }

  public void start() {
    elapsedSeconds = 0;
    // Cancels any earlier timer first, so only the newly created task keeps ticking.
    stop();

    // The task ends only its own timer, so a finish that races a restart leaves the new one running
    final Timer current = new Timer();
    timer = current;
    timer.schedule(new TimerTask() {
      public void run() {
        // With finishSeconds 3, ticks carry 0, 1 and 2, and the fourth run sees 3 and sends the
        // finish about three seconds after start; with 0 the finish comes at once with no tick.
        if (finishSeconds != NEVER_STOP && elapsedSeconds >= finishSeconds) {
          current.cancel();
          handler.sendEmptyMessage(TIMER_FINISH);
          return;
        }

        Message message = handler.obtainMessage();
        message.what = TIMER_TICK;
        message.obj = elapsedSeconds;
        handler.sendMessage(message);

        elapsedSeconds++;
      }
    }, 0, 1000);
  }

  public void stop() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
