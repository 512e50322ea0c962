/*
 * Maps TLObjectType values to their concrete classes and empty instances, and checks that an
 * object's class matches the type in its brief. Only SCENE and VIDEO are mapped; any other type,
 * or null, yields null.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Logger;

public class ObjectGenericUtils {

	//region TLObjectGeneric
	public static Class classForType( TLObjectType mType)
	{
		if(mType != null) {
			switch(mType) {
				case SCENE: return TLScene.class;
				case VIDEO: return TLVideo.class;
			}
		}
		return null;
	}
	public static TLObjectGeneric genericForType( TLObjectType mType)
	{
		if(mType != null) {
			switch(mType) {
				case SCENE: return TLScene.EMPTY;
				case VIDEO: return TLVideo.EMPTY;
			}
		}
		// will return NULL if mType in unknown
		return null;
	}
	/**
	 * Fails, logging when a logger is given, if the object is null, its type has no class, or it
	 * is not an instance of that class; a TLVideo whose brief says SCENE fails the last check.
	 */
	public static boolean isClassMatchesType( TLObjectGeneric object, Logger logger_) {
		if(object == null) {
			if(logger_ != null) logger_.debug("TLObjectGenericUtils::isObjectClassMatchesType: no object");
			return false;

		}
		TLObjectType mType = object.getBrief().mType;
		Class clazz = classForType(mType);

		if(clazz == null) {
			if(logger_ != null) logger_.debug("TLObjectGenericUtils::isObjectClassMatchesType: no class for type:" + mType + " obj:" + CommonUtils.describe(object));
			return false;
		}
		if(!clazz.isInstance(object)) {
			if(logger_ != null) logger_.debug("TLObjectGenericUtils::isObjectClassMatchesType: class[" + String.valueOf(object.getClass()) + "] doesn't macth type:" + mType + " obj:" + CommonUtils.describe(object));
			return false;
		}
		return true;
	}
	//endregion
}
