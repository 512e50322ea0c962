/*
 * Application object that builds the app's shared parts once in onCreate and hands them out
 * through getters. It creates the preferences, the API target and analytics tokens, the HTTP
 * client, the connector, analytics, hints and the data provider. It also registers receivers for
 * connectivity and storage broadcasts, which it forwards through onAppEvent. Activities and
 * services register and unregister themselves: the first registration starts the data provider's
 * sync, and the last unregistration cancels it. It also caches asset fonts and applies them to
 * views whose tags name a font.
 */
package com.raldator.android.app;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.ServiceWork;
import com.raldator.android.app.analytics.EngineMixpanel;
import com.raldator.android.common.protocol.PrefsAccountStorage;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DataListenerHost;
import com.raldator.android.data.impl.DataProviderImpl;
import com.raldator.android.hints.HintManager;
import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.flickr.FlickrConfig;
import com.raldator.common.root.NameValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;

/**
 * The application: creates the app's shared parts once and hands them out, and starts the data
 * provider while an activity or service is registered.
 */
public class TLAApplication extends Application {

    /**
     * This flag also gates ANIMATIONS_ENABLED, so animations are off below API level 12.
     */
    public static final boolean SDK_AT_LEAST_12 = Build.VERSION.SDK_INT >= 12;
    public static final boolean DEBUG = false;
    public static final boolean ANIMATIONS_ENABLED = SDK_AT_LEAST_12;
    public static final String[] OAUTH_SCOPES = {"profile", "email"};

    /**
     * Set in onCreate. The static applyAppFontsToView depends on it, so that method needs onCreate
     * to have run.
     */
    private static TLAApplication instance;

    private AppPreferences prefs;
    private AppCounters counters;
    private AppEndpoints endpoints;
    private TLHttpClient engineHttp;
    private TLAConnector connector;
    private DataProviderImpl dataProvider;
    private HintManager hintsManager;
    private FlickrConfig flickrProtocol;
    private EngineDebugReporter engineReportDebug;
    /**
     * Package-private, unlike the other parts, so code in this package can read it directly.
     */
    EngineReportAnalytics engineReportAnalytics;

    /** Registered activities and services, weakly held. */
    final ArrayList<WeakReference<Context>> entities = new ArrayList<>();
    private final EnumMap<AppFont, Typeface> fonts = new EnumMap<>(AppFont.class);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        engineReportDebug = new EngineDebugReporter(this);

        // The preferences come first because the API target below is read from them.
        prefs = new AppPreferences(this, "app");
        counters = new AppCounters(this, "counters");
        endpoints = new AppEndpoints();
        TLApiTarget target = TLApiTarget.fromCode(prefs.getPreferences().getString("api_target", null));
        // When fromCode gives no target for the stored api_target value, requests go to the
        // product target.
        endpoints.api = target != null ? target : TLApiTarget.PRODUCT;
        endpoints.mixpanelTarget = endpoints.api;
        // The analytics token follows the chosen target: the product token for PRODUCT and the
        // sandbox token for any other target.
        endpoints.mixpanelToken = getString(endpoints.api == TLApiTarget.PRODUCT ? R.string.mixpanel_token_product : R.string.mixpanel_token_sandbox);

        // The call counter is sized with one slot per ApiCallCounter constant.
        engineHttp = new TLHttpClient(TLALogger.getLogger(), new TLHttpCallCounter(ApiCallCounter.values().length));
        ProtocolContext protocolContext = new ProtocolContext(TLALogger.getLogger(),
                getString(R.string.api_consumer_key), getString(R.string.api_consumer_secret),
                new NameValue(getString(R.string.api_client_id_product), getString(R.string.api_client_secret_product)),
                new NameValue(getString(R.string.api_client_id_sandbox), getString(R.string.api_client_secret_sandbox)));
        // The connector is built before analytics, because EngineMixpanel reads the connector's
        // active type.
        connector = new TLAConnector(prefs.getSequenceStore(), protocolContext, new PrefsAccountStorage(this, "account"));
        flickrProtocol = new FlickrConfig(TLALogger.getLogger(), getString(R.string.api_consumer_key), getString(R.string.flickr_api_key));

        engineReportAnalytics = new EngineMixpanel(this, getString(R.string.mixpanel_token_product), endpoints.mixpanelToken,
                getString(R.string.api_client_id_product), getString(R.string.api_client_id_sandbox),
                endpoints.mixpanelTarget, prefs.isUseMediaPipeline(), connector.getTypeIfActive(false));
        prefs.addFeatureListener(new ConnectivityForwarder(this));
        connector.addListener(new LogoutTracker(this));
        hintsManager = new HintManager(this, "hints", new HintChangeForwarder(this));

        dataProvider = new DataProviderImpl(this);

        registerReceiver(new ExternalEventReceiver(this, AppExternalEvent.CONNECTIVITY_STATE_CHANGED), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter storage = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_EJECT);
        storage.addAction(Intent.ACTION_MEDIA_REMOVED);
        storage.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI, and a filter that names no scheme would not
        // match intents that carry data, so these storage actions would never arrive.
        storage.addDataScheme("file");
        registerReceiver(new ExternalEventReceiver(this, AppExternalEvent.STORAGE_STATE_CHANGED), storage);
    }

    // ----- the shared parts

    public TLAConnector getConnector() {
        return connector;
    }

    public DataProviderImpl getDataProvider() {
        return dataProvider;
    }

    public AppPreferences getPrefs() {
        return prefs;
    }

    public AppCounters getCounters() {
        return counters;
    }

    public TLHttpClient getEngineHttp() {
        return engineHttp;
    }

    public EngineReportAnalytics getEngineReportAnalytics() {
        return engineReportAnalytics;
    }

    public EngineReportDebug getEngineReportDebug() {
        return engineReportDebug;
    }

    public HintManager getHintsManager() {
        return hintsManager;
    }

    /** Where the app's requests go: the API target chosen by the api_target preference. */
    public AppEndpoints getDebugFeatures() {
        return endpoints;
    }

    public FlickrConfig getFlickrProtocol() {
        return flickrProtocol;
    }

    public boolean isDebugEnabled() {
        return prefs.isShowDebugMenu();
    }

    // ----- version

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        // If the package lookup fails, the name falls back to "" and the code below falls back to
        // 0.
        return info != null ? info.versionName : "";
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getWebUserAgent(WebSettings settings) {
        // The consumer key and version are appended to the platform's agent. For example, a
        // default agent plus a key of k and version 1.2 becomes "<default> k/1.2".
        return settings.getUserAgentString() + " " + getString(R.string.api_consumer_key) + "/" + getVersionName();
    }

    /** Lets a web view keep what it loads: its database and the HTTP cache. */
    public void enableAppCache(WebSettings settings, String name) {
        // The name is only logged; the settings are the same for every caller.
        TLALogger.debug("TLAApplication::enableAppCache: " + name);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    // ----- fonts

    public Typeface getAppFont(AppFont font) {
        Typeface typeface = fonts.get(font);
        // Each font is loaded from assets on first use and kept in the EnumMap, so later calls
        // return the same Typeface.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), font.mAssetPath);
            fonts.put(font, typeface);
        }
        return typeface;
    }

    /** Gives each text view in the tree whose tag names an app font that font. */
    public View applyAppFonts(View view) {
        // Only a TextView whose tag is a String is matched. The tag is compared with each font's
        // tag string resource, and when several match, the last one wins.
        if (view instanceof TextView && view.getTag() instanceof String) {
            for (AppFont font : AppFont.values()) {
                if (getString(font.mTagRes).equals(view.getTag())) {
                    ((TextView) view).setTypeface(getAppFont(font));
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Non-text groups are walked recursively, so every descendant is reached. The method
            // returns its argument so calls can be chained.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyAppFonts(group.getChildAt(i));
            }
        }
        return view;
    }

    public static View applyAppFontsToView(View view) {
        return instance.applyAppFonts(view);
    }

    public void setTitleView(View titleView) {
        applyAppFonts(titleView);
    }

    // ----- activities and services

    public void registerActivity(Context context) {
        register(context);
    }

    /** An activity that goes while the sync has work starts ServiceWork, which keeps the sync running until it is idle. */
    public void unregisterActivity(Context context) {
        // The service is started before this activity is removed, while the activity still counts
        // as registered.
        if (DataProviderImpl.isSyncAvailable(this)) startService(new Intent(this, ServiceWork.class));
        unregister(context);
    }

    public void registerService(Service service) {
        register(service);
    }

    public void unregisterService(Service service) {
        unregister(service);
    }

    private void register(Context context) {
        entities.add(new WeakReference<>(context));
        // Only the first entry starts sync. The size also counts entries whose referents were
        // already collected but not yet pruned.
        if (entities.size() == 1) {
            dataProvider.startSync();
        }
    }

    private void unregister(Context context) {
        // The list is walked backwards so removing an item does not skip the next one. It drops
        // every entry for this context, including duplicates, as well as entries already
        // collected.
        for (int i = entities.size() - 1; i >= 0; i--) {
            Context held = entities.get(i).get();
            if (held == null || held == context) {
                entities.remove(i);
            }
        }
        // Sync is cancelled only when no registration at all is left.
        if (entities.isEmpty()) {
            dataProvider.cancel();
        }
    }

    /** Hands an outside event to the data provider and to each registered listener. */
    public void onAppEvent(AppExternalEvent event, Intent intent, boolean topLevel) {
        // The data provider sees the event before any registered activity or service does.
        dataProvider.onExternalEvent(event, intent, topLevel);
        // The loop runs over a copy, so listeners that register or unregister during the callback
        // do not disturb the iteration.
        for (WeakReference<Context> ref : new ArrayList<>(entities)) {
            Context context = ref.get();
            if (context instanceof AppExternalEventListener) {
                ((AppExternalEventListener) context).onExternalEvent(event, intent, topLevel);
            }
        }
    }

    public boolean isLoaded() {
        return dataProvider.isLoaded();
    }

    public void addListener(DataListenerHost.Callback listener) {
        dataProvider.addListener(listener);
    }

    /** Nothing is held back: the preferences, counters and drafts are written as they change. */
    public void saveState() {
    }
}
