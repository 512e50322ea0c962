/*
 * Computes pixel bounds for a range of items, stacking rows or columns downward from a start y and
 * returning the bottom edge of what was placed. LayoutBase.layout checks and clamps the index
 * range and then hands off to one of four strategies: justified rows of equal height, a single
 * column whose heights follow each item's aspect ratio, a grid of square cells, or masonry columns
 * that fill the shortest column first. The justified and masonry layouts keep per-instance scratch
 * arrays that each call overwrites, so one instance should run one layout at a time.
 */
package com.raldator.android.views;

import com.raldator.common.root.CommonUtils;

import java.util.Arrays;
import java.util.List;

public class FlowLayouts {
  public interface LayoutItem {
    public void setBounds(int left, int top, int right, int bottom);
    public int getWidth();
    public int getHeight();
  }

  public static abstract class LayoutBase {
    public final int width;
    public final int horizontalSpacing;
    public final int verticalSpacing;
    public final int padding;
    public final int maxHeight;

    public LayoutBase(int width, int horizontalSpacing, int verticalSpacing, int padding, int maxHeight) {
      this.width = width;
      this.horizontalSpacing = horizontalSpacing;
      this.verticalSpacing = verticalSpacing;
      this.padding = padding;
      this.maxHeight = maxHeight;
    }

    /**
     * Returns startY untouched when the list is empty, minIndex is out of range, or maxIndex is
     * not above minIndex. Otherwise maxIndex is clamped to the list size, so with 10 items,
     * layout(items, 8, 20, 0) places only items 8 and 9.
     */
    public final int layout(List<LayoutItem> items, int minIndex, int maxIndex, int startY) {
      if (!CommonUtils.isEmpty(items)) {
        int count = items.size();
        if (minIndex >= 0 && minIndex < count && maxIndex > minIndex) {
          startY = layoutItems(items, minIndex, Math.min(count, maxIndex), startY);
        }
      }
      return startY;
    }

    // Lays out items [firstItem, endIndex) from startY, returns the bottom of the last row
    protected abstract int layoutItems(List<LayoutItem> items, int firstItem, int endIndex, int startY);
  }

  /**
   * Every row is maxHeight tall and holds up to maxPerRow items. Item widths are proportional to
   * each item's aspect ratio, and together with the gaps they fill exactly width pixels.
   */
  public static class JustifiedRowLayout extends LayoutBase {
    public final int maxPerRow;
    private final float[] ratios;
    private final int[] widths;
    private final int[] gaps;

    public JustifiedRowLayout(int width, int horizontalSpacing,
                              int verticalSpacing, int padding, int maxHeight, int maxPerRow) {
      super(width, horizontalSpacing, verticalSpacing, padding, maxHeight);
      // At least two per row, so a row of one only happens when a single item remains at the end
      // of the range.
      this.maxPerRow = Math.max(maxPerRow, 2);
      ratios = new float[this.maxPerRow];
      widths = new int[this.maxPerRow];
      gaps = new int[this.maxPerRow];
    }

    @Override
    protected int layoutItems(List<LayoutItem> items, int firstItem, int endIndex, int startY) {
      for (int i = firstItem; i < endIndex; ) {
        int rowCount = Math.min(endIndex - i, maxPerRow);
        if (rowCount == 1) {
          // A lone trailing item spans the full width whatever its aspect ratio.
          items.get(i).setBounds(padding, startY, padding + width, startY + maxHeight);
        }
        else {
          // collect ratios
          float minR = 0;
          for (int j = 0; j < rowCount; ++j) {
            LayoutItem item = items.get(i + j);
            int w = item.getWidth();
            int h = item.getHeight();
            // Items with no known size are treated as square.
            float r = w <= 0 || h <= 0 ? 1 : w / (float)h;
            ratios[j] = r;
            // Despite its name, minR tracks the largest ratio in the row. It becomes a floor of
            // one third of that ratio. Example: ratios 3 and 0.5 give a floor of 1, so the second
            // ratio is raised to 1 and the sum is 4.
            if (r > minR) {
              minR = r;
            }
          }
          minR /= 3;
          // clamp ratios
          float sum = 0;
          for (int j = 0; j < rowCount; ++j) {
            float r = ratios[j];
            if (r < minR) {
              r = minR;
              ratios[j] = r;
            }
            sum += r;
          }
          // calc widths
          int acceptW = width - (rowCount - 1) * horizontalSpacing;
          // The pixels left over, or overdrawn, after rounding each width. The gaps below absorb
          // this.
          int adjacent = acceptW;
          for (int j = 0; j < rowCount; ++j) {
            // Example: width 100, spacing 10 and three equal ratios give acceptW 80, and each
            // width is round(26.67) = 27. That sums to 81, so adjacent ends at -1.
            adjacent -= widths[j] = Math.round(acceptW * ratios[j] / sum);
          }
          // adjust gaps
          for (int j = 0; j < rowCount - 1; ++j) {
            int gap = horizontalSpacing;
            // Each gap soaks up at most one pixel of rounding error. Continuing the example, the
            // gaps become 9 and 10, and 27+9+27+10+27 = 100.
            if (adjacent > 0) {
              ++gap;
              --adjacent;
            }
            else if (adjacent < 0) {
              --gap;
              ++adjacent;
            }
            gaps[j] = gap;
          }
          // layout
          for (int x = padding, j = 0; j < rowCount; ) {
            int itemW = widths[j];
            items.get(i + j).setBounds(x, startY, x + itemW, startY + maxHeight);
            ++j;
            x += gaps[j - 1] + itemW;
          }
        }
        // Stepping by maxPerRow overshoots endIndex only on the last, short row, which ends the
        // loop.
        i += maxPerRow;
        startY += maxHeight + verticalSpacing;
      }
      // Removes the spacing added after the last row.
      return startY - verticalSpacing;
    }
  }

  /**
   * Places one item per row at the full width. Each height follows the item's aspect ratio,
   * clamped between half and three times the width and never above maxHeight. itemPadding is then
   * added below the item.
   */
  public static class AspectRowLayout extends LayoutBase {
    public final int itemWidth;
    public final int itemPadding;
    public final int maxItemHeight;
    public final int minItemHeight;

    public AspectRowLayout(int width, int horizontalSpacing, int verticalSpacing, int padding,
        int maxHeight, int itemPadding) {
      super(width, horizontalSpacing, verticalSpacing, padding, maxHeight);

      this.itemPadding = itemPadding;
      this.itemWidth = width;
      // Example: width 300 and maxHeight 2000 give a maximum of 900 and a minimum of 150. A
      // 100x1000 item computes 3000 and is clamped to 900, and a 400x200 item gets 150.
      maxItemHeight = Math.min(Math.round(itemWidth * 3.f), maxHeight);
      minItemHeight = Math.min(Math.round(itemWidth * 0.5f), maxItemHeight);
    }

    @Override
    protected int layoutItems(List<LayoutItem> items, int minIndex, int maxIndex, int startY) {
      for (int i = minIndex; i < maxIndex; ) {
        final LayoutItem item = items.get(i);
        final int w = itemWidth;
        int h = itemWidth;

        int iw = item.getWidth();
        int ih = item.getHeight();
        if (iw > 0 && ih > 0) {
          h = Math.min(Math.max(minItemHeight, Math.round((float) ih * w / iw)), maxItemHeight);
        }

        // From here on, h is the item's bottom coordinate, including itemPadding, not its height.
        h += startY + itemPadding;
        int x = padding;
        item.setBounds(x, startY, x + w, h);
        startY = h + verticalSpacing;

        ++i;
      }
      return startY - verticalSpacing;
    }
  }

  public static class FixedColumnLayout extends LayoutBase {
    public final int columnCount;
    public final int itemWidth;

    public FixedColumnLayout(int width, int horizontalSpacing, int verticalSpacing, int padding,
                             int maxHeight, int optItemWidth) {
      super(width, horizontalSpacing, verticalSpacing, padding, maxHeight);
      // Example: width 1000, spacing 10 and an optional item width of 200 give (1010)/210 = 4
      // columns. itemWidth is then (1000-30)/4 = 242.
      columnCount = Math.max(1, (width + horizontalSpacing) / (horizontalSpacing + optItemWidth));
      itemWidth = (width - horizontalSpacing * (columnCount - 1)) / columnCount;
    }

    @Override
    protected int layoutItems(List<LayoutItem> items, int minIndex, int maxIndex, int startY) {
      int rowX = 0;
      for (int i = minIndex; i < maxIndex; ++i) {
        LayoutItem item = items.get(i);
        // Column offsets are rounded separately, so column 1 starts at round(1010/4) = 253 and not
        // at 242+10. This keeps rounding drift from building up across the row.
        int x = padding + Math.round(rowX * (width + horizontalSpacing) / (float)columnCount);
        // Cells are square: height equals itemWidth.
        int h = itemWidth;
        item.setBounds(x, startY, x + itemWidth, startY + h);

        rowX += 1;
        if (rowX >= columnCount) {
          startY += itemWidth + verticalSpacing;
          rowX = 0;
        }
      }
      // count a partially filled last row
      return (rowX > 0 ? startY + itemWidth + verticalSpacing : startY) - verticalSpacing;
    }
  }

  public static class MasonryLayout extends LayoutBase {
    public final int columnCount;
    public final int columnWidth;
    public final int maxItemHeight;
    public final int minItemHeight;
    private final int[] columnBottoms;

    public MasonryLayout(int width, int horizontalSpacing, int verticalSpacing, int padding, int maxHeight, int optColumnCount) {
      super(width, horizontalSpacing, verticalSpacing, padding, maxHeight);

      // The requested column count is clamped to the range 1 to 3.
      columnCount = Math.max(1, Math.min(3, optColumnCount));
      columnWidth = (width - horizontalSpacing * (columnCount - 1)) / columnCount;
      maxItemHeight = Math.min(Math.round(columnWidth * 3.f), maxHeight);
      minItemHeight = Math.min(Math.round(columnWidth * 0.5f), maxItemHeight);
      columnBottoms = new int[columnCount];
    }

    @Override
    protected int layoutItems(List<LayoutItem> items, int minIndex, int maxIndex, int startY) {
      // All columns start at startY, so successive calls do not continue one another's columns.
      Arrays.fill(columnBottoms, startY);
      for (int i = minIndex; i < maxIndex; ) {
        final LayoutItem item = items.get(i);
        final int w = columnWidth;
        int h = columnWidth;

        int iw = item.getWidth();
        int ih = item.getHeight();
        if (iw > 0 && ih > 0) {
          h = Math.min(Math.max(minItemHeight, Math.round((float) ih * w / iw)), maxItemHeight);
        }

        // place into the shortest column
        int column = 0;
        // On ties the strict less-than keeps the lower index, so equal columns fill from left to
        // right.
        for (int k = 1; k < columnCount; ++k) {
          column = columnBottoms[k] < columnBottoms[column] ? k : column;
        }
        int y = columnBottoms[column];
        int x = padding + (columnWidth + horizontalSpacing) * column;
        item.setBounds(x, y, x + columnWidth, y + h);
        columnBottoms[column] += h + verticalSpacing;

        ++i;
      }

      // The result is the bottom of the tallest column. A column that got no item still sits at
      // startY.
      int bottom = 0;
      for (int k = 0; k < columnCount; ++k) {
        if (columnBottoms[k] > bottom) {
          bottom = columnBottoms[k];
        }
      }
      return bottom - verticalSpacing;
    }
  }
}
