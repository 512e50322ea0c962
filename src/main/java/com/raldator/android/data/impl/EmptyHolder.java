/*
 * Declares an empty package-private class with no members at all.
 */
package com.raldator.android.data.impl;

class EmptyHolder
{}
