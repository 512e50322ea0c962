/*
 * A user profile data item with scopes and a public flag whose onIdle depends on that flag. For a
 * non-public item, it only removes its key from the factory's cache. For a public item, it checks
 * whether the loaded profile belongs to the signed-in account, and if the titles differ, it copies
 * the new title onto the account and pushes the account through updateProfile.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScope;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;

class ScopedItem extends DataItemUserProfile {
    final ScopedItemFactory factory;

    ScopedItem(ScopedItemFactory factory, String key, TLAApplication app, TLObjectBrief brief, String connectorAccountId, TLScope[] scopes, boolean publicProfile) {
        super(key, app, brief, connectorAccountId, scopes, publicProfile);
        this.factory = factory;
    }

    @Override protected void onIdle() {
        // A non-public item never touches the account, and only a non-public item removes itself
        // from the cache here.
        if (!factory.isPublic) {
            factory.callback.remove(key);
            return;
        }

        // keep the signed-in account's title in sync with the loaded profile
        Response<TLUser> response = Response.castTo(TLUser.class, data);
        // The sync needs a complete response whose payload is not the TLUser.EMPTY instance; the
        // comparison is by reference.
        if (Response.isComplete(response) && response.payload != TLUser.EMPTY) {
            TLAAccount account = application.getConnector().getAccountCopy();
            // The account must exist, pass isUsable(false), and have a brief equal to this item's
            // brief, so only the account's own profile can change it.
            if (account != null && account.isUsable(false) && CommonUtils.equalsNullSafe(brief, account.brief)) {
                // updateProfile runs only when the titles differ, compared null-safe; two null
                // titles count as equal and cause no update.
                if (!CommonUtils.equalsNullSafe(account.brief.mTitle, response.payload.mBrief.mTitle)) {
                    // The title is set on the object returned by getAccountCopy, which is then
                    // passed to updateProfile.
                    account.brief.mTitle = (response).payload.mBrief.mTitle;
                    application.getConnector().updateProfile(account);
                }
            }
        }
    }
}
