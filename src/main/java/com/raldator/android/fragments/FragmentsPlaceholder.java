/*
 * Empty package-private class with no members and no behaviour.
 */
package com.raldator.android.fragments;

class FragmentsPlaceholder {

}
