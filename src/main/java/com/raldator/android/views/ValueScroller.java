/*
 * Animates one float from its current value to a target over a duration, optionally after a delay,
 * and advances on repeated update() calls against the elapsed-realtime clock. start() normalizes
 * the move to unit distance and unit time and lets the subclass fit a curve in checkTransition.
 * computeAt() then scales the curve's position, velocity and acceleration back into current.
 */
package com.raldator.android.views;

import android.os.SystemClock;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.LogFormat;

public class ValueScroller {
  private float startPosition;
  private float targetPosition;
  private long duration;
  private long startTime;
  private long stopTime;
  private boolean active;

  private final ScrollerState current = new ScrollerState();
  private final ScrollerState startState = new ScrollerState();
  private final ScrollerState endState = new ScrollerState();

  private boolean debug;

  protected static class ScrollerState {
    public float time;
    public float position;
    public float velocity;
    public float acceleration;

    @Override
    public String toString() {
      return "{t:" + LogFormat.formatFloat(time) +
        ", v:" + LogFormat.formatFloat(position) +
        ", vel:" + LogFormat.formatFloat(velocity) +
        ", acc:" + LogFormat.formatFloat(acceleration) + "}";
    }
  }

  public final boolean isActive() {
    return active;
  }

  public final float getCurrentPosition() {
    return current.position;
  }

  /**
   * Includes the start delay, because startTime lies in the future until the delay passes.
   */
  public final long getRemainingTime() {
    if (!active) {
      return 0;
    }

    return Math.max(0, startTime + duration - now());
  }

  /**
   * Stays 0 while running, and before any finish has recorded a stopTime.
   */
  public final long getElapsedSinceFinish() {
    if (active || stopTime <= 0) {
      return 0;
    }

    return now() - stopTime;
  }

  public final void finish(boolean setEndState) {
    active = false;
    stopTime = now();

    if (setEndState) {
      computeAt(1);
    }
  }

  public final void setCurrentPosition(float position) {
    finish(false);

    current.time = 1;
    current.position = position;
    current.velocity = 0;
    current.acceleration = 0;
  }

  public final boolean start(float position, float velocityRatio, float accelerationRatio, long v, long sd) {
    boolean success = false;

    if (debug) {
      TLALogger.debug("ScrollerLoading::start: v=" + LogFormat.formatFloat(position) +
        " vel=" + LogFormat.formatFloat(velocityRatio) +
        " acc=" + LogFormat.formatFloat(accelerationRatio) +
        " d=" + v +
        " sd=" + sd);
    }

    // Durations of zero or less, and moves of at most 0.001, skip the animation and jump straight
    // to the target below.
    if (v > 0 && !(Math.abs(position - current.position) <= 0.001f)) {
      float positionDif = position - current.position;
      float duration = v;

      // Start and end states are normalized to a unit distance over a unit time span.
      startState.time = 0;
      startState.position = 0;
      // Converts real velocity into curve units by multiplying by the duration and dividing by the
      // distance, using the duration squared for acceleration. For example, velocity 0.5 with
      // duration 200 over a distance of 100 gives 1.
      startState.velocity = current.velocity * duration / positionDif;
      startState.acceleration = duration * duration * current.acceleration / positionDif;

      endState.time = 1;
      endState.position = 1;
      endState.velocity = velocityRatio * duration / positionDif;
      endState.acceleration = duration * duration * accelerationRatio / positionDif;

      success = checkTransition(startState, endState);

      if (success) {
        this.duration = v;
        startPosition = current.position;
        this.targetPosition = position;

        // checkTransition must run before this call, because computeAt reuses startState as its
        // evaluation buffer.
        computeAt(0);

        startTime = now();
        // update() leaves current unchanged until this non-negative delay has passed.
        startTime += Math.max(0, sd);

        active = true;
      }
    }

    // On failure the target is set directly, and the end velocity and acceleration are stored
    // without scaling.
    if (!success) {
      finish(false);

      current.time = 1;
      current.position = position;
      current.velocity = velocityRatio;
      current.acceleration = accelerationRatio;
    }

    return success;
  }

  public final boolean update() {
    boolean success = false;

    if (active) {
      long time = now();

      if (time < startTime) {
        success = true;
      } else {
        long elapsed = time - startTime;

        float delta = (elapsed >= duration)
                        ? 1
                        : ((float) elapsed / (float) duration);

        // The final call evaluates t = 1 and still returns true; only later calls return false.
        // For example, with duration 300, an elapsed time of 150 gives t = 0.5.
        if (elapsed >= duration) {
          active = false;
          stopTime = time;
        }

        computeAt(delta);

        success = true;

        if (debug && !active) {
          TLALogger.debug("ScrollerLoading::calculate: st: " + current);
        }
      }
    }

    return success;
  }

  private void computeAt(float t) {
    startState.time = t;

    computeState(startState);

    current.time = startState.time;

    float distance = targetPosition - startPosition;
    // Falls back to 1 when no positive duration is set, such as finish(true) before any start, so
    // the divisions below stay defined.
    float duration = (this.duration > 0)
                       ? (float) this.duration
                       : 1;

    // The ends are pinned to the exact start and target values, so rounding in the curve cannot
    // leave the value slightly off.
    current.position = (t <= 0)
                         ? startPosition
                         : (t >= 1)
                             ? targetPosition
                             : startPosition + distance * startState.position;

    current.velocity = distance * startState.velocity / duration;
    current.acceleration = distance * startState.acceleration / (duration * duration);
  }

  private static long now() {
    return SystemClock.elapsedRealtime();
  }

  protected boolean checkTransition(ScrollerState s, ScrollerState e) {
    return true;
  }

  /**
   * The linear default sets position equal to time, with constant unit velocity.
   */
  protected void computeState(ScrollerState s) {
    s.position = s.time;
    s.velocity = 1;
    s.acceleration = 0;
  }

  public static ValueScroller create() {
    return new SplineScroller();
  }
}
