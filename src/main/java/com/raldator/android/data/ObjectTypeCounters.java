/*
 * Holds, for SCENE and VIDEO, a pair of int counter arrays, primary and secondary, each with
 * ObjectGenericSourceType.count slots starting at zero.
 */
package com.raldator.android.data;

import com.raldator.common.protocol.TLObjectType;

import java.util.EnumMap;

/**
 * Implements a fixed set of counters per object type.
 */
public class ObjectTypeCounters {
	@SuppressWarnings("ArrayAllocationInInitializer")
	public static class Counts {
		public final int[] primary = new int[ObjectGenericSourceType.count];
		public final int[] secondary = new int[ObjectGenericSourceType.count];
	}

	/**
	 * The constructor adds entries only for SCENE and VIDEO, so get for any other TLObjectType
	 * returns null unless an entry is added through this public field.
	 */
	public final EnumMap<TLObjectType, Counts> countersByType;

	public ObjectTypeCounters() {
		countersByType = new EnumMap<TLObjectType, Counts>(TLObjectType.class);
		countersByType.put(TLObjectType.SCENE, new Counts());
		countersByType.put(TLObjectType.VIDEO, new Counts());
	}
}
