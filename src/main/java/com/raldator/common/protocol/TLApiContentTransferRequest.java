/*
 * Shared base for requests on the UPLOAD_CONTENT_TRANSFER endpoint; contentId is set before
 * building and used by subclasses as the URL argument.
 */
package com.raldator.common.protocol;

public abstract class TLApiContentTransferRequest extends ResponseApiRequest {

    protected String contentId;

    public TLApiContentTransferRequest(ProtocolContext context, TLApiTarget target, String type) {
        super(context, TLApi.UPLOAD_CONTENT_TRANSFER, target, type);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

}
