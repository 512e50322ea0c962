package com.raldator.android.data.impl.sync;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

/** 
 * The token state contains a request for the 
 * account information of the current selection,
 * which may complete immediately or asynchronously.
 */
class SyncPropertyTokenAccess extends SyncProperty {
	/** The state. */
	private StatePropRead state = StatePropRead.NOT_YET;
	/** The account user for which we fetched the token. */
	private TLObjectBrief scene;
	/** The current account. */
	TLAAccount account;
	/** The completion state of the last account read. */
	TLRequestCompletion completion;
	/** The current request being executed. */
	Action request;
	/** The owner context object. */
	final SyncManagerImpl2 owner;
	/**
	 * Construct the object.
	 * @param owner the sync manager.
	 */
	public SyncPropertyTokenAccess(SyncManagerImpl2 owner) {
		this.owner = owner;
	}
	/** Handle repeatable state transitions with the current account user and sync configuration. */
	@Override
	void recheck() {
		// Kept in an array, so the state can be set from nested branches in one place.
		final StatePropRead[] n = new StatePropRead[] { state };
		// Computed before any early branch, so a change of selection also resets data when the
		// context stops.
		boolean sChanged = !CommonUtils.equalsNullSafe(scene, owner.accountUser.getBrief());

		if (!owner.isStarted()) {
			n[0] = StatePropRead.NOT_YET; // not started
		} else
		if (owner.accountUser.getBrief() == null) {
			n[0] = StatePropRead.NOT_YET; // no account user
		} else {
			boolean b = false;
			if (owner.config.getReadState() == StatePropRead.SUCCEEDED
				&& CommonUtils.equalsNullSafe(owner.config.getUser(), 
						owner.accountUser.getBrief())
				// a valid configuration was fetched
				&& owner.config.getSyncData() != null
				&& !owner.networkPause.isPaused()
				&& owner.network.getCachedState() != SyncManagerImpl.StateNetwork.NONE) {
				b = true;
			}
			if (sChanged) {
				// A new selection drops the old progress, starting a fresh read only when the
				// conditions hold.
				if (b) {
					n[0] = StatePropRead.IN_PROGRESS;
				} else {
					n[0] = StatePropRead.NOT_YET;
				}
			} else {
				boolean checkAccount = false;
				switch (state) {
				case NOT_YET:
					if (b) {
						n[0] = StatePropRead.IN_PROGRESS;
					}
					break;
				case IN_PROGRESS:
					// IN_PROGRESS ends when the callback has cleared request; a null account means
					// the read failed.
					if (request == null) {
						if (account == null) {
							n[0] = StatePropRead.FAILED;
						} else {
							n[0] = StatePropRead.SUCCEEDED;
							checkAccount = true;
						}
					}
					break;
				case SUCCEEDED:
					checkAccount = true;
					break;
				case FAILED:
					if (b) {
						// A failed read is retried while signed in, or after a network error even
						// when signed out.
						if (owner.context.getApplication().getConnector().isLoggedIn(true)) {
							n[0] = StatePropRead.IN_PROGRESS;
						} else 
						if (completion == TLRequestCompletion.ERROR_NETWORK) {
							n[0] = StatePropRead.IN_PROGRESS; // retry on network errors
						}
					}
					break;
				default:
					break;
				}
	
				if (checkAccount) {
					// A different sign-in timestamp means the stored account belongs to an older
					// session and is discarded.
					if (!owner.context.getApplication().getConnector().isLoggedIn(true)
							|| owner.context.getApplication().getConnector().getTimestamp() != account.timestamp) {
						// signed out or new signin
						// discard any data we read so far.
						if (b) {
							n[0] = StatePropRead.IN_PROGRESS;
						} else {
							n[0] = StatePropRead.NOT_YET;
						}
						account = null;
					}
				}
			}
		}
		// Also entered when IN_PROGRESS has no request, which starts the read.
		if (sChanged || state != n[0] || n[0] == StatePropRead.IN_PROGRESS && request == null) {
			TLALogger.debug("SyncPropertyTokenAccess::recheck: new=" + n[0] + " was=" + state);
			if (n[0] != StatePropRead.SUCCEEDED || sChanged) {
				if (account != null) {
					TLALogger.debug("SyncPropertyTokenAccess::recheck: new=" + n[0] + " was=" + state + " - reset data");
					account = null;
				}
			}
			// was waiting for result, cancel it
			if ((n[0] != StatePropRead.IN_PROGRESS || sChanged) && request != null) {
				// Running the cancel action stops the pending read; it is dropped so the new state
				// may start another.
				request.run();
				request = null;
			}
			if (n[0] == StatePropRead.IN_PROGRESS && request == null) {
				TLALogger.debug("SyncPropertyTokenAccess::recheck: new=" + n[0] + " was=" + state + " - schedule reading");
				LoadResult lr = owner.context.getDataProvider().get(owner.accountUser.getBrief(), 
						new SyncTaskCallback(this)
				);
				request = lr.request;
				// A null cancel action means the provider answered synchronously, so the result is
				// parsed here and the state jumps straight past IN_PROGRESS.
				if (request == null) {
					// long operation completed instantly
					readAccount(lr.response);
					completion = account != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
					n[0] = account != null ? StatePropRead.SUCCEEDED : StatePropRead.FAILED;
					TLALogger.debug("SyncPropertyTokenAccess::recheck: new=" + n[0] + " was=" + state + " - got immediately");
				}
			}
			state = n[0];
			// Stored even when it is null, so the next recheck sees no selection change.
			scene = owner.accountUser.getBrief();
			
			notifyDependents();
		}
	}
	/**
	 * Parse the response and store the account, or null if not valid for uploads.
	 * @param r the response
	 */
	void readAccount(Response r) {
		Response p = Response.castTo(TLAAccount.class, r);
		TLAAccount a = null;
		if (!Response.isComplete(p)) {
			a = null;
		} else {
			a = owner.context.getApplication().getConnector().getAccountFor(((TLAAccount) p.payload).brief);
			// The account is looked up locally by the response's brief; an unusable one is treated
			// as no account.
			if (!TLAAccount.isAccountUsable(a, true)) {
				a = null;
			}
		}
		account = a;
	}

	/**
	 * Returns the user change request state.
	 * @return the state
	 */
	public StatePropRead getState() {
		return state;
	}
	/**
	 * Returns the user whose token request we are waiting for.
	 * @return the user
	 */
	public TLObjectBrief getScene() {
		return scene;
	}
	/**
	 * Returns the current account being used for uploads.
	 * @return the account
	 */
	public TLAAccount getAccount() {
		return account;
	}
}
