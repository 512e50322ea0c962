/*
 * Pairs a result code with the object it refers to and validates the pair as a LevelFilter;
 * describe and toString print both parts, with describe going through CommonUtils for the object.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;

public class TLApiObjectGenericResponse implements LevelFilter, Describable, Serializable {

    public static final long serialVersionUID = 41L;

    public TLApiCodeGetObject mCode;
    public TLObjectGeneric mObj;

    @Override
    public String toString() {
        return "{code:" + this.mCode + ", obj:" + this.mObj + "}";
    }

    @Override
    public String describe() {
        return "{code:" + this.mCode + ", obj:" + CommonUtils.describe(this.mObj) + "}";
    }

    @Override
    public boolean accepts(Logger context) {
        return this.acceptsAtLevel(context, 0);
    }

    /**
     * A null code fails, and a non-success code passes only with no object. SUCCEEDED needs an
     * object that is not a placeholder and that passes its own check. The flags argument is not
     * used, and each rejection is logged only when a Logger is given.
     */
    @Override
    public boolean acceptsAtLevel(Logger context, int flags) {
        if (this.mCode == null) {
            if (context != null) {
                context.debug("TLApiObjectGenericResponse::isValidWithOptions: no code:" + CommonUtils.describe(this));
            }
            return false;
        } else {
            // e.g. NOT_FOUND with a null mObj skips every rejection, reaches the final return and
            // is valid.
            if (this.mCode != TLApiCodeGetObject.SUCCEEDED) {
                if (this.mObj != null) {
                    if (context != null) {
                        context.debug("TLApiObjectGenericResponse::isValidWithOptions: failed with obj:" + CommonUtils.describe(this));
                    }
                    return false;
                }
            } else {
                if (this.mObj == null) {
                    if (context != null) {
                        context.debug("TLApiObjectGenericResponse::isValidWithOptions: success - no obj:" + CommonUtils.describe(this));
                    }
                    return false;
                }

                // A success whose object is the placeholder is rejected.
                if (this.mObj.isPlaceholder()) {
                    if (context != null) {
                        context.debug("TLApiObjectGenericResponse::isValidWithOptions: success - obj no value:" + CommonUtils.describe(this));
                    }
                    return false;
                }

                // The object is checked through CommonUtils at level 0 with the same Logger, so
                // its own rules decide this last case.
                if (!CommonUtils.acceptsAtLevel((LevelFilter) this.mObj, context, 0)) {
                    if (context != null) {
                        context.debug("TLApiObjectGenericResponse::isValidWithOptions: success - invalid object:" + CommonUtils.describe(this));
                    }
                    return false;
                }
            }

            return true;
        }
    }

}
