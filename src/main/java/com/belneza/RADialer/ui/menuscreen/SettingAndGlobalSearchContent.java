package com.belneza.RADialer.ui.menuscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.RADialer.IdentityAndPrimaryStackScreen;
import com.belneza.RADialer.R;
import com.belneza.RADialer.ui.HelpOverlayView;
import com.belneza.RADialer.ui.mainscreen.GlobalSearchScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;

/**
 * The sliding menu: a search row over the identity bar and main sections (PRIMARY_FRAGMENT), or
 * the global search in their place (GLOBAL_SEARCH_FRAGMENT). The first time the menu is open it
 * points out the search row with a help overlay.
 *
 * Its only anonymous class is the open listener; the close listener is the separate
 * SettingMenuCloseListener.
 */
public class SettingAndGlobalSearchContent extends Fragment implements View.OnClickListener {

    public static final int PRIMARY_FRAGMENT = 0;
    public static final int GLOBAL_SEARCH_FRAGMENT = 1;

    private static final String PREF_HELP_OVERLAY_SHOWN = "menu_help_overlay_shown";
    private static final float HELP_ARROW_DOWN = 270.0F;

    Context mContext;
    boolean isMenuOpen = false;

    private int mCurrentFragment = PRIMARY_FRAGMENT;
    private View mPrimaryPage;
    private View mSearchRow;
    private HelpOverlayView mHelpOverlay;
    private IdentityAndPrimaryStackScreen mPrimaryScreen;
    private GlobalSearchScreen mGlobalSearchScreen;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_and_global_search_menu_screen, container, false);
        mPrimaryPage = view.findViewById(R.id.menu_setting);
        mSearchRow = view.findViewById(R.id.menu_header_fragment1);
        mSearchRow.setOnClickListener(this);
        return view;
    }

    /**
     * Fragments of this support library cannot nest, so both parts are the activity's fragments,
     * placed in this view's containers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPrimaryScreen == null) {
            mPrimaryScreen = new IdentityAndPrimaryStackScreen();
            mGlobalSearchScreen = new GlobalSearchScreen();
            getFragmentManager().beginTransaction()
                    .add(R.id.menu_content_fragment1, mPrimaryScreen)
                    .add(R.id.menu_content_fragment2, mGlobalSearchScreen)
                    .hide(mGlobalSearchScreen)
                    .commit();
        }
        SlidingMenu menu = ((SlidingBaseActivity) mContext).getSlidingMenu();
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                isMenuOpen = true;
                reload();
            }
        });
        menu.setOnCloseListener(new SettingMenuCloseListener(this));
    }

    public int getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * The search screen is shown and hidden as a fragment, so it hears of it in onHiddenChanged.
     */
    public void setCurrentFragment(int fragment) {
        mCurrentFragment = fragment;
        boolean primary = (fragment == PRIMARY_FRAGMENT);
        mPrimaryPage.setVisibility(primary ? View.VISIBLE : View.GONE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (primary) {
            transaction.hide(mGlobalSearchScreen);
        } else {
            transaction.show(mGlobalSearchScreen);
        }
        transaction.commitAllowingStateLoss();
    }

    public GlobalSearchScreen getGlobalSearchScreen() {
        return mGlobalSearchScreen;
    }

    /**
     * Reads the sections and their order again.
     */
    public void reload() {
        if (mPrimaryScreen != null) {
            mPrimaryScreen.reload();
        }
    }

    /**
     * Called once the menu is fully open, when the search row has its final place. Shown once.
     */
    public void showHelpOverlay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mHelpOverlay != null || mCurrentFragment != PRIMARY_FRAGMENT || prefs.getBoolean(PREF_HELP_OVERLAY_SHOWN, false)) {
            return;
        }
        HelpOverlayView overlay = new HelpOverlayView(mContext);
        if (overlay.addKnockout(mSearchRow, getString(R.string.help_overlay_menu_search_knockout), HELP_ARROW_DOWN) == null) {
            return;
        }
        overlay.setOnClickListener(this);
        overlay.show((Activity) mContext);
        mHelpOverlay = overlay;
        prefs.edit().putBoolean(PREF_HELP_OVERLAY_SHOWN, true).commit();
    }

    void hideHelpOverlay() {
        if (mHelpOverlay != null) {
            mHelpOverlay.hide();
            mHelpOverlay = null;
        }
    }

    /**
     * The search row opens the search; a tap on the help overlay closes it.
     */
    @Override
    public void onClick(View view) {
        if (view == mSearchRow) {
            setCurrentFragment(GLOBAL_SEARCH_FRAGMENT);
        } else {
            hideHelpOverlay();
        }
    }
}
