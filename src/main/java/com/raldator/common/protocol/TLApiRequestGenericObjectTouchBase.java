/*
 * Shared base for requests that touch a video or scene object. The object type picks the API at
 * construction and is kept, together with the object id, in protected fields. Response handling
 * goes to TouchBaseListener. The Response enum has two values, and every logger accepts each of
 * them.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public abstract class TLApiRequestGenericObjectTouchBase extends ResponseApiRequest {
    public static enum Response implements LogFilter
        { NOT_TOUCHED, TOUCHED;
        public static final long serialVersionUID = 1L;
        @Override
        public boolean accepts(Logger log) 
            { return true; }}

    /**
     * Maps VIDEO to VIDEO_TOUCH and SCENE to SCENE_TOUCH. A null type or any other type yields
     * null.
     */
    public static TLApi toApi(TLObjectType type) {
        TLApi api = null;
        if (type != null)
            switch (type) {
            case VIDEO:
                api = TLApi.VIDEO_TOUCH;
                break;
            case SCENE:
                api = TLApi.SCENE_TOUCH;
                break; }
        return api; }
    /**
     * The API is derived with toApi before super runs, so any type other than VIDEO or SCENE
     * reaches the parent constructor as a null API.
     */
    public TLApiRequestGenericObjectTouchBase(ProtocolContext context, TLApiTarget target, TLObjectType objType, String requestName)
        { super(context, toApi(objType), target, requestName);
            this.objectType = objType; }
    public void setObjectId(String objId)
        { this.objectId = objId; }

    protected String objectId;
    protected TLObjectType objectType;

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException
        { return this.execute(new TouchBaseListener(this)); } }
