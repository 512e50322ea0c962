package com.raldator.android.views;

import com.raldator.android.R;

/**
 * A SceneLayoutType represents different positioning of Scene contents,
 * each with the layout resource used for its item view.
 * <br/>
 * <ul>
 *     <li>
 *         TILE uses the tile item layout
 *     </li>
 *     <li>
 *         TILE_ON_ROW uses the tile item layout as well
 *     </li>
 *     <li>
 *         COMPLEX uses the complex item layout
 *     </li>
 * </ul>
 */
public enum SceneLayoutType
  {
  /**
   * TILE and TILE_ON_ROW share one item layout, so mItemViewLayout cannot tell them apart; compare
   * the enum values instead.
   */
  TILE(R.layout.scene_item_tile),
  TILE_ON_ROW(R.layout.scene_item_tile),
  COMPLEX(R.layout.scene_item_complex);

  public final int mItemViewLayout;

  private SceneLayoutType(int itemViewLayout)
    {
    mItemViewLayout = itemViewLayout;
    }
  }
