package com.raldator.common.protocol;

import com.raldator.common.http.HttpRequestData;
import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.root.RequestContext;
import com.raldator.common.root.ResponseChecks;
import com.raldator.common.root.ResponseKind;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Deletes a video by id; a missing video also counts as a successful deletion.
 */
public class TLApiRequestVideoDelete extends TLApiRequest<TLApiRequestVideoDelete.Response> {
    private String videoId;

    public TLApiRequestVideoDelete(TLApiSession session, TLApiTarget target) {
        super(session, TLApi.VIDEO, target, "Delete");
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    protected void prepareRequest() {
        requestType = TLHttpRequestType.DELETE;

        // The request URL is built from the video id, which must be set before the request is
        // prepared.
        HttpRequestData data = createRequestData(videoId);
        setUrl(data.url);

        prepareParams();

        body = data.buildBody();
    }

    @Override
    protected TLRequestCompletion parseResponse() throws Exception {
        TLRequestCompletion completion;

        // Only status 200 is taken as a direct success; every other code goes through the shared
        // result rules.
        if (statusCode == 200) {
            response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;
        } else {
            completion = applyRules(new RequestResultRules.RulesConfigurer() {
                @Override
                public void configure(RequestResultRules.RuleBuilder builder) {
                    builder
                            .addValidator(new ResponseChecks.ResponseValidator() {
                                @Override
                                public boolean validate() {
                                    // everything is fine
                                    return true;
                                }
                            });
                }
            });

            // check not found (treat as success)
            if (errorResponse != null && "not_found".equals(errorResponse.errorCode)) {
                response = Response.NOT_FOUND;
                completion = TLRequestCompletion.SUCCESS;
            }
        }

        return completion;
    }

    /**
     * Both outcomes are accepted in any request context.
     */
    public static enum Response implements ResponseKind {
        SUCCEEDED, NOT_FOUND;

        @Override
        public boolean accepts(RequestContext context) {
            return true;
        }
    }
}
