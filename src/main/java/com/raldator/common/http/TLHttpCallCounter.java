package com.raldator.common.http;

import java.util.Arrays;

/**
 * Records hourly HTTP/REST call counts, exposing 4 tables: current hour running count,
 * last hour count, max hourly count, and total count.
 *
 * <p>This class is thread safe. Ordinal-based ids can be used.
 */
public class TLHttpCallCounter
{
     /** Call count tables provided. */
     public static enum Table { CURRENT, LAST, MAX, TOTAL };

     /** Zero-length integer array. */
     public static final int[] EMPTY = {};

     private final Object lock = new Object();
     private final int    capacity;
     private final CallCounts buckets[];

     private long windowStart, windowEnd;


     /** Constructs a counter with specified capacity. */
     public TLHttpCallCounter(int capacity)
     {
          // Capacity below 1 is raised to 1, leaving only category 0.
          this.capacity = Math.max(1, capacity);
          this.buckets = new CallCounts[Table.values().length];
          for (int i = 0; i < this.buckets.length; i++)
               this.buckets[i] = new CallCounts(this.capacity);
     }

     /**
      * Records a call.
      *
      * <p>Category 0 is always counted; specific categories are only counted if capacity is greater than 1.
      *
      * @param ids of specific categories to count.  Values outside range [1, capacity) are ignored.
      */
     public void record(int... ids)
     {
          synchronized (this.lock)
          {
               // Rotation must precede increment so a call after the hour boundary lands in the
               // new CURRENT bucket.
               rotateIfExpired();

               // Category 0 counts every call, so it equals the sum of no specific category when
               // ids repeat or overlap.
               increment(0);

               if (this.capacity > 1 && ids != null && ids.length > 0)
                    for (int id : ids)
                         if (id > 0 && id < this.capacity)
                              increment(id);
          }
     }

     /**
      * Fills the category 0 count of each table into the supplied output array.
      *
      * @param counts Output array.
      */
     public void copyCurrentCounts(long[] counts)
     {
          // A short or null array is silently ignored; it needs one slot per Table value, in
          // ordinal order.
          if (counts == null || counts.length < this.buckets.length)
               return;

          synchronized (this.lock)
          {
               rotateIfExpired();
               for (int i = 0; i < this.buckets.length; i++)
                    counts[i] = this.buckets[i].counts[0];
          }
     }

     /**
      * Atomically obtains a snapshot of call counters
      *
      * @return Array of {@link CallCounts} copies representing status of all categories.
      *         Each element refers to specific instance in {@link Table} for
      *         {@link Table#CURRENT}, {@link Table#LAST}, {@link Table#MAX}, and {@link Table#TOTAL}.
      */
     public CallCounts[] snapshot()
     {
          CallCounts[] copies = new CallCounts[this.buckets.length];

          synchronized (this.lock)
          {
               rotateIfExpired();
               // Copies are taken under the lock so all four tables reflect the same moment.
               for (int i = 0; i < this.buckets.length; i++)
                    copies[i] = new CallCounts(this.buckets[i]);
          }

          return copies;
     }

     /**
      * Increments hourly call counts for specified category.
      *
      * @param id Specific category of count to increment.
      */
     private void increment(int id)
     {
          long counts[] = this.buckets[Table.CURRENT.ordinal()].counts;
          long newcnt = counts[id] + 1;
          counts[id] = newcnt;

          this.buckets[Table.TOTAL.ordinal()].counts[id]++;

          CallCounts maxbucket = this.buckets[Table.MAX.ordinal()];
          // MAX tracks the highest CURRENT value ever reached; it is never reset, so it spans all
          // hours since construction.
          if (maxbucket.counts[id] < newcnt)
               maxbucket.counts[id] = newcnt;
     }

     /** Reinitializes counters for new hour. */
     private void rotateIfExpired()
     {
          long now = now();

          // An empty window (both zero at construction) skips rotation so the first call only sets
          // bounds; a clock jump backwards also rotates.
          if (this.windowStart < this.windowEnd)
          {
               if (this.windowStart <= now && now < this.windowEnd)
                    return;

               // Hours elapsed, rotate current to last, and reset new current bucket to zero
               CallCounts oldcur  = this.buckets[Table.CURRENT.ordinal()];
               CallCounts oldlast = this.buckets[Table.LAST.ordinal()];

               // Swapping CURRENT and LAST reuses the two arrays instead of allocating; LAST keeps
               // the finished hour's counts.
               this.buckets[Table.LAST.ordinal()] = oldcur;
               this.buckets[Table.CURRENT.ordinal()] = oldlast;

               // The old LAST array now serves as CURRENT, so it must be zeroed before any
               // increment in the new hour.
               oldlast.reset();

               // If a whole hour or more passed with no activity, the previous hour had no calls.
               if (now - this.windowEnd >= 3600000L)
                    oldcur.reset();
          }

          // Aligns the window to the start of the UTC hour containing now, e.g. now 7,250,000
          // gives start 7,200,000 and end 10,800,000.
          this.windowStart = (now / 3600000L) * 3600000L;
          this.windowEnd   =  this.windowStart + 3600000L;

          if (this.windowEnd < this.windowStart)  // Guard against overflow
               this.windowEnd = Long.MAX_VALUE;
     }

     private static long now()
     {
          return System.currentTimeMillis();
     }

     public static class CallCounts
     {
          public final long[] counts;

          public CallCounts(int capacity)
          {
               this.counts = new long[capacity];
          }
          public CallCounts(CallCounts other)
          {
               this.counts = Arrays.copyOf(other.counts, other.counts.length);
          }
          public void reset()
          {
               Arrays.fill(this.counts, 0);
          }
     }

     /**
      * Converts array of enum values of any type into array containing their ordinals.
      *
      * @param enums Array or elements of enum type as varargs.
      *
      * @return Returns integer array of ordinals for all specified array elements, or zero-length array if {@code enums} is null or has zero length.
      */
     @SafeVarargs
     public static int[] ordinalsOf(Enum ...enums)
     {
          // A null element in a non-null array throws NullPointerException.
          int len = (enums != null? enums.length : 0);
          int[] result = new int[len];

          for (int i = 0; i < len; i++)
               result[i] = enums[i].ordinal();

          return result;
     }
}
