/*
 * Declares a package-private class that has no fields or methods.
 */
package com.raldator.android.fragments;

class SwitchMapHolder {
}
