/*
 * Empty package-private class with no members.
 */
package com.raldator.android.views;

class EmptyViewHelper {
}
