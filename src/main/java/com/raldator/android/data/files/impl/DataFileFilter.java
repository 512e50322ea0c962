package com.raldator.android.data.files.impl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches the file names produced by generateSeed, used to find files the index no longer tracks.
 */
class DataFileFilter implements FilenameFilter {
// region Fields

  final FileCacheImpl cache;
// endregion Fields

// region Constructors

  DataFileFilter(FileCacheImpl cache) {
    this.cache = cache;
  }
// endregion Constructors

// region Methods - FilenameFilter

  @Override
  public boolean accept(File dir, String fileName) {
    // Any name starting with "data" matches, whether or not the index still tracks it.
    if ( fileName.startsWith( "data" ) ) {
      return true;
    }
    return false;
  }
// endregion Methods - FilenameFilter
}
