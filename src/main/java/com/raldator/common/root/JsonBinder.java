/*
 * Binds a parsed JSON object onto a tree of Node objects and walks that tree depth first, letting
 * each node inspect the value it is bound to in isSatisfied. The tree is built with setRoot and
 * addObjectChild or addArrayChild; attaching records every node in the binder's list, so parse can
 * clear all bindings before and after each run. Object children are found by member name, while an
 * array-bound node binds each element in turn to its first child. A node whose isSatisfied returns
 * true ends the walk with true.
 */
package com.raldator.common.root;

import com.raldator.common.root.TLReaderJson.JsonArray;
import com.raldator.common.root.TLReaderJson.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;

public class JsonBinder {

	/**
	 * One position in the binding tree; subclasses decide in isSatisfied what to do with the value
	 * currently bound.
	 */
	public static abstract class Node {

		private JsonBinder binder;
		private Node parent;
		private String name;
		private boolean arrayChild;
		private ArrayList children;
		/**
		 * At most one of objectValue and array is set at a time; both null means the node is
		 * unbound.
		 */
		private TLReaderJson.JsonObject objectValue;
		private com.raldator.common.root.TLReaderJson.JsonArray array;
		// -1 until the node has been checked for satisfaction, then the next child index
		private int index = -1;

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{name:[");
			builder.append(name);
			builder.append("], aa:");
			builder.append(arrayChild);
			builder.append(", c.cnt:");
			builder.append(children != null ? Integer.valueOf(children.size())
					: Integer.valueOf(0));
			builder.append(", o:");
			builder.append(objectValue != null);
			builder.append(", a:");
			builder.append(array != null);
			builder.append(", st:");
			builder.append(index);
			builder.append("}");
			return builder.toString();
		}

		private void reset() {
			objectValue = null;
			array = null;
			index = -1;
		}

		/**
		 * Clears this node and its whole subtree, so nothing below it keeps a binding from an
		 * earlier walk.
		 */
		private void resetRecursive() {
			reset();
			if (children != null) {
				Node child;
				for (Iterator iterator = children.iterator(); iterator
						.hasNext(); child.resetRecursive())
					child = (Node) iterator.next();

			}
		}

		private boolean isBound() {
			return objectValue != null || array != null;
		}

		private void bindObject(TLReaderJson.JsonObject item) {
			objectValue = item;
			array = null;
			index = -1;
		}

		private void bindArray(com.raldator.common.root.TLReaderJson.JsonArray item) {
			objectValue = null;
			array = item;
			index = -1;
		}

		/**
		 * Returns the current index and then advances it, so the first call after binding yields
		 * -1.
		 */
		private int nextIndex() {
			return index++;
		}

		public final boolean isArrayBound() {
			return array != null;
		}

		public final TLReaderJson.JsonObject getObject() {
			if (objectValue == null)
				throw new IllegalStateException((new StringBuilder())
						.append("No object bound[").append(this).append("]!")
						.toString());
			else
				return objectValue;
		}

		public final com.raldator.common.root.TLReaderJson.JsonArray getArray() {
			if (array == null)
				throw new IllegalStateException((new StringBuilder())
						.append("No array bound[").append(this).append("]!")
						.toString());
			else
				return array;
		}

		public abstract boolean isSatisfied();

		public boolean isLeaf() {
			return false;
		}

		public final boolean isAttached() {
			return binder != null || parent != null;
		}

		/**
		 * Joins this node and its existing children to the binder and its node list; children
		 * added later are joined by addChild.
		 */
		private void attach(JsonBinder binder) {
			if (binder == null)
				throw new IllegalArgumentException("No owner to set!");
			if (this.binder != null)
				throw new IllegalArgumentException("Owner already set!");
			this.binder = binder;
			this.binder.nodes.add(this);
			if (children != null) {
				Node child;
				for (Iterator iterator = children.iterator(); iterator
						.hasNext(); child.attach(binder))
					child = (Node) iterator.next();

			}
		}

		private Node addChild(String name, boolean arrayChild,
				Node childNode) {
			// Children of an array child are matched to elements by position, so only they may go
			// without a name.
			if (!this.arrayChild && (name == null || name.isEmpty()))
				throw new IllegalArgumentException(
						"No child node name specidied!");
			if (childNode == null)
				throw new IllegalArgumentException("No child node provided");
			if (childNode.isAttached())
				throw new IllegalArgumentException("Child node was already added!");
			if (children == null)
				children = new ArrayList();
			childNode.parent = this;
			childNode.name = name;
			childNode.arrayChild = arrayChild;
			children.add(childNode);
			if (binder != null)
				childNode.attach(binder);
			return childNode;
		}

		public final Node addObjectChild(String name,
				Node childNode) {
			return addChild(name, false, childNode);
		}

		public final Node addArrayChild(String name,
				Node childNode) {
			return addChild(name, true, childNode);
		}

		/**
		 * Runs a separate walk that binds targetNode to this node's own object, not to a named
		 * member, then unbinds the target's subtree even if the walk throws; this node must be
		 * bound to an object.
		 */
		protected final boolean bindChild(Node targetNode) {
			if (targetNode == null)
				throw new IllegalArgumentException("No child node provided");
			if (children == null || !children.contains(targetNode))
				throw new IllegalArgumentException((new StringBuilder())
						.append("Not my child: ").append(targetNode).toString());
			if (!isBound())
				throw new IllegalArgumentException("Not bound");
			if (isArrayBound())
				throw new IllegalArgumentException("Bound to array");
			boolean flag;
			try {
				flag = binder.bindNode(getObject(), targetNode);
			} finally {
				targetNode.resetRecursive();
			}
			return flag;
		}
	}

	private final Logger logger;
	private Node root;
	private final ArrayList nodes;

	public JsonBinder(Logger outputLog) {
		logger = outputLog;
		nodes = new ArrayList();
	}

	public Node getRoot() {
		return root;
	}

	public Node setRoot(Node node) {
		if (root != null)
			throw new IllegalArgumentException("Root node already set!");
		if (node == null)
			throw new IllegalArgumentException("No node provided");
		if (node.isAttached())
			throw new IllegalArgumentException("Node was already added!");
		root = node;
		root.attach(this);
		return root;
	}

	public static Node createRootNode() {
		return new RootNode();
	}

	/**
	 * Clears every node before and after the walk, so a finished or failed parse leaves no
	 * bindings behind; any error is logged together with the text and thrown on unchanged.
	 */
	public void parse(String s) {
		if (s == null || s.isEmpty())
			throw new IllegalArgumentException("No text specified!");
		if (root == null)
			throw new IllegalArgumentException("No root node set!");
		try {
			resetAll();
			TLReaderJson parser = new TLReaderJson(s);
			JsonObject jo = parser.parse();
			bindNode(jo, root);
		} catch (Throwable e) {
			logger.error("failed while parsing[" + s + "]", e);
			throw rethrow(e);
		} finally {
			resetAll();
		}
	}

	private void resetAll() {
		for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			node.reset();
		}
	}

	/**
	 * The start node must belong to this binder and be unbound. An index of -1 means the node was
	 * just bound, so isSatisfied is asked once; each later step tries the next child, and a node
	 * with none left is reset and control goes back to its parent. Returns false once the start
	 * node itself runs out.
	 */
	public final boolean bindNode(JsonObject root,
			Node node) {
		if (root == null)
			throw new IllegalArgumentException("no json object");
		if (node == null)
			throw new IllegalArgumentException("no node");
		if (node.binder != this)
			throw new IllegalArgumentException("node not connected to me");
		if (node.isBound())
			throw new IllegalArgumentException("node already bound");
		node.bindObject(root);
		// depth-first walk: descend into each child found in the json, skip
		// missing ones, and go back up once a node's children are exhausted
		for (Node currNode = node; currNode != null;) {
			// E.g. a RootNode with plain children "a" and "b" on {"b":{}}: index -1 asks
			// isSatisfied, index 0 finds no "a" and moves on, index 1 binds "b" and descends, "b"
			// runs out and returns to the root, and index 2 ends the walk with false.
			int childIdx = currNode.nextIndex();
			if (childIdx == -1) {
				if (currNode.isSatisfied())
					return true;
				else
					childIdx = currNode.nextIndex();
			}
			boolean handled = false;
			if (!currNode.isArrayBound()) {
				if (currNode.children == null
						|| childIdx >= currNode.children.size())
					handled = false;
				else {
					Node child = (Node) currNode.children.get(childIdx);
					handled = true;
					// When the member is not an array or is missing, the same child is tried below
					// as an object.
					if (child.arrayChild) {
						JsonArray array = currNode.objectValue
								.getArray(child.name);
						if (array != null) {
							child.bindArray(array);
							currNode = child;
							continue;
						}
					}
					JsonObject childObj = currNode.objectValue
							.getObject(child.name);
					// A missing member leaves currNode in place, so the next pass moves on to the
					// following child.
					if (childObj != null) {
						child.bindObject(childObj);
						currNode = child;
					}
				}
			} else if (currNode.children == null)
				handled = false;
			else if (childIdx >= currNode.array.size())
				handled = false;
			else {
				// The first child is the template for every element, and childIdx is the element
				// position, so elements 0, 1 and 2 each rebind that same child in turn.
				Node child = (Node) currNode.children.get(0);
				handled = true;
				if (child.arrayChild) {
					JsonArray arrArray = currNode.array.getArray(childIdx);
					if (arrArray != null) {
						child.bindArray(arrArray);
						currNode = child;
						continue;
					}
				}
				JsonObject childObj = currNode.array.getObject(childIdx);
				if (childObj != null) {
					child.bindObject(childObj);
					currNode = child;
				}
			}
			if (!handled) {
				// A leaf that has run out of children ends the whole walk with true.
				if (currNode.isLeaf())
					return true;
				// Clearing the binding lets the node be bound afresh, for instance by the next
				// array element.
				currNode.reset();
				if (currNode == node)
					return false;
				currNode = currNode.parent;
			}
		}

		return false;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex;
	}

}
