/*
 * Declares how the single stored account is loaded and saved, with a bit mask choosing which field
 * groups to write.
 */
package com.raldator.android.common.protocol;

public interface AccountStorage
{
    TLAAccount load();
    void save(TLAAccount acc, int changes);
}
