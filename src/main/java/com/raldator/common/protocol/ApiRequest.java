/*
 * Base for API requests: it names the request, keeps the protocol context, endpoint and target,
 * and gives subclasses helpers that, while the request is built, add the version and client id
 * parameters and a bearer Authorization header. ApiRequestExecution is the JSON binder for a
 * response; its root always has an "error" child and gets at most one results node. An
 * ExecutionStep receives that execution so each request can register its own result parser.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpRequest;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.NameValue;
import com.raldator.common.root.TLReaderJson;

import java.util.Map;

/**
 * The base class for requests handled by the API.
 */
public abstract class ApiRequest extends TLHttpRequest {

    public final ProtocolContext protocolContext;
    public final TLApi api;
    public final TLApiTarget target;

    /**
     * Null until setAccessToken is called; addAuthorization rejects a null or empty token.
     */
    protected String accessToken;

    /**
     * GetVideoRequest reads its code after execution to map errors to result codes.
     */
    protected ErrorDetails errorDetails;


    public ApiRequest(ProtocolContext context, TLApi api, TLApiTarget scope, String type) {
        super(context.logger, createName(api, type));
        protocolContext = context;
        this.api = api;
        target = scope;
        // The inherited cookie field carries the consumer key from the context.
        this.cookie = protocolContext.getConsumerKey();
        setExtraFlags(TLHttpCallCounter.EMPTY);
    }

    /**
     * Example: type "Get" gives "TLAPI:Get " plus the api's string form; a null type drops both
     * the type and the space.
     */
    private static String createName(TLApi api, String type) {
        StringBuilder builder = new StringBuilder();
        builder.append("TLAPI:");
        if (null != type) {
            builder.append(type).append(' ');
        }
        builder.append(api);
        return builder.toString();
    }

    public final ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    protected final UrlBuilder newUrlBuilder() {
        return new UrlBuilder(api.getUrl(target));
    }

    /**
     * The arguments go to api.getUrl; subclasses pass a video, channel, scene or content id here.
     */
    protected final UrlBuilder urlBuilder(Object... formatArguments) {
        return new UrlBuilder(api.getUrl(target, formatArguments));
    }

    /**
     * The consumer secret is sent as "v" only when it is non-empty, otherwise the parameter is
     * left out.
     */
    protected final void addVersion(Map params) {
        String version = protocolContext.getConsumerSecret();
        if (!CommonUtils.isEmpty(version)) {
            params.put("v", version);
        }
    }


    /**
     * client_id always comes from the target config's key; client_secret, the config's value, is
     * added only when addSecret is true.
     */
    protected final void addClientCredentials(Map params, boolean addSecret) {
        NameValue clientConfig = protocolContext.getTargetConfig(target);
        params.put("client_id", clientConfig.key);

        if (addSecret) {
            params.put("client_secret", clientConfig.value);
        }
    }

    public final void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Throws IllegalAccessError naming the request when no token is set, so setAccessToken must be
     * called before the request is built.
     */
    protected final void addAuthorization() {
        if (null == accessToken || accessToken.isEmpty()) {
            throw new IllegalAccessError("[" + name + "] - no access token");
        }

        headers.put("Authorization", "Bearer " + accessToken);
    }

    protected static interface ExecutionStep {
        void execute(ApiRequestExecution execution);
    }


    protected static class ApiRequestExecution extends JsonBinder {

        final ApiRequest request;
        Node results;
        String resultsKey = "results";
        ResultHandler resultHandler;

        public interface ResultHandler {
            void handle(TLReaderJson.JsonObject results);
        }

        public ApiRequestExecution(ApiRequest request) {

            super(request.context);

            this.request = request;

            // The root must exist before the "error" child can be added to it.
            setRoot(new OAuthCallbackHandler(this));
            getRoot().addObjectChild("error", new ErrorResponseParser(this));
        }

        public void setResults(Node results) {
            setResults(results, "results");
        }

        /**
         * Throws on a second registration of any kind, or when the key is empty.
         */
        public void setResults(Node results, String resultsKey) {
            if (null != this.results) {
                throw new IllegalArgumentException("Results already set!");
            }

            if (CommonUtils.isEmpty(resultsKey)) {
                throw new IllegalArgumentException("No results key!");
            }

            this.resultsKey = resultsKey;
            this.results = results;

            getRoot().addObjectChild(this.resultsKey, results);
        }

        /**
         * Binds under the current resultsKey, normally "results", and does not check that key.
         */
        public void setResultsArray(Node results) {
            if (null != this.results) {
                throw new IllegalArgumentException("Results already set!");
            }

            this.results = results;
            getRoot().addArrayChild(resultsKey, results);
        }

        public void addResultItem(Node resultItem) {
            if (null != this.results) {
                throw new IllegalArgumentException("Results already set!");
            }

            // A node from createRootNode becomes the array container and the item its unnamed
            // element; results is now set, so a second call throws.
            results = getRoot().addArrayChild(resultsKey, createRootNode());

            results.addObjectChild(null, resultItem);
        }

        public void setResultHandler(ResultHandler resultHandler) {
            this.resultHandler = resultHandler;
        }
    }

}
