package com.raldator.android.views;

import android.graphics.RectF;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.math.RoundType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A helper class to compute auto-position for a window.
 * <p/>
 * Application code should fill in the bounds and the obstacles,
 * and following this should call the find() method to do the computation.
 * <p/>
 * General algorithm for finding a position of an object:<br/>
 * <ol>
 * <li>Snap the <b>origin</b> object's position to the bounds first (and return it if not overlapping with any obstructions)
 * <li>Try placing the object (<i>left</i>, <i>right</i>, <i>top</i>, <i>bottom</i>) of the <b>bounds</b>
 * <li>Try each of the above directions around each of the <b>obstacles</b>
 * <li>Pick the position closest to the origin
 * </ol>
 * The returned positions <b>always</b> fit the given display area.
 * <p/>
 * When none of the above works, a <code>null</code> is returned.
 */
public class PositionFinder
  {
  /**
   * The preferred origin for the fitting.
   */
  private RectF origin;

  /**
   * The precomputed width of the origin
   */
  private float originWidth;

  /**
   * The precomputed height of the origin
   */
  private float originHeight;

  /**
   * The limit on the number of available slots, for pre-allocation reasons
   */
  private int slotLimit;

  /**
   * The boundaries of the original content area.
   */
  public final RectF bounds = new RectF();

  /**
   * The obstructions should be treated as an opaque area.
   */
  public final ArrayList obstacles = new ArrayList();

  /**
   * Slots ranges for processing
   */
  private final ArrayList segments = new ArrayList();

  /**
   * Temporary to compute current rectangle
   */
  private final RectF candidate = new RectF();

  /**
   * Temporary to compute obstacle intersection
   */
  private final RectF overlap = new RectF();

  /**
   * Current distance^2 of the best found result rectangle
   */
  private float bestDistance;

  /**
   * The system found rectangle, or null if no such
   */
  private RectF bestRect;

  /**
   * The side of a reference dimension.
   */
  enum Side
    {
    /**
     * LEFT and RIGHT slide the window vertically inside a strip, TOP and BOTTOM slide it
     * horizontally; the name says which strip edge the window sits flush with.
     */
    LEFT, RIGHT,

    TOP, BOTTOM
    }

  /**
   * The helper representing a free range within the rectangle.
   */
  private static class Segment
    {
    /**
     * Coordinates along the sliding axis. Segments stay sorted by start and never overlap, and
     * each is at least one window long when created.
     */
    public float start;
    public float end;
    }

  /**
   * Performs find on the given bounds and parameters.
   * Results in a rectangle that will contain the original,
   * keeping its dimensions intact.
   *
   * @param origin the preferred location; its top-left corner is used as
   *               the pivot point for the alignment locations.
   * @return The rectangle, or <code>null</code> if no such place, or
   * invalid parameters.
   */
  public RectF find(RectF origin)
    {
    // Check parameters
    if (origin == null)
      {
      // A null or empty origin (zero or negative width or height) is rejected, which also keeps
      // the later divisions by originWidth and originHeight away from zero.
      TLALogger.debug("PositionFinder::find: no origin");
      return null;
      }
    if (origin.isEmpty())
      {
      TLALogger.debug("PositionFinder::find: empty origin");
      return null;
      }

    // Copy stuff
    this.origin = origin;
    // The origin is kept by reference, and its size is fixed here for every placement tried below.
    originWidth = this.origin.width();
    originHeight = this.origin.height();

    // Check bounds size
    float boundsWidth = bounds.width();
    // All-zero default bounds or inverted bounds also fail here, because the origin's width is
    // positive.
    if (boundsWidth < originWidth)
      {
      TLALogger.debug("PositionFinder::find: bounds too small");
      return null; // No way to fit
      }
    float boundsHeight = bounds.height();
    if (boundsHeight < originHeight)
      {
      TLALogger.debug("PositionFinder::find: bounds too small");
      return null; // No way to fit
      }

    // Pre-calculate maximum number of slots needed
    slotLimit = RoundType.CEIL.apply(Math.max(
      boundsWidth / originWidth,
      boundsHeight / originHeight));

    // Process
    if (obstacles.isEmpty())
      {
      // If easy, then place origin or expanded origin
      if (bounds.contains(this.origin))
        return this.origin;

      // Fit-in segment
      RectF canvas = new RectF(this.origin);

      // Snap to right side
      if (canvas.right > bounds.right)
        {
        // Once the size checks pass, at most one horizontal and one vertical snap can fire, and
        // the result keeps the origin's size inside bounds.
        canvas.right = bounds.right;
        canvas.left = canvas.right - originWidth;
        }

      // Snap to left side
      if (canvas.left < bounds.left)
        {
        canvas.left = bounds.left;
        canvas.right = canvas.left + originWidth;
        }

      // Snap to bottom
      if (canvas.bottom > bounds.bottom)
        {
        canvas.bottom = bounds.bottom;
        canvas.top = canvas.bottom - originHeight;
        }

      // Snap to top
      if (canvas.top < bounds.top)
        {
        canvas.top = bounds.top;
        canvas.bottom = canvas.top + originHeight;
        }

      // Done
      return canvas;
      }

    // Place origin or expanded origin
    RectF canvas;
    // When the origin already fits, the caller's own instance is returned, not a copy.
    if (bounds.contains(this.origin))
      canvas = this.origin;
    else
      {
      // Fit-in segment
      canvas = new RectF(this.origin);

      // Snap to right side
      if (canvas.right > bounds.right)
        {
        canvas.right = bounds.right;
        canvas.left = canvas.right - originWidth;
        }

      // Snap to left side
      if (canvas.left < bounds.left)
        {
        canvas.left = bounds.left;
        canvas.right = canvas.left + originWidth;
        }

      // Snap to bottom
      if (canvas.bottom > bounds.bottom)
        {
        canvas.bottom = bounds.bottom;
        canvas.top = canvas.bottom - originHeight;
        }

      // Snap to top
      if (canvas.top < bounds.top)
        {
        canvas.top = bounds.top;
        canvas.bottom = canvas.top + originHeight;
        }
      }

    // Did anything obstruct the snapped location?
    boolean needsFixing = false;
    // Obstacles must all be RectF; any other element fails the cast here and in tryPlace.
    for (Iterator i = obstacles.iterator(); i.hasNext(); )
      {
      // RectF.intersects needs a positive overlap, so an obstacle that only touches an edge does
      // not obstruct.
      if (RectF.intersects((RectF) i.next(), canvas))
        {
        needsFixing = true;
        break;
        }
      }

    // No need for fixing?
    if (!needsFixing)
      return canvas;

    // Set best distance just to something big enough
    bestRect = null;
    // A first candidate is taken whatever this value is, because bestRect is null. Bounds of
    // 1000x600 give 1,360,000. Resetting bestRect means each call returns a new RectF.
    bestDistance = distanceSquared(0, 0, boundsWidth, boundsHeight);

    // Check 4 base-bounds locations: left-, right-, top-, and bottom-most
    tryPlace(bounds.left, bounds.top, bounds.left + originWidth, bounds.bottom, Side.LEFT);
    // Each base strip runs the full length of one bounds edge and is exactly one window thick, so
    // the window can only slide along it.
    tryPlace(bounds.right - originWidth, bounds.top, bounds.right, bounds.bottom, Side.RIGHT);
    tryPlace(bounds.left, bounds.top, bounds.right, bounds.top + originHeight, Side.TOP);
    tryPlace(bounds.left, bounds.bottom - originHeight, bounds.right, bounds.bottom, Side.BOTTOM);

    // Check each of the obstacle locations
    for (Iterator i = obstacles.iterator(); i.hasNext(); )
      {
      // Each obstacle adds four strips, each one window thick: right of it, left of it, below it
      // (TOP, window right under it) and above it (BOTTOM). The strips reach one window past the
      // obstacle's corners so the window can sit diagonally beside it.
      RectF obst = (RectF) i.next();

      // Right side of each
      tryPlace(obst.right, obst.top - originHeight, obst.right + originWidth, obst.bottom + originHeight, Side.LEFT);

      // Left side of each
      tryPlace(obst.left - originWidth, obst.top - originHeight, obst.left, obst.bottom + originHeight, Side.RIGHT);

      // Top side of each
      tryPlace(obst.left - originWidth, obst.bottom, obst.right + originWidth, obst.bottom + originHeight, Side.TOP);

      // Bottom side of each
      tryPlace(obst.left - originWidth, obst.top - originHeight, obst.right + originWidth, obst.top, Side.BOTTOM);
      }

    // Did anything work?
    if (bestRect == null)
      return null;

    // Return what was found best
    return bestRect;
    }


  /**
   * Attempts to place the rectangle of size (originWidth, originHeight)
   * into the result in a way that corresponds to the footprint of the given
   * bounds, according to the Side-param. This way, positions are computed
   * across left, right, top and bottom locations.
   *
   * @param left   the left of bounds
   * @param top    the top of bounds
   * @param right  the right of bounds
   * @param bottom the bottom of bounds
   */
  private void tryPlace(float left, float top, float right, float bottom, Side side)
    {
    // Corners for fitted area
    candidate.set(left, top, right, bottom);

    // Intersect to bounds
    if (!candidate.intersect(bounds))
      return; // Nothing to put it into

    // Check for minimum area, straight in origin size
    if (candidate.width() < originWidth)
      return;

    // The strip, already clipped to bounds by intersect, must still hold the whole window. Its
    // thickness then equals the window's, so any obstacle inside the strip blocks the full span it
    // covers along the sliding axis.
    if (candidate.height() < originHeight)
      return;

    // Prepare segments
    segments.clear();
    // slotLimit is the ceiling of the larger bounds-to-origin ratio, e.g. bounds 1000x600 and
    // origin 300x200 give ceil(3.33) = 4.
    segments.ensureCapacity(slotLimit);

    // Place a single base-slot based on the side
    boolean leftRightSide = side == Side.LEFT || side == Side.RIGHT;
    // range is the window's length along the sliding axis; pivot is the origin's coordinate on it,
    // kept as-is if free.
    float range = leftRightSide ? originHeight : originWidth;
    float pivot = leftRightSide ? origin.top : origin.left;

    // Add the initial range
    Segment seg = new Segment();
    // The whole clipped strip starts as one free segment.
    if (leftRightSide)
      {
      seg.start = candidate.top;
      seg.end = candidate.bottom;
      }
    else
      {
      seg.start = candidate.left;
      seg.end = candidate.right;
      }
    segments.add(seg);

    // Iterate all obstructions to eat segments
    for (Iterator i = obstacles.iterator(); i.hasNext(); )
      {
      // Ignore non-intersecting
      RectF obst = (RectF) i.next();
      // overlap is reset from candidate for each obstacle because intersect overwrites it.
      overlap.set(candidate);
      if (!overlap.intersect(obst))
        continue;

      // Ignore if empty
      if (overlap.isEmpty())
        continue;

      // Pick correct params
      float start, end;
      // start and end are the obstacle's span along the sliding axis. Segments are walked from the
      // end so removing or inserting at idx never shifts one still to be visited.
      if (leftRightSide)
        {
        start = overlap.top;
        end = overlap.bottom;
        }
      else
        {
        start = overlap.left;
        end = overlap.right;
        }

      // Eat all segments from the end
      for (int idx = segments.size() - 1; idx >= 0; idx--)
        {
        // Get the current segment
        Segment curSeg = (Segment) segments.get(idx);

        // No overlap
        if (start >= curSeg.end || end <= curSeg.start)
          continue;

        // Remove segment in question
        segments.remove(idx);

        // Size wipes out?
        if (start <= curSeg.start && end >= curSeg.end)
          continue;

        // Add a segment that is after the overlap?
        if (curSeg.end - end >= range)
          {
          // A leftover piece shorter than the window is dropped. Segment 0 to 600, window 200,
          // obstacle 150 to 250: 0 to 150 is dropped, 250 to 600 kept.
          Segment newSeg = new Segment();
          newSeg.start = end;
          newSeg.end = curSeg.end;
          segments.add(idx, newSeg);
          }

        // Add a segment that is before the overlap?
        if (start - curSeg.start >= range)
          {
          // Inserted at the same idx, it lands ahead of the after-piece, so segments stay sorted.
          Segment newSeg = new Segment();
          newSeg.start = curSeg.start;
          newSeg.end = start;
          segments.add(idx, newSeg);
          }
        }

      // Nothing to place in?
      if (segments.isEmpty())
        break;
      }

    // Anything left?
    if (segments.isEmpty())
      return;

    // Find the closest segment starting at or before the pivot point
    int idx;
    // Segments are sorted, so the last one starting at or before the pivot is the nearest on the
    // lower side.
    for (idx = segments.size() - 1; idx >= 0; idx--)
      {
      Segment checkSeg = (Segment) segments.get(idx);
      if (checkSeg.start <= pivot)
        break;
      }

    // If none found, pick the start of the first one
    if (idx < 0)
      {
      // Every segment starts past the pivot, so the first start is the smallest move.
      seg = (Segment) segments.get(0);
      pivot = seg.start;
      }
    else
      {
      // Just try two slots: lower or upper
      seg = (Segment) segments.get(idx);
      // From here seg.end is the last valid window start: 0 to 600 with window 200 allows starts 0
      // to 400. A pivot inside that range is used unchanged.
      seg.end -= range; // Makes sure we don't carry over the rectangle

      // Pivot does not fit into this segment?
      if (seg.end < pivot)
        {
        // Nothing left?
        if (idx >= segments.size() - 1)
          {
          // No higher segment, so move back to the last valid start.
          pivot = seg.end;
          }
        else
          {
          // Get the next higher segment
          Segment nextSeg = (Segment) segments.get(idx + 1);

          // Use the one that results in least adjustment
          if (pivot - seg.end < nextSeg.start - pivot)
            {
            // The smaller move wins and a tie goes to the higher segment: end 400, pivot 450, next
            // start 520 give 50 against 70, so 400.
            pivot = seg.end;
            }
          else
            {
            pivot = nextSeg.start;
            }
          }
        }
      }

    // Compute the corners based on pivot and side
    float up;
    // The cross-axis coordinate comes from the strip edge named by side; the left parameter is
    // reused as the output x.
    switch (side)
      {
      case LEFT:
        up = pivot;
        left = candidate.left;
        break;
      case RIGHT:
        up = pivot;
        left = candidate.right - originWidth;
        break;
      case TOP:
        up = candidate.top;
        left = pivot;
        break;
      case BOTTOM:
        up = candidate.bottom - originHeight;
        left = pivot;
        break;
      default:
        // Dummy to please compiler
        up = left = 0;
        break;
      }

    // Compute distsance from origin to this point
    float dist = distanceSquared(left, up, origin.left, origin.top);

    // Check if better
    if (bestRect == null || bestDistance > dist)
      {
      // Squared distances between top-left corners order the same as real ones. Only a strictly
      // smaller distance wins, so on ties the earlier try stays: bounds LEFT, RIGHT, TOP, BOTTOM,
      // then obstacles in list order.
      bestDistance = dist;
      // Created once per find and then overwritten in place.
      if (bestRect == null)
        bestRect = new RectF();
      bestRect.set(left, up, left + originWidth, up + originHeight);
      }
    }


  /**
   * Helper function, for clarity
   */
  private static float distanceSquared(float fromX, float fromY, float toX, float toY)
    {
    float dx = toX - fromX;
    float dy = toY - fromY;
    return dx * dx + dy * dy;
    }
  }
