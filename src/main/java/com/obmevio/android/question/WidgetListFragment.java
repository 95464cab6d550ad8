/*
 * Builds a carousel of enabled feature entries, shows it in a ViewPager that fades pages the
 * further they are from the center, and reports close and confirm taps to an OnMenuListener.
 * initViews picks the entries from SDK flags and the account kind, then sets the title and
 * selected action for the first page. After that, pageListener keeps both in step as pages change.
 * With no listener set, both buttons do nothing.
 */
package com.obmevio.android.question;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.widget.model.IconTextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel menu of widget features. Confirm reports the selected item's action, not its enable
 * id.
 */
public class WidgetListFragment extends BaseWidgetFragment {
    public interface OnMenuListener {
        void onClose();

        /**
         * Receives the action of the selected item.
         */
        void onConfirm(int action);
    }

    private ViewPager pager;
    private TextView titleText;
    private Button closeButton;
    private Button confirmButton;

    /**
     * Page order is the order of the addMenuItem calls that pass the enable check in initViews.
     */
    private List<IconTextItem> menuItems;
    /**
     * The first page's action at start (no onPageSelected fires for it), then set by
     * onPageSelected.
     */
    private int selectedAction;

    private OnMenuListener listener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_list_home;
    }

    @Override
    protected void initViews(View view) {
        menuItems = new ArrayList<>();
        // The first argument is the id checked with isEnable and the third is the action sent on
        // confirm; the two differ, as with id 1 and action 2.
        addMenuItem(0, new IconTextItem(R.drawable.main_menu_account_icon, R.string.wgstring_account_info, 0));
        if (WGSDK.get().getUserContext().isObmeVioOrThirdParty()) {
            addMenuItem(1, new IconTextItem(R.drawable.main_menu_pay_icon, R.string.wgstring_pay_details, 2));
            addMenuItem(2, new IconTextItem(R.drawable.main_menu_request_icon, R.string.wgstring_request_question, -1));
        }
        // The share entry needs a non-empty share URL as well as its enable flag.
        if (!TextUtils.isEmpty(WGSDK.get().getFacebookShareUrl())){
            addMenuItem(3, new IconTextItem(R.drawable.main_menu_facebook_icon, R.string.wgstring_share_facebook, 1));
        }

        addMenuItem(4, new IconTextItem(R.drawable.main_menu_record_icon, R.string.wgstring_screen_record, -2));

        closeButton = (Button) view.findViewById(R.id.wg_close_widget);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        titleText = (TextView) view.findViewById(R.id.wg_widgetlist_title);
        pager = (ViewPager) view.findViewById(R.id.wg_widgetlist_viewpager);
        pager.setAdapter(new MenuPagerAdapter());
        int margin = getResources().getDimensionPixelSize(R.dimen.list_content_size);
        // The negative margin makes neighbouring pages overlap by half the content size; with a
        // size of 200 pixels the margin is -100.
        pager.setPageMargin(-margin / 2);
        // Keeps two pages alive on each side, so faded neighbours stay laid out during a swipe.
        pager.setOffscreenPageLimit(2);
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Alpha falls from 1 at the center to 0.2 at half a page away; at position 0.25 it
                // is 1 - 0.4 = 0.6, and at 0.5 the formula would also give 0.2, so the cutoff
                // joins smoothly.
                if (Math.abs(position) >= 0.5) {
                    page.setAlpha(0.2f);
                } else if (position == 0) {
                    page.setAlpha(1);
                } else {
                    page.setAlpha(1 - Math.abs(position) * 1.6f);
                }
            }
        });
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(0);
        // Set by hand because selecting page 0 on a fresh adapter fires no onPageSelected; an
        // empty menu gives an empty title and action 0.
        titleText.setText(menuItems.size() > 0 ? getString(menuItems.get(0).getTitleRes()) : "");
        selectedAction = menuItems.size() > 0 ? menuItems.get(0).getAction() : 0;

        confirmButton = (Button) view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(selectedAction);
                }
            }
        });
    }

    private void addMenuItem(int id, IconTextItem item) {
        // Entries whose id the SDK reports as disabled are skipped, so an entry's page position
        // need not equal its id.
        if (WGSDK.get().isEnable(id)) {
            menuItems.add(item);
        }
    }

    /**
     * Can be called before or after the view is built, since both buttons read the field at tap
     * time.
     */
    public void setListener(OnMenuListener listener) {
        this.listener = listener;
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            // pos indexes menuItems directly, because MenuPagerAdapter builds page i from
            // menuItems.get(i).
            IconTextItem item = menuItems.get(pos);
            titleText.setText(getString(item.getTitleRes()));
            selectedAction = item.getAction();
        }
    };

    private class MenuPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so matching is by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent, so item_content's root layout params are not applied; the
            // view is added to the container by hand below.
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_content, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_icon);
            imageView.setImageResource(menuItems.get(position).getIconRes());

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
