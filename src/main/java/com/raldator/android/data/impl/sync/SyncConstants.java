/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.raldator.android.data.impl.sync;

class SyncConstants {
}
