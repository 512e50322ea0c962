/*
 * Runs the wrapped action once, clearing the field first so nested or repeated calls do nothing.
 */
package com.raldator.common.root;

public class OnceAction implements Action {
	
	public Action action;

	public OnceAction(Action action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action != null) {
			Action pending = action;
			this.action = null;
			pending.run();
		}
	}
}
