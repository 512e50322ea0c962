/*
 * Base for logging requests. It holds a user id, event name, timestamp and dirty flag in protected
 * fields, but none of them is read in this class. processResponse ignores the body and classifies
 * only the HTTP status into SUCCEEDED, BUSY or FAILED. It always reports SUCCESS, and it dumps the
 * request when the result is FAILED.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

public abstract class TLApiRequestLogBase extends ResponseApiRequest {
    public TLApiRequestLogBase(ProtocolContext context, TLApi api, TLApiTarget target,
                               String requestName)
        { super(context, api, target, requestName); }
    public void setUserId(String userId)
        { this.userId = userId; }
    public void setEventName(String eventName)
        { this.eventName = eventName; }
    public void setTimestamp(long timestamp)
        { this.timestamp = timestamp; }
    public void setDirty(boolean dirty)
        { this.dirty = dirty; }

    /**
     * Every logger accepts each of the three values.
     */
    public enum Response implements LogFilter 
        { SUCCEEDED, FAILED, BUSY;
        @Override
        public boolean accepts(Logger log) 
            { return true; }};


    /**
     * Set through the setters, but not read in this class.
     */
    protected String userId;
    protected String eventName;
    protected long timestamp;
    protected boolean dirty;


    @Override
    protected TLRequestCompletion processResponse() {
        // The completion is SUCCESS whatever the status, so callers must read the outcome from the
        // response.
        this.response = fromStatusCode(this.statusCode);
        if (this.response == Response.FAILED)
            this.dump(true);
        return TLRequestCompletion.SUCCESS; }

    /**
     * 200 maps to SUCCEEDED, any 5xx such as 503 maps to BUSY, and everything else maps to FAILED,
     * including other 2xx codes such as 201 and 4xx codes such as 404.
     */
    public static Response fromStatusCode(int code)
        { Response response = Response.FAILED;
        switch (code) {
        case 200:
            response = Response.SUCCEEDED;
            break;
        default:
            // server errors are reported as busy
            if (code / 100 == 5)
                response = Response.BUSY;
            break; }
        return response;}
}
