/*
 * Stores one account in Android shared preferences under fixed keys. A stored non-empty local key
 * marks an account as present. load rebuilds the account from those keys only when that key
 * exists, and returns null otherwise. save writes only the field groups picked by the change bits:
 * 1 identity, 8 user name, 2 state and 4 tokens with expiry. Bit 1 also pulls in every other
 * group, so TLAConnector uses it for full rewrites.
 */
package com.raldator.android.common.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.common.protocol.TLApiTarget;

public class PrefsAccountStorage extends PreferenceStorageBase implements AccountStorage
{
    public PrefsAccountStorage(Context context, String prefsName)
    {
        super(context, prefsName, 2);
    }

    @Override
    public TLAAccount load()
    {
        TLAAccount acc = null;

        SharedPreferences prefs = getPreferences();

        String localKey = prefs.getString("local_key", null);
        // Without a local key nothing else is read, so partial leftovers from other keys never
        // produce an account.
        if (!TextUtils.isEmpty(localKey))
        {
            acc = new TLAAccount();
            acc.brief.mUuidLocal = localKey;
            acc.brief.mTarget = TLApiTarget.fromCode(prefs.getString("target", null));
            acc.type = TLAAccountType.fromCode(prefs.getString("type", null));
            acc.state = TLAAccountState.fromCode(prefs.getString("state", null));
            acc.brief.mUuid = prefs.getString("uuid", null);
            acc.accessToken = prefs.getString("token_access", null);
            // An expiry of 0 is what TLAAccount.refreshIfExpired treats as never expiring, so a
            // missing value keeps the token alive.
            acc.expireTime = prefs.getLong("time_expire", 0);
            acc.refreshToken = prefs.getString("token_refresh", null);
            acc.brief.mTitle = prefs.getString("user_name", null);
        }

        return acc;
    }

    @Override
    public void save(TLAAccount acc, int changes)
    {
        // A zero mask writes nothing and does not even open an editor.
        if (changes != 0)
        {
            SharedPreferences.Editor editor = getPreferences().edit();

            // Only the exact value 1 clears first, so a full save drops stale keys; a mask such as
            // 1|2 writes every group without clearing. With a null account the clear is the only
            // effect, which empties storage; TLAConnector relies on this when it discards bad
            // stored data.
            if (changes == 1)
                editor.clear();

            if (acc != null)
            {
                if ((changes & 1) != 0)
                {
                    editor.putString("local_key", acc.brief.mUuidLocal);
                    editor.putString("target", acc.brief.mTarget.mCode);
                    editor.putString("type", acc.type.mCode);
                    editor.putString("uuid", acc.brief.mUuid);
                }

                if ((changes & (1 | 8)) != 0)
                {
                    editor.putString("user_name", acc.brief.mTitle);
                }

                if ((changes & (1 | 2)) != 0)
                {
                    editor.putString("state", acc.state.mCode);
                }

                if ((changes & (1 | 4)) != 0)
                {
                    editor.putString("token_access", acc.accessToken);
                    editor.putLong("time_expire", acc.expireTime);
                    editor.putString("token_refresh", acc.refreshToken);
                }
            }

            // apply commits in the background, so a failed disk write is not reported back to the
            // caller.
            editor.apply();
        }
    }
}
