/*
 * Interpolates with a fifth-degree polynomial fitted to the normalized start and end position,
 * velocity and acceleration, so the motion meets both ends smoothly. checkTransition fits the
 * coefficients once per start, and computeState evaluates position and its first two derivatives
 * at any time in [0, 1].
 */
package com.raldator.android.views;

class SplineScroller extends ValueScroller {
  // Coefficients of the fifth-degree polynomial that joins the start and end states.
  private final float[] coefficients = new float[6];
  private final float[] p = new float[6];

  @Override
  protected boolean checkTransition(ScrollerState s, ScrollerState e) {
    coefficients[1] = s.velocity;
    coefficients[2] = s.acceleration * 0.5f;
    coefficients[3] = 10f - 6f * s.velocity - 1.5f * s.acceleration - 4f * e.velocity + 0.5f * e.acceleration;
    coefficients[4] = -15f + 8f * s.velocity + 1.5f * s.acceleration + 7f * e.velocity - 1f * e.acceleration;
    coefficients[5] = 6f - 3f * s.velocity - 0.5f * s.acceleration - 3f * e.velocity + 0.5f * e.acceleration;

    return true;
  }

  @Override
  protected void computeState(ScrollerState s) {
    float t = s.time;

    p[1] = t;

    for (int i = 2; i <= 5; i++) {
      t *= s.time;
      p[i] = t;
    }

    // coefficients[0] is never assigned and stays 0, which matches the start position 0. With all
    // velocities and accelerations at 0 the curve is 10t^3 - 15t^4 + 6t^5, giving 0.5 at t = 0.5.
    float position = coefficients[0];

    for (int i = 1; i <= 5; i++) {
      position += coefficients[i] * p[i];
    }

    s.position = position;

    float velocity = coefficients[1];

    for (int i = 2; i <= 5; i++) {
      // The velocity and acceleration loops are the first and second derivatives of the position
      // sum, reusing the powers in p.
      velocity += coefficients[i] * p[i - 1] * i;
    }

    s.velocity = velocity;

    float acceleration = 2f * coefficients[2];

    for (int i = 3; i <= 5; i++) {
      acceleration += coefficients[i] * p[i - 2] * i * (i - 1);
    }

    s.acceleration = acceleration;
  }
}
