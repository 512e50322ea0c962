/*
 * Lifecycle state machine for a controller whose subclasses override onCreate, onActivate,
 * onDeactivate and onDestroy. moveToState walks one state at a time up from INITIAL through
 * CREATED to ACTIVATED or down to DESTROYED, calling the hook for each step passed. DESTROYED is
 * final and INITIAL cannot be re-entered. A movingState flag rejects calls made from inside a
 * hook. The destroying flag is true only while a downward move to DESTROYED runs, and isAlive
 * reports false during that time.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;

public abstract class HelperViewController {

    protected final String tag;

    /**
     * Declaration order matters: moveToState compares ordinals, with DESTROYED lowest and
     * ACTIVATED highest.
     */
    public enum State {
        DESTROYED,
        INITIAL,
        CREATED,
        ACTIVATED
    }
    private State state = State.INITIAL;
    /**
     * Set for the whole of moveToState, so a call made from inside a hook returns false without
     * changing state.
     */
    private boolean movingState;
    /**
     * True only during a move to DESTROYED; the finally block in moveToState resets it.
     */
    private boolean destroying;

    public HelperViewController(String tag) {
        this.tag = tag;
    }

    public final boolean isDestroying() {
        return destroying;
    }

    public final boolean isActivated() {
        return state == State.ACTIVATED;
    }

    public final boolean isAlive() {
        // Returns false while onDeactivate or onDestroy run during a move to DESTROYED, even
        // before state reaches DESTROYED.
        return (state != State.DESTROYED && !destroying);
    }

    // Steps through the intermediate states, calling the matching callbacks;
    // returns false when the move is rejected or there is nothing to do
    public final boolean moveToState(State newState) {

        boolean result = false;

        TLALogger.debug("HelperViewController::moveToState: [" + tag + "] new=" + newState + " st=" + state + " destroying=" + destroying + " in=" + movingState);

        // A nested call returns false and leaves the running move untouched.
        if (movingState) {
            TLALogger.debug("HelperViewController::moveToState: [" + tag + "] in the middle of moving state");
        }
        else try {

            movingState = true;

            if (newState == null) {
                TLALogger.debug("HelperViewController::moveToState: [" + tag + "] no new state");
            }
            else if (newState == state) {
                // already there
            }
            else if (state == State.DESTROYED) {
                TLALogger.debug("HelperViewController::moveToState: [" + tag + "] no return from destroyed state");
            }
            else if (newState == State.INITIAL) {
                TLALogger.debug("HelperViewController::moveToState: [" + tag + "] no way to initial state");
            }
            else if (newState.ordinal() > state.ordinal()) {
                // gaining

                result = true;

                // The cases have no break, so control falls through: from INITIAL toward ACTIVATED
                // it sets CREATED and calls onCreate, then sets ACTIVATED and calls onActivate.
                switch(state) {

                    case DESTROYED:
                        // this never happens because it was filtered before by state check
                        break;

                    case INITIAL:
                        if (newState.ordinal() > State.INITIAL.ordinal()) {

                            TLALogger.debug("HelperViewController::moveToState: [" + tag + "] creating");

                            // State is assigned before the hook runs, so the hook already sees the
                            // new state.
                            state = State.CREATED;
                            onCreate();
                        }
                    case CREATED:

                        if (newState.ordinal() > State.CREATED.ordinal()) {

                            TLALogger.debug("HelperViewController::moveToState: [" + tag + "] activating");

                            state = State.ACTIVATED;
                            onActivate();
                        }
                    case ACTIVATED:
                        break;
                }
            }
            else {
                // slowing down

                result = true;

                // Set before any hook, so isAlive is false inside onDeactivate and onDestroy
                // during a destroy; for a move to CREATED it stays false.
                destroying = (newState == State.DESTROYED);

                // Falls through in the same way: ACTIVATED to DESTROYED calls onDeactivate then
                // onDestroy, while ACTIVATED to CREATED stops after onDeactivate.
                switch(state) {

                    case DESTROYED:
                        // this never happens because it was filtered before by state check
                        break;

                    case ACTIVATED:
                        if (newState.ordinal() < State.ACTIVATED.ordinal()) {

                            TLALogger.debug("HelperViewController::moveToState: [" + tag + "] deactivating");

                            state = State.CREATED;
                            onDeactivate();
                        }
                    case CREATED:
                        if (newState.ordinal() < State.CREATED.ordinal()) {

                            TLALogger.debug("HelperViewController::moveToState: [" + tag + "] destroying");

                            destroying = true;

                            state = State.DESTROYED;
                            onDestroy();
                        }
                    case INITIAL:
                        // From INITIAL a move to DESTROYED sets the state with no hook, because
                        // onCreate never ran.
                        if (newState.ordinal() < State.INITIAL.ordinal())
                            state = State.DESTROYED;
                        break;
                }
            }
        }
        finally {

            // Runs even if a hook throws, so neither flag stays set; a state assigned before the
            // throwing hook is kept.
            movingState = false;
            destroying = false;
        }

        return result;
    }

    protected void onCreate() {
    }

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    protected void onDestroy() {
    }
}
