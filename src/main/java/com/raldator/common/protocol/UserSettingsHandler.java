/*
 * Reads three email flags from the reply into a new UserSettings and stores it as the request's
 * response.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class UserSettingsHandler extends JsonBinder.Node {

    final UserSettingsCallback parent;

    UserSettingsHandler(UserSettingsCallback parent_) {
        this.parent = parent_;
    }

    @Override
    public boolean isSatisfied() {
        UserSettings settings = new UserSettings();
        settings.allowAnyEmail = getObject().getBoolean("anyEmails");
        settings.allowWeeklyEmail = getObject().getBoolean("statsEmails");
        settings.allowCommentEmail = getObject().getBoolean("commentEmails");
        // 7 sets bits 1, 2 and 4 together; any non-zero usedFlags makes UserSettingsRequest send
        // the settings as a POST body.
        settings.usedFlags = 7;
        parent.request.response = settings;
        return true;
    }
}
