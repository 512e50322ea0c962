/*
 * Orders list items by the top edge of their bounds, smallest first, with null items placed before
 * all others.
 */
package com.raldator.android.views;

import java.util.Comparator;

final class ViewListObjectsTopComparator implements Comparator {
  @Override
  public int compare(Object lhs, Object rhs) {
    return compareTop((ViewListObjects.ListItem) lhs, (ViewListObjects.ListItem) rhs);
  }

  public int compareTop(ViewListObjects.ListItem lhs, ViewListObjects.ListItem rhs) {
    if (lhs == rhs) {
      return 0;
    } else if (lhs == null) {
      return -1;
    } else if (rhs == null) {
      return 1;
    } else {
      // For example, tops 40 and 10 give 30, which places lhs after rhs.
      return lhs.bounds.top - rhs.bounds.top;
    }
  }
}
