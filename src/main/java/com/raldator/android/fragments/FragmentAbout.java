package com.raldator.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.WebViewActivity2;
import com.raldator.android.app.TLAApplication;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;

public class FragmentAbout extends FragmentSettingsBase {

	/**
	 * Each row stores one of these values as its ItemEntry data, and both click handling and
	 * binding switch on it, so a new value needs a row in buildItems and cases in both switches.
	 */
	static enum Item {
		VERSION,
		LEARN_MORE,
		HELP_CENTER,
		TERMS,
		COPYRIGHT,
		OPEN_SOURCE_LICENSES;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSticky(true);
		
		// Side menu.
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);

		// Action bar.
		actionBar.setTitleRes(R.string.about_title);

		// Build items.
		buildItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return registerView(inflater.inflate(R.layout.fragment_settings, container, false));
	}
	
	@Override
	public void onListItemClick(AbsListView parent, View v, int position, long id) {
		
		// The position indexes itemAdapter.items directly, so entries whose data is not an Item
		// fall through the instanceof check and do nothing.
		ItemEntry item = (ItemEntry) itemAdapter.items.get(position);
		if (item.data instanceof Item) {
			Item itemId = (Item)item.data;

	        TLAApplication app = getApp();
	        TLObjectBrief user = app.getConnector().getBriefIfActive(false);
	        // Any user target other than PRODUCT maps to SANDBOX; for example, no active user
	        // gives PRODUCT, and a user with a SANDBOX target gives SANDBOX.
	        TLApiTarget target = user == null || user.mTarget == TLApiTarget.PRODUCT ? TLApiTarget.PRODUCT : TLApiTarget.SANDBOX;

            switch (itemId) {
                case LEARN_MORE:
                    WebViewActivity2.showUrlFromFragment(this, new UrlBuilder(TLApi.WEBPAGE_LEARN_MORE.getUrl(target)).build(), null);
                    break;
                case HELP_CENTER:
                    WebViewActivity2.showUrlFromFragment(this, new UrlBuilder(TLApi.WEBPAGE_HELP_CENTER.getUrl(target)).build(), null);
                    break;
                case TERMS:
                    WebViewActivity2.showUrlFromFragment(this, new UrlBuilder(TLApi.WEBPAGE_TERMS.getUrl(target)).build(), null);
                    break;        	
                case OPEN_SOURCE_LICENSES:
                	// When isShowFindImageButton is on, the licenses_flickr.html asset is shown
                	// instead of licenses.html.
                	String url = app.getPrefs().isShowFindImageButton() ? "file:///android_asset/scene_html/licenses_flickr.html" : "file:///android_asset/scene_html/licenses.html";
                    WebViewActivity2.showFromFragment(this, new FragmentWebView.Params(url, getString(R.string.about_open_source_licenses_v2)), null);
                    break;
            }
		}
	}
	
	protected void buildItems() {
		// Clearing first lets buildItems run again without duplicating rows.
		itemAdapter.clearItems();

		itemAdapter.addDivider();
		// PROP2 rows get both a title and a right-hand value, which bindItemView fills for
		// VERSION.
		itemAdapter.addItem(ViewType.PROP2, Item.VERSION);
		
		itemAdapter.addDivider();
		itemAdapter.addItem(ViewType.SIMPLE, Item.LEARN_MORE);
		itemAdapter.addItem(ViewType.SIMPLE, Item.HELP_CENTER);
		itemAdapter.addItem(ViewType.SIMPLE, Item.TERMS);
		itemAdapter.addItem(ViewType.SIMPLE, Item.OPEN_SOURCE_LICENSES);
		itemAdapter.addItem(ViewType.PLAIN, Item.COPYRIGHT);
		
		// The adapter is notified once, after all rows are added.
		itemAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void bindItemView(int groupSection, ItemEntry item, View view) {
		Item itemId = (Item)item.data;
		switch (itemId) {
			case LEARN_MORE:
				titleView(view).setText(R.string.about_learnmore);
				break;
			case HELP_CENTER:
				titleView(view).setText(R.string.about_helpcenter);
				break;
			case TERMS:
				titleView(view).setText(R.string.about_terms);
				break;
			case OPEN_SOURCE_LICENSES:
				titleView(view).setText(R.string.about_open_source_licenses_v2);
				break;
			case VERSION:
				titleView(view).setText(R.string.about_version);
				TLAApplication app = getApp();
				// The about_version_value format receives the version name and the version code as
				// its two arguments.
				rightValueView(view).setText(getString(R.string.about_version_value, app.getVersionName(), app.getVersionCode()));
				break;
			case COPYRIGHT:
				titleView(view).setText(R.string.about_copyright);
				break;
		default:
			break;
		}
	}
}
