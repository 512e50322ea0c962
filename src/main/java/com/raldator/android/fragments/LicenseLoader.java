package com.raldator.android.fragments;

import static com.raldator.common.root.CommonUtils.isEmpty;
import static com.raldator.common.root.CommonUtils.nullIfEmpty;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.licenses.LicenseUtils;
import com.raldator.android.licenses.LicenseUtils.KnownItems;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosLicensesGet;
import com.raldator.common.protocol.flickr.TLFlickrLicense;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A helper class used to load and access licenses and license ids and to match license URIs
 * against the known licenses.
 *
 * It keeps the license index and the license ids string cached.
 */
public class LicenseLoader {
    private final LicenseHost host;

    /**
     * licenseIndex and licenseIds are rebuilt lazily and invalidated together. licenses holds the
     * default list and is built only once.
     */
    private String licenseIds;
    private android.support.v4.util.SparseArrayCompat licenseIndex;
    private ArrayList licenses;

    /**
     * response is the last complete, non-empty result. pendingRequest is the cancel action of an
     * in-flight load, and completion is that load's final code. The last two are package-visible
     * so LicenseRequestCallback can set them.
     */
    private Response response;
    Action pendingRequest;
    TLRequestCompletion completion;

    /**
     * Compiled on first use and cached by KnownItems ordinal, so each pattern is compiled once
     * across rebuilds.
     */
    private Pattern[] uriPatterns;
    private Pattern creativeCommonsPattern;

    public static interface LicenseHost {
        boolean isAvailable();
        TLAApplication getApplication();
    }

    /**
     * A helper object to store license search results.
     * It stores the license entry and its known license item.
     *
     * @see com.raldator.android.fragments.LicenseLoader#getLicense(int)
     */
    public static class LicenseEntry {
        public LicenseUtils.KnownItems knownItem;
        public TLFlickrLicense license;

        @Override
        public String toString() {
            return "{ f:" + license + ", k:" + knownItem + "}";
        }
    }

    public LicenseLoader(LicenseHost lh) {
        host = lh;
    }

    public void retry() {
        // Only a network error is cleared for another attempt. Any other recorded completion,
        // including SUCCESS, makes requestLicenses return without loading.
        if (completion == TLRequestCompletion.ERROR_NETWORK) {
            completion = null;
        }

        requestLicenses();
    }

    public void stop() {
        cancelRequest();
    }

    public void cancelRequest() {
        if (pendingRequest != null) {
            // Running the pending action cancels the load, and clearing the field lets a later
            // retry start a new one.
            pendingRequest.run();
            pendingRequest = null;
        }
    }

    /**
     * Provides the license entry for the given license id.
     *
     * @param id
     * @return null if id is unknown
     */
    public LicenseEntry getLicense(int id) {
        // Built lazily; after handleResponse invalidates the index, it stays null until one of the
        // getters runs.
        if (licenseIndex == null) {
            buildLicenseIndex();
        }

        // Returns null for an id that is not in the index.
        return (LicenseEntry) licenseIndex.get(id);
    }

    /**
     * Provides the ids of the licenses that are not plain copyright as a comma separated string.
     *
     * @return possibly empty string
     */
    public String getLicenseIds() {
        if (licenseIndex == null) {
            buildLicenseIndex();
        }

        return licenseIds;
    }

    /**
     * Loads license entries from {@link #response} or from the default {@link #licenses}
     * and populates {@link #licenseIndex} with all licenses and their known items.
     */
    private void buildLicenseIndex() {
        if (licenseIndex == null) {

            List list;
            // A stored response always wins over the defaults, and handleResponse only stores
            // responses with a non-empty list.
            if (response != null) {
                list = ((TLFlickrApiRequestPhotosLicensesGet.Response) response.payload).mList;
            } else {
                if (licenses == null) {
                    licenses = new ArrayList();
                    TLFlickrLicense.addDefaultLicenses(licenses);
                }
                list = licenses;
            }

            int N = list.size();

            licenseIndex = new android.support.v4.util.SparseArrayCompat(N);

            if (uriPatterns == null) {
                uriPatterns = new Pattern[KnownItems.values().length];
            }

            // append is fastest when the ids arrive in ascending order; out-of-order ids are still
            // inserted in sorted position, and a repeated id replaces the earlier entry.
            for (Object item : list) {
                TLFlickrLicense license = (TLFlickrLicense) item;

                LicenseEntry entry = new LicenseEntry();
                entry.license = license;

                if (!isEmpty(entry.license.mUri)) {

                    // The first matching KnownItems constant wins, in declaration order. Constants
                    // without a URI pattern are never matched here.
                    for (KnownItems known : KnownItems.values()) {
                        // skip default items
                        if (known.mUriPattern == null) {
                            continue;
                        }

                        Pattern pattern = uriPatterns[known.ordinal()];
                        if (pattern == null) {
                            pattern = uriPatterns[known.ordinal()] = Pattern.compile(known.mUriPattern);
                        }

                        if (pattern.matcher(entry.license.mUri).matches()) {
                            entry.knownItem = known;
                            break;
                        }
                    }

                    if (entry.knownItem == null) {

                        if (creativeCommonsPattern == null) {
                            creativeCommonsPattern = Pattern.compile("https?://creativecommons\\.org/licenses/.*");
                        }

                        if (creativeCommonsPattern.matcher(entry.license.mUri).matches()) {
                            entry.knownItem = KnownItems.CREATIVE_COMMONS_BY;
                        } else {
                            entry.knownItem = KnownItems.COPYRIGHT;
                        }
                    }

                } else {
                    entry.knownItem = KnownItems.COPYRIGHT;
                }

                licenseIndex.append(entry.license.mId, entry);
            }

        }

        if (licenseIds == null) {

            // Before any response arrives, the saved preference string is reused instead of being
            // recomputed from the defaults. After a response, the string is always recomputed and
            // saved.
            if (response == null) {
                licenseIds = nullIfEmpty(host.getApplication().getPrefs().getFlickrLicenses());
            }

            if (licenseIds == null) {

                StringBuilder sb = new StringBuilder();

                int K = licenseIndex.size();
                for (int i = 0; i < K; i++) {
                    LicenseEntry entry = (LicenseEntry) licenseIndex.valueAt(i);

                    if (entry.knownItem != KnownItems.COPYRIGHT) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(entry.license.mId);
                    }
                }

                licenseIds = sb.toString();
                host.getApplication().getPrefs().setFlickrLicenses(licenseIds);
            }
        }
    }

    private void requestLicenses() {

        // Nothing is requested when the host is unavailable, a load is already running, or a
        // completion is already recorded.
        if (!host.isAvailable() || pendingRequest != null || completion != null) {
            return;
        }

        LoadResult rr = host.getApplication().getDataProvider().getFlickrPhotoLicenses(new LicenseRequestCallback(this));

        pendingRequest = rr.request;

        // A null request means the provider answered synchronously: a response counts as SUCCESS,
        // a missing one as ERROR_INTERNAL, and the result is handled at once.
        if (pendingRequest == null) {
            completion = rr.response != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;

            handleResponse(rr.response);
        }
    }

    void handleResponse(Response res) {

        res = Response.castTo(TLFlickrApiRequestPhotosLicensesGet.Response.class, res);

        if (Response.isComplete(res)) {

            if (!isEmpty(((TLFlickrApiRequestPhotosLicensesGet.Response) res.payload).mList)) {

                // When the same payload is delivered again, the cached index and ids are kept.
                if (!Response.samePayload(response, res)) {
                    response = res;

                    licenseIndex = null;
                    licenseIds = null;
                }

            }
        }
    }
}
