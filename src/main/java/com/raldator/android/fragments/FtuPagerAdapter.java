/*
 * Supplies the four first-run pages to the pager. Indices 0 to 2 are image pages, each with a
 * picture and a subtitle picked by position % 3. The last index is the sign-up page, whose terms,
 * login, email and Google controls each get a listener that holds this adapter. Each page view
 * serves as its own key object, so isViewFromObject compares identity and destroyItem removes that
 * view from the container.
 */
package com.raldator.android.fragments;

import android.content.res.Configuration;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;

class FtuPagerAdapter extends android.support.v4.view.PagerAdapter {

    final FirstTimeUserFragment owner;

    FtuPagerAdapter(FirstTimeUserFragment owner) {
        this.owner = owner;
    }

    @Override
    public int getCount() {
        // Fixed at four; the fragment and its listeners treat index getCount() - 1 as the sign-up
        // page.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;

        if (position == this.getCount() - 1) {
            page = View.inflate(container.getContext(), R.layout.ftu_page_signup, null);

            TextView terms = (TextView) page.findViewById(R.id.ftu_btn_terms);
            // Both link labels come from HTML-formatted string resources and are shown as styled
            // text.
            terms.setText(Html.fromHtml(this.owner.getString(R.string.ftu_page_signup_btn_terms)));
            ViewUtils.setClickListenerCompat(terms, new TermsClickListener(this));

            TextView login = (TextView) page.findViewById(R.id.ftu_btn_login);
            login.setText(ViewUtils.fromHtmlSafe(this.owner.getString(R.string.ftu_page_signup_btn_login)));
            ViewUtils.setClickListenerCompat(login, new LoginClickListener(this));

            ViewUtils.setClickListenerCompat(page.findViewById(R.id.ftu_btn_email), new EmailSignUpClickListener(this));
            ViewUtils.setClickListenerCompat(page.findViewById(R.id.ftu_btn_google), new GoogleSignUpClickListener(this));
        }
        else {
            page = View.inflate(container.getContext(), R.layout.ftu_page_image, null);
            ImageView image = (ImageView) page.findViewById(R.id.ftu_page_image);
            TextView text = (TextView) page.findViewById(R.id.ftu_page_text);
            int imgId, strId;
            // Positions 0, 1 and 2 map to the first, second and third image with their subtitles.
            switch (position % 3) {
                case 0:
                    imgId = R.drawable.ftu_page_1;
                    strId = R.string.ftu_page_image_1;
                    break;
                case 1:
                    imgId = R.drawable.ftu_page_2;
                    strId = R.string.ftu_page_image_2;
                    break;
                case 2:
                    imgId = R.drawable.ftu_page_3;
                    strId = R.string.ftu_page_image_3;
                    break;
                default:
                    imgId = 0;
                    strId = 0;
                    break;
            }
            image.setImageResource(imgId);
            text.setText(strId);

            // In landscape, each subtitle is given at least the width of the widest line among all
            // three subtitles, as computed by the fragment.
            if (this.owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (this.owner.maxTextWidth > 0) {
                    text.setMinWidth(this.owner.maxTextWidth);
                }
            }
        }
        // The page is registered with the fragment like its other inflated views before it is
        // added to the container.
        this.owner.registerView(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
