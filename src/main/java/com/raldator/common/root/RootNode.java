/*
 * Binder node that is never satisfied, so the walk continues into its children.
 */
package com.raldator.common.root;

final class RootNode extends JsonBinder.Node {
	public boolean isSatisfied() {
		return false;
	}
}
