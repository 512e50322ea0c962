/*
 * Keeps the app's single current account in memory, read lazily from AccountStorage on first use.
 * Writes go back with a mask naming only the changed groups: 1 all, 2 state, 4 tokens, 8 name.
 * Every getter and setter goes through loadAccount, so whichever runs first triggers the one-time
 * read, the expiry check and the reset of bad stored data. Setters validate the incoming account
 * and check that it refers to the held user. They then change the held account, save it and notify
 * listeners with the matching AccountChange. Getters that return an account or a brief return
 * copies rather than the held instance.
 */
package com.raldator.android.common.protocol;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.ResourceMeta;

import java.util.ArrayList;
import java.util.Locale;

public class TLAConnector
{
    /**
     * Tells listeners what changed. ALL is sent on a switch to a different user and by refresh,
     * STATE when the login state moves, TOKENS when only tokens change, and PROFILE when only the
     * user name changes.
     */
    public enum AccountChange
    {
        TOKENS,
        STATE,
        ALL,
        PROFILE
    }

    public interface AccountListener
    {
        void onAccountChanged(AccountChange change);
    }

    /**
     * Counter behind local keys: generateLocalKey reads next, adds one and writes the result back
     * through setLast.
     */
    public interface SequenceStore
    {
        public long next();
        public void setLast(long seq);
    }

    private final SequenceStore sequence;
    public final ProtocolContext api;
    private final AccountStorage storage;
    /**
     * Created on the first add; holds each listener once, since contains uses equals.
     */
    private ArrayList listeners;
    /**
     * Null until a valid account has been read or logged in, and it stays null if storage held
     * nothing usable.
     */
    private TLAAccount account;
    /**
     * Set before the read is attempted, so an empty, invalid or throwing storage is consulted only
     * once per connector.
     */
    private boolean loaded;

    public TLAConnector(SequenceStore sequence, ProtocolContext api, AccountStorage storage)
    {
        // Nothing is read here; the first getter or setter call loads the account.
        this.sequence = sequence;
        this.api = api;
        this.storage = storage;
    }

    //----- Listeners -----//

    public void addListener(AccountListener listener)
    {
        initLogger();

        if (listener != null)
        {
            // Adding a listener that is already present is ignored, so a listener is never called
            // twice for one change.
            if (this.listeners == null)
                this.listeners = new ArrayList();

            else if (this.listeners.contains(listener))
                return;

            this.listeners.add(listener);
        }
    }

    public void removeListener(AccountListener listener)
    {
        initLogger();

        if (listener != null && this.listeners != null)
            this.listeners.remove(listener);
    }

    /** Tells the listeners that the account may have changed on the server. */
    public void refresh()
    {
        notifyListeners(AccountChange.ALL);
    }

    private void notifyListeners(AccountChange change)
    {
        if (this.listeners != null)
        {
            int count = this.listeners.size();

            if (count > 0)
            {
                // Listeners are copied to an array first, so a callback may add or remove
                // listeners without disturbing this loop.
                AccountListener[] listeners = new AccountListener[count];
                this.listeners.toArray(listeners);
                for (AccountListener listener : listeners)
                    listener.onAccountChanged(change);
            }
        }
    }

    //----- Account storage -----//

    private static void initLogger()
    {
        DeviceUtils.checkCaller("TLAConnector");
    }

    private TLAAccount loadAccount()
    {
        int saveFlags = 0;

        if (!this.loaded)
        {
            // Later calls skip this block and just return the cached account, even when it is
            // null.
            this.loaded = true;

            if (this.storage == null)
                TLALogger.debug("TLAConnector::getAccountInternal: no storage");

            else
            {
                TLAAccount found = null;
                boolean readFailed = false;
                try
                {
                    found = this.storage.load();
                }
                catch (Throwable error)
                {
                    TLALogger.error("TLAConnector::getAccountInternal: read failed", error);
                    readFailed = true;
                    // A failing read leaves the account null and asks for a save with mask 1. With
                    // PrefsAccountStorage that clears the stored data, so the next launch starts
                    // empty.
                    saveFlags = 1;
                }

                if (!readFailed)
                {
                    if (found == null)
                        TLALogger.info("TLAConnector::getAccountInternal: nothing read");

                    else if (!found.accepts(TLALogger.getLogger()))
                    {
                        TLALogger.debug("TLAConnector::getAccountInternal: invalid");
                        saveFlags = 1;
                    }

                    else if (TextUtils.isEmpty(found.brief.mUuidLocal))
                    {
                        TLALogger.debug("TLAConnector::getAccountInternal: no local key: " + CommonUtils.describe(found));
                        TLALogger.debug("TLAConnector::getAccountInternal: no local key: " + found);
                        saveFlags = 1;
                    }

                    else
                    {
                        // Expiry is applied before the account is kept; mask 2 then writes only
                        // the new TOKEN_EXPIRED state.
                        if (found.refreshIfExpired())
                        {
                            TLALogger.debug("TLAConnector::getAccountInternal: access token expired: " + CommonUtils.describe(found) +
                                                                                                    " cur.time[" + LogFormat.formatTime(ResourceMeta.currentTime()) +
                                                                                                    "] raw.ts=" + ResourceMeta.currentTime());
                            TLALogger.debug("TLAConnector::getAccountInternal: access token expired: " + found +
                                                                                                    " cur.time[" + LogFormat.formatTime(ResourceMeta.currentTime()) +
                                                                                                    "] raw.ts=" + ResourceMeta.currentTime());
                            saveFlags = 2;
                        }

                        this.account = found;
                        // Elapsed realtime marks when this in-memory copy became current;
                        // markTokensInvalid compares it with the timestamp of a caller's copy.
                        this.account.timestamp = elapsedRealtime();
                        TLALogger.debug("TLAConnector::getAccountInternal: read: " + CommonUtils.describe(this.account));
                        TLALogger.debug("TLAConnector::getAccountInternal: read: " + this.account);
                    }
                }
            }
        }

        // Flag 1 with no account resets the storage, flag 2 stores the expired state
        if (saveFlags != 0)
            saveAccount(saveFlags);

        return this.account;
    }

    private void saveAccount(int flags)
    {
        // Every save restamps the held account, so a copy taken before this save no longer matches
        // in markTokensInvalid unless the clock has not advanced.
        if (this.account != null)
            this.account.timestamp = elapsedRealtime();

        try
        {
            // Write errors are logged and swallowed, so the in-memory change and the listener
            // calls still go ahead when storage fails.
            if (flags != 0 && this.storage != null)
                this.storage.save(this.account, flags);
        }
        catch (Throwable error)
        {
            TLALogger.error("TLAConnector::writeAccount: write failed", error);
        }
    }

    //----- Account operations --------//

    private String generateLocalKey(TLAAccount acc)
    {
        // If next returns 41, the key uses 42 and 42 is stored as the last value.
        long seq = this.sequence.next() + 1;
        this.sequence.setLast(seq);

        // Layout: 16 hex digits of sequence, 16 of wall-clock millis, 2 each of target and type
        // ordinal, then the server uuid. For seq 42, target ordinal 1, type ordinal 0 and uuid u1
        // this gives 000000000000002a-<millis>-01-00-u1.
        return String.format(Locale.US,
            "%016x-%016x-%02x-%02x-%s",
            seq, System.currentTimeMillis(), acc.brief.mTarget.ordinal(), acc.type.ordinal(), acc.brief.mUuid);
    }

    private static long elapsedRealtime()
    {
        // Monotonic time since boot rather than wall-clock time, so it suits only comparisons
        // within the running process and is never persisted.
        return SystemClock.elapsedRealtime();
    }

    //----- Getters -----//

    public TLAAccount getAccountCopy()
    {
        initLogger();

        TLAAccount cur = loadAccount();

        // Returns a copy so callers cannot change the held account without going through the
        // setters.
        return cur != null? new TLAAccount(cur) : null;
    }

    public TLAAccount getAccountFor(TLObjectBrief brief)
    {
        initLogger();

        TLAAccount cur = loadAccount();

        // A matching brief is not enough; a LOGGED_OUT account gives null.
        return (cur != null && cur.brief.equals(brief) && cur.state != TLAAccountState.LOGGED_OUT)?
            new TLAAccount(cur) : null;
    }

    public boolean isLoggedInFor(TLObjectBrief brief, boolean checkExpired)
    {
        initLogger();

        TLAAccount cur = loadAccount();

        // checkExpired is passed to isUsable, so true accepts only LOGGED_IN while false also
        // accepts expired or invalid tokens.
        return cur != null && cur.brief.equals(brief) && cur.isUsable(checkExpired);
    }

    public boolean isLoggedIn(boolean checkExpired)
    {
        initLogger();

        TLAAccount cur = loadAccount();

        return TLAAccount.isAccountUsable(cur, checkExpired);
    }

    public TLObjectBrief getBriefIfActive(boolean checkExpired)
    {
        initLogger();

        TLAAccount cur = loadAccount();

        return TLAAccount.isAccountUsable(cur, checkExpired)? new TLObjectBrief(cur.brief) : null;
    }

    public TLAAccountType getTypeIfActive(boolean checkExpired)
    {
        initLogger();

        TLAAccount cur = loadAccount();

        return TLAAccount.isAccountUsable(cur, checkExpired)? cur.type : null;
    }

    public TLAAccountType getLoggedOutType()
    {
        initLogger();

        TLAAccount cur = loadAccount();

        // Non-null only while the held account is LOGGED_OUT; logout keeps the type for this.
        return (cur != null && cur.state == TLAAccountState.LOGGED_OUT)? cur.type : null;
    }

    public TLAAccountState getState()
    {
        initLogger();

        TLAAccount cur = loadAccount();

        return cur != null? cur.state : null;
    }

    public long getTimestamp()
    {
        initLogger();

        TLAAccount cur = loadAccount();

        // Returns 0 when no account is held.
        return cur != null? cur.timestamp : 0L;
    }

    //----- Setters -----//

    public boolean login(TLAAccount acc)
    {
        TLALogger.debug("TLAConnector::login: acc: " + CommonUtils.describe(acc));
        TLALogger.debug("TLAConnector::login: acc: " + acc);
        initLogger();

        boolean done = false;
        // Null, invalid and not-logged-in accounts are rejected with false; storage and listeners
        // are left untouched.
        if (acc == null)
            TLALogger.debug("TLAConnector::login: no new account");

        else if (!acc.accepts(TLALogger.getLogger()))
        {
            TLALogger.debug("TLAConnector::login: invalid new account: " + CommonUtils.describe(acc));
            TLALogger.debug("TLAConnector::login: invalid new account: " + acc);
        }
        else if (acc.state != TLAAccountState.LOGGED_IN)
        {
            TLALogger.debug("TLAConnector::login: not logged in new account: " + CommonUtils.describe(acc));
            TLALogger.debug("TLAConnector::login: not logged in new account: " + acc);
        }
        else
        {
            // The caller's object is copied, so its later changes cannot reach the held account.
            TLAAccount newAcc = new TLAAccount(acc);

            TLAAccount cur = loadAccount();
            // Same user means an existing account with the same target and uuid; type and name are
            // not compared. With no current account this is always a user change.
            boolean changeUser = !(cur != null && cur.brief.mTarget == newAcc.brief.mTarget && TextUtils.equals(cur.brief.mUuid, newAcc.brief.mUuid));
            AccountChange change = AccountChange.ALL;

            if (!changeUser)
            {
                // Same user: keep its local key

                TLALogger.debug("TLAConnector::login: same accounts: was:" + CommonUtils.describe(cur) + ", new:" + CommonUtils.describe(newAcc));
                TLALogger.debug("TLAConnector::login: same accounts: was:" + cur + ", new:" + newAcc);

                // The same user keeps its local key and gets STATE. A new user gets a fresh key
                // from generateLocalKey and ALL.
                newAcc.brief.mUuidLocal = cur.brief.mUuidLocal;
                change = AccountChange.STATE;
            }
            else
            {
                // Regenerate the local key

                newAcc.brief.mUuidLocal = generateLocalKey(newAcc);
            }

            this.account = newAcc;
            // Mask 1 rewrites everything; with PrefsAccountStorage it also clears keys left by the
            // previous user first.
            saveAccount(1);
            notifyListeners(change);

            TLALogger.debug("TLAConnector::login: done:" + CommonUtils.describe(this.account));
            TLALogger.debug("TLAConnector::login: done:" + this.account);
            done = true;
        }

        return done;
    }

    public boolean updateTokens(TLAAccount newAccount)
    {
        TLALogger.debug("TLAConnector::updateTokens: acc: " + CommonUtils.describe(newAccount));
        TLALogger.debug("TLAConnector::updateTokens: acc: " + newAccount);
        initLogger();

        boolean done = false;
        if (newAccount == null)
            TLALogger.debug("TLAConnector::updateTokens: no new account");

        else if (!newAccount.accepts(TLALogger.getLogger()))
        {
            TLALogger.debug("TLAConnector::updateTokens: invalid new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::updateTokens: invalid new account: " + newAccount);
        }
        else if (newAccount.state != TLAAccountState.LOGGED_IN)
        {
            TLALogger.debug("TLAConnector::updateTokens: not logged in new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::updateTokens: not logged in new account: " + newAccount);
        }
        else
        {
            loadAccount();

            // Tokens are only applied to an existing account that is not LOGGED_OUT; they can
            // never create an account.
            if (this.account == null)
                TLALogger.debug("TLAConnector::updateTokens: no existing account");

            else if (this.account.state == TLAAccountState.LOGGED_OUT)
                TLALogger.debug("TLAConnector::updateTokens: logged out existing account");

            else
            {
                if (this.account.state == TLAAccountState.LOGGED_IN)
                    TLALogger.debug("TLAConnector::updateTokens: logged in existing account, however let's continue..");

                // The match uses brief.matches with 0 plus an equal type, unlike login, which
                // compares target and uuid.
                boolean isSame = this.account.brief.matches(newAccount.brief, 0) &&
                                 this.account.type == newAccount.type;

                if (!isSame)
                {
                    TLALogger.debug("TLAConnector::updateTokens: different accounts: existing:" + CommonUtils.describe(this.account) +
                                                                                               ", with new tokens:" + CommonUtils.describe(newAccount));
                    TLALogger.debug("TLAConnector::updateTokens: different accounts: existing:" + this.account +
                                                                                               ", with new tokens:" + newAccount);
                }
                else
                {
                    boolean stateChange = false;
                    // Starts with tokens and state, 6. A held TOKEN_EXPIRED account moves to
                    // LOGGED_IN, saves with 6 and sends STATE. An already LOGGED_IN account drops
                    // the state bit, saves with 4 and sends TOKENS.
                    int change = 4 | 2;

                    // Only the tokens and expiry are copied; identity, local key and name of the
                    // held account stay.
                    this.account.accessToken = newAccount.accessToken;
                    this.account.expireTime = newAccount.expireTime;
                    this.account.refreshToken = newAccount.refreshToken;

                    if (this.account.state != TLAAccountState.LOGGED_IN)
                    {
                        stateChange = true;
                        this.account.state = TLAAccountState.LOGGED_IN;
                    }
                    else change -= 2;

                    saveAccount(change);
                    notifyListeners(stateChange ? AccountChange.STATE : AccountChange.TOKENS);

                    TLALogger.debug("TLAConnector::updateTokens: done:" + CommonUtils.describe(this.account));
                    TLALogger.debug("TLAConnector::updateTokens: done:" + this.account);
                    done = true;
                }
            }
        }
        // done is set only after the tokens are stored.
        return done;
    }

    public boolean markTokensInvalid(TLAAccount newAccount)
    {
        TLALogger.debug("TLAConnector::markTokensInvalid: acc: " + CommonUtils.describe(newAccount));
        TLALogger.debug("TLAConnector::markTokensInvalid: acc: " + newAccount);
        initLogger();

        boolean done = false;
        if (newAccount == null)
            TLALogger.debug("TLAConnector::markTokensInvalid: no new account");

        else if (!newAccount.accepts(TLALogger.getLogger()))
        {
            TLALogger.debug("TLAConnector::markTokensInvalid: invalid new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::markTokensInvalid: invalid new account: " + newAccount);
        }
        else if (newAccount.state != TLAAccountState.TOKEN_EXPIRED &&
                 newAccount.state != TLAAccountState.TOKEN_INVALID)
        {
            TLALogger.debug("TLAConnector::markTokensInvalid: not invalid tokens in new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::markTokensInvalid: not invalid tokens in new account: " + newAccount);
        }
        else
        {
            loadAccount();

            if (this.account == null)
                TLALogger.debug("TLAConnector::markTokensInvalid: no existing account");

            else if (this.account.state == TLAAccountState.LOGGED_OUT)
                TLALogger.debug("TLAConnector::markTokensInvalid: logged out existing account");

            else if (this.account.state == TLAAccountState.TOKEN_INVALID)
                TLALogger.debug("TLAConnector::markTokensInvalid: invalid tokens in existing account");

            else if (this.account.state == newAccount.state)
            {
                TLALogger.debug("TLAConnector::markTokensInvalid: same state: existing:" + CommonUtils.describe(this.account) +
                                                                                              ", with new tokens:" + CommonUtils.describe(newAccount));
                TLALogger.debug("TLAConnector::markTokensInvalid: same state: existing:" + this.account +
                                                                                              ", with new tokens:" + newAccount);
            }
            else
            {
                boolean isSame = this.account.brief.matches(newAccount.brief, 0) &&
                                 this.account.type == newAccount.type;

                if (!isSame)
                {
                    TLALogger.debug("TLAConnector::markTokensInvalid: different accounts: existing:" + CommonUtils.describe(this.account) +
                                                                                                ", with new tokens:" + CommonUtils.describe(newAccount));
                    TLALogger.debug("TLAConnector::markTokensInvalid: different accounts: existing:" + this.account +
                                                                                                ", with new tokens:" + newAccount);
                }
                else if (this.account.timestamp != newAccount.timestamp)
                {
                    TLALogger.debug("TLAConnector::markTokensInvalid: different timestamps: existing:" + CommonUtils.describe(this.account) +
                                                                                                ", with new tokens:" + CommonUtils.describe(newAccount));
                    TLALogger.debug("TLAConnector::markTokensInvalid: different timestamps: existing:" + this.account +
                                                                                                ", with new tokens:" + newAccount);
                }
                else
                {
                    this.account.state = newAccount.state;
                    // Mask 2 writes the state only; tokens stay stored.
                    saveAccount(2);
                    notifyListeners(AccountChange.STATE);

                    TLALogger.debug("TLAConnector::markTokensInvalid: done:" + CommonUtils.describe(this.account));
                    TLALogger.debug("TLAConnector::markTokensInvalid: done:" + this.account);
                    done = true;
                }
            }
        }
        return done;
    }

    public boolean updateProfile(@Nullable TLAAccount newAccount)
    {
        TLALogger.debug("TLAConnector::updateProfile: acc: " + CommonUtils.describe(newAccount));
        TLALogger.debug("TLAConnector::updateProfile: acc: " + newAccount);
        initLogger();

        boolean done = false;
        if (newAccount == null)
            TLALogger.debug("TLAConnector::updateProfile: no new account");

        else if (!newAccount.accepts(TLALogger.getLogger()))
        {
            TLALogger.debug("TLAConnector::updateProfile: invalid new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::updateProfile: invalid new account: " + newAccount);
        }
        else if (newAccount.state != TLAAccountState.LOGGED_IN)
        {
            TLALogger.debug("TLAConnector::updateProfile: not logged in new account: " + CommonUtils.describe(newAccount));
            TLALogger.debug("TLAConnector::updateProfile: not logged in new account: " + newAccount);
        }
        else
        {
            loadAccount();

            if (this.account == null)
                TLALogger.debug("TLAConnector::updateProfile: no existing account");

            else if (this.account.state == TLAAccountState.LOGGED_OUT)
                TLALogger.debug("TLAConnector::updateProfile: logged out existing account");

            else
            {
                // An expired or invalid held account still takes the new name.
                if (this.account.state != TLAAccountState.LOGGED_IN)
                    TLALogger.debug("TLAConnector::updateProfile: not logged in existing account, however let's continue..");

                boolean isSame = this.account.brief.matches(newAccount.brief, 0) &&
                                 this.account.type == newAccount.type;

                if (!isSame)
                {
                    TLALogger.debug("TLAConnector::updateProfile: different accounts: existing:" + CommonUtils.describe(this.account) +
                                                                                               ", with new tokens:" + CommonUtils.describe(newAccount));
                    TLALogger.debug("TLAConnector::updateProfile: different accounts: existing:" + this.account +
                                                                                               ", with new tokens:" + newAccount);
                }
                else if (CommonUtils.equalsNullSafe(this.account.brief.mTitle, newAccount.brief.mTitle))
                {
                    TLALogger.debug("TLAConnector::updateProfile: no change");
                    done = true;
                }
                else
                {
                    this.account.brief.mTitle = newAccount.brief.mTitle;
                    // Mask 8 writes only the user name.
                    saveAccount(8);
                    notifyListeners(AccountChange.PROFILE);

                    TLALogger.debug("TLAConnector::updateProfile: done:" + CommonUtils.describe(this.account));
                    TLALogger.debug("TLAConnector::updateProfile: done:" + this.account);
                    done = true;
                }
            }
        }
        return done;
    }

    public void logout()
    {
        TLALogger.debug("TLAConnector::logout: ");
        initLogger();

        loadAccount();

        // Logout changes only the state. Identity, type and tokens stay in memory and are not
        // rewritten; mask 2 writes just the state.
        if (this.account == null)
            TLALogger.debug("TLAConnector::logout: no account at all");

        else if (this.account.state == TLAAccountState.LOGGED_OUT)
            TLALogger.debug("TLAConnector::logout: already logged out");

        else
        {
            this.account.state = TLAAccountState.LOGGED_OUT;
            saveAccount(2);
            notifyListeners(AccountChange.STATE);

            TLALogger.debug("TLAConnector::logout: done: " + CommonUtils.describe(this.account));
            TLALogger.debug("TLAConnector::logout: done: " + this.account);
        }
    }

    public void logoutUser(TLObjectBrief brief)
    {
        TLALogger.debug("TLAConnector::logout: user: " + CommonUtils.describe(brief));
        TLALogger.debug("TLAConnector::logout: user: " + brief);
        initLogger();

        TLAAccount cur = loadAccount();

        // Logs out only when the given brief equals the held one; otherwise nothing changes.
        if (cur != null && cur.brief.equals(brief))
            logout();
    }
}
