/*
 * Sends the checked URL and massId as query parameters to the tags endpoint with the default GET,
 * and hands the reply to UriInUseCheckSteps through execute.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestCheckUriInUse extends ResponseApiRequest {
    private String massId;
    String checkedUrl;


    public TLApiRequestCheckUriInUse(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.TAGS, target, "CheckURI");
    }

    public void setMassId(String massId) {
        this.massId = massId;
    }

    public void setUrl(String url) {
        checkedUrl = url;
    }

    protected void parseResponse() {
        UrlBuilder url = this.urlBuilder();
        // Parameters go into the builder's map, so build encodes them into the query; a null value
        // is sent as key= with no value.
        url.params.put("url", checkedUrl);
        url.params.put("massId", massId);
        this.addVersion(url.params);

        this.addAuthorization();
        this.url = url.build();
    }

    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        UriInUseCheckSteps guard = new UriInUseCheckSteps(this);
        TLRequestCompletion completion = this.execute(guard);
        // A successful check logs the request and response, without the post body.
        if (completion == TLRequestCompletion.SUCCESS) {
            this.dump(false);
        }
        return completion;
    }

    public enum Response implements LogFilter {
        IN_USE,
        NOT_FOUND;

        public boolean accepts(Logger context) {
            return true;
        }
    }


}
