/*
 * Holds one user's identity brief, account type, login state, tokens, expiry and an in-memory
 * timestamp. accepts checks the fields that TLAConnector needs before it stores or replaces an
 * account. refreshIfExpired moves a logged-in account to TOKEN_EXPIRED once its expiry has passed,
 * and isUsable and isAccountUsable tell callers whether the account may still be used. toString
 * masks the tokens and describe leaves them out, so both can go to logs.
 */
package com.raldator.android.common.protocol;

import android.text.TextUtils;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.ResourceMeta;

public class TLAAccount implements LogFilter, Describable
{
    /**
     * The brief is final and always typed USER; the copy constructor fills it with copyFrom rather
     * than replacing it.
     */
    public final TLObjectBrief brief = new TLObjectBrief(null, TLObjectType.USER, null, null, null);
    public TLAAccountType type;
    public TLAAccountState state;
    public String accessToken;
    public long expireTime;
    public String refreshToken;
    /**
     * Not written by PrefsAccountStorage; TLAConnector stamps it with elapsed realtime on load and
     * on each save, and markTokensInvalid compares it to spot stale copies.
     */
    public long timestamp;

    public TLAAccount()
    {
    }

    /**
     * A null source leaves every field at its default, giving an empty account that accepts will
     * reject.
     */
    public TLAAccount(TLAAccount other)
    {
        if (other != null)
        {
            this.brief.copyFrom(other.brief);
            this.type = other.type;
            this.state = other.state;
            this.accessToken = other.accessToken;
            this.expireTime = other.expireTime;
            this.refreshToken = other.refreshToken;
            this.timestamp = other.timestamp;
        }
    }

    //----- LogFilter / Describable -----//

    @Override
    public String toString()
    {
        // Tokens are masked so they never reach the logs
        return "{brief:" +
                   this.brief +
                   ", type:" +
                   this.type +
                   ", state:" +
                   this.state +
                   ", access[" +
                   (TextUtils.isEmpty(this.accessToken) ? "" : "***") +
                   "], expire[" +
                   LogFormat.formatTime(this.expireTime) +
                   "], refresh[" +
                   (TextUtils.isEmpty(this.refreshToken) ? "" : "***") +
                   "], timestamp:" +
                   this.timestamp +
               "}";
    }

    @Override
    public String describe()
    {
        // Tokens are left out entirely here, while toString only masks them.
        return "{brief.uuid:" +
                   CommonUtils.describe(this.brief) +
                   ", type:" +
                   this.type +
                   ", state:" +
                   this.state +
                   ", expire[" +
                   LogFormat.formatTime(this.expireTime) +
                   "]" +
                   ", timestamp:" +
                   this.timestamp +
               "}";
    }

    @Override
    public boolean accepts(Logger logger)
    {
        // Checks run in order and stop at the first failure: brief at level 2, then type, then
        // state, then an access token for LOGGED_IN. Messages are written only when a logger is
        // passed, yet the result is the same either way.
        boolean valid = false;
        if (!this.brief.acceptsAtLevel(logger, 2))
        {
            if (logger != null)
            {
                logger.debug("TLAAccount::isValid: invalid brief: " + CommonUtils.describe(this));
                TLALogger.debug("TLAAccount::isValid: invalid brief: " + this);
            }
        }
        else if (this.type == null)
        {
            if (logger != null)
            {
                logger.debug("TLAAccount::isValid: no type: " + CommonUtils.describe(this));
                TLALogger.debug("TLAAccount::isValid: no type: " + this);
            }
        }
        else if (this.state == null)
        {
            if (logger != null)
            {
                logger.debug("TLAAccount::isValid: no state:" + CommonUtils.describe(this));
                TLALogger.debug("TLAAccount::isValid: no state:" + this);
            }
        }
        else if (this.state == TLAAccountState.LOGGED_IN && TextUtils.isEmpty(this.accessToken))
        {
            if (logger != null)
            {
                logger.debug("TLAAccount::isValid: no access token for logger in:" + CommonUtils.describe(this));
                TLALogger.debug("TLAAccount::isValid: no access token for logger in:" + this);
            }
        }
        else valid = true;

        return valid;
    }

    //----- Lifecycle -----//

    public boolean refreshIfExpired()
    {
        boolean updated = false;
        // Only a LOGGED_IN account with a positive expiry can expire. For example expireTime 1000
        // with currentTime 1000 turns it into TOKEN_EXPIRED and returns true, while expireTime 0
        // never does.
        if (this.state == TLAAccountState.LOGGED_IN &&
            this.expireTime > 0 && this.expireTime <= ResourceMeta.currentTime())
        {
            this.state = TLAAccountState.TOKEN_EXPIRED;
            updated = true;
        }

        return updated;
    }

    public boolean isUsable(boolean refreshIfExpired)
    {
        // LOGGED_IN is always usable. With the flag false, any other state except LOGGED_OUT is
        // also usable; with it true, only LOGGED_IN is. For example TOKEN_EXPIRED gives true for
        // false and false for true.
        boolean usable = this.state == TLAAccountState.LOGGED_IN ||
                         !refreshIfExpired && this.state != TLAAccountState.LOGGED_OUT;

        return usable;
    }

    //----- Shared -----//

    @SuppressWarnings("RedundantIfStatement")
    public static boolean isAccountUsable(TLAAccount acc, boolean refreshIfExpired)
    {
        // A null account is never usable, so callers can pass the result of a load straight in.
        if (acc == null) return false;
        if (!acc.isUsable(refreshIfExpired)) return false;

        return true;
    }
}
