/*
 * Smooths per-gesture speeds into one velocity using a ring buffer of the five latest samples,
 * where each new sample overwrites the oldest. One sample is used as is and two are averaged.
 * Three or more are averaged after dropping one smallest and one largest.
 */
package com.raldator.android.views;

public class MedianVelocityTracker {
  private static final int SAMPLES_COUNT = 5;
  private final float[] samples = new float[SAMPLES_COUNT];
  private int count;
  private int head;
  private float velocity;
  private float maxSpeed;

  public float getVelocity() {
    return velocity;
  }

  public void reset() {
    count = 0;
    head = 0;
    velocity = 0;
  }

  public void addSample(float distance, long timeDown, long timeUp) {
    // Samples with no distance, no down time or no positive duration are dropped. Speed is
    // distance per unit of the timestamps.
    if (distance <= 0 || timeDown <= 0 || timeUp <= timeDown) {
      return;
    }

    float speed = distance / (timeUp - timeDown);

    if (maxSpeed > 0 && speed > maxSpeed) {
      return;
    }

    samples[head] = speed;
    head = wrapIndex(head, 1);

    if (count < SAMPLES_COUNT) {
      count++;
    }

    float mostRecentSample = samples[wrapIndex(head, -1)];

    if (count <= 1) {
      velocity = mostRecentSample;
    } else if (count == 2) {
      velocity = (mostRecentSample + samples[wrapIndex(head, -2)]) / 2;
    } else {
      // Average of the samples without the smallest and the largest one.
      int minIndex = 1;
      // Indices count back from head, with 1 being the newest. For example, newest-first samples
      // 2, 6, 4, 1, 3 put the max at 2 and the min at 4, so the result is (2 + 4 + 3) / 3 = 3.
      int maxIndex = minIndex;
      float min = mostRecentSample;
      float max = min;

      for (int i = maxIndex + 1; i <= count; i++) {
        float sample = samples[wrapIndex(head, -i)];

        if (sample < min) {
          minIndex = i;
          min = sample;
        } else if (sample > max) {
          maxIndex = i;
          max = sample;
        }
      }

      // The indices stay equal only when no sample is strictly below or above the newest, meaning
      // all stored samples are equal.
      if (minIndex == maxIndex) {
        velocity = min;
      } else {
        float weightedAverage = 0;

        for (int i = 1; i <= count; i++) {
          if (i == minIndex || i == maxIndex) {
            continue;
          }

          weightedAverage += samples[wrapIndex(head, -i)];
        }

        velocity = weightedAverage / (count - 2);
      }
    }
  }

  /**
   * Steps around the five slots and holds for delta down to -5. For example, head 0 with delta -1
   * gives 4.
   */
  private static int wrapIndex(int index, int delta) {
    return (index + SAMPLES_COUNT + delta) % SAMPLES_COUNT;
  }
}
