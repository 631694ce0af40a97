/*
 * Feeds a list view with buddy rows, each showing a name, a detail icon that opens a contact
 * detail screen, and, depending on the server mode reported by configMgr, either a photo with
 * status and location images or a single chat presence icon. getView reuses a recycled row or
 * builds one with newView, which stores a BuddyHolderView in the row's tag, and then bindView
 * fills that holder from the buddy at the given position. Checkbox selections are kept as a set of
 * buddy URIs rather than positions, so they survive changeBuddiesList and can be handed to a new
 * adapter through the second constructor.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.ui.OnCLickImageView;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;
import com.belneza.RADialer.ui.menuscreen.SettingAndGlobalSearchContent;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BuddiesSearchAdapter extends BaseAdapter {

    ContactManager mContactManager;
    /**
     * Never null: each constructor and changeBuddiesList substitute an empty list for null, so
     * getCount and bindView can use it without checks.
     */
    private List<PeUIBuddy> mBuddies;
    private Activity mActivity;
    /**
     * Holds the URIs of checked buddies rather than their indexes, so a check stays with its buddy
     * when the list is replaced or reordered.
     */
    private HashSet<String> mSelectedUris;
    /**
     * Both flags are read only in newView and bindView. Recycled rows keep the visibility they got
     * when they were inflated, so the flags must stay fixed for the adapter's whole life.
     */
    private boolean mShowSelectedCheckBox = false;
    private boolean mHideContactIcon = false;
    private String mSearchString;
    /**
     * Stays null in Cosmo server mode, where rows have no photo holder; bindView calls it only
     * outside that mode.
     */
    private ContactPhotoManager mContactPhotoManager;

    public BuddiesSearchAdapter(Activity activity,
            List<PeUIBuddy> buddies,
            ContactPhotoManager photoLoader) {
        mActivity = activity;
        if (buddies == null) {
            mBuddies = new ArrayList<>();// empty array instead of null pointer
        } else {
            mBuddies = buddies;
        }

        if (!configMgr.isServerCosmo()) {
            mContactPhotoManager = photoLoader;
        }

        this.mShowSelectedCheckBox = false;
        this.mHideContactIcon = false;

        mSelectedUris = new HashSet<String>();

        RegisterService service = RegisterService.getService();
        mContactManager = service.getContactManager();
    }

    public BuddiesSearchAdapter(Activity activity,
            List<PeUIBuddy> buddies,
            ContactPhotoManager photoLoader,
            boolean showSelectedCheckBox, boolean hideContactIcon, BuddiesSearchAdapter oldInstance) {
        mActivity = activity;
        if (buddies == null) {
            mBuddies = new ArrayList<>();// empty array instead of null pointer
        } else {
            mBuddies = buddies;
        }

        if (!configMgr.isServerCosmo()) {
            mContactPhotoManager = photoLoader;
        }

        this.mShowSelectedCheckBox = showSelectedCheckBox;
        this.mHideContactIcon = hideContactIcon;

        mSelectedUris = new HashSet<String>();

        RegisterService service = RegisterService.getService();
        mContactManager = service.getContactManager();

        // The set is taken by reference, so the old and new adapters share one selection set and a
        // check made in either shows in both.
        if (oldInstance != null) {
            this.setSelections(oldInstance.getSelections());
        }
    }

    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    public String getSearchString() {
        return mSearchString;
    }

    public void changeBuddiesList(List<PeUIBuddy> buddies) {
        if (buddies == null) {
            mBuddies = new ArrayList<>();// empty array instead of null pointer
        } else {
            mBuddies = buddies;
        }
        // Selections are not cleared here; any checked URI that is still in the new list reappears
        // checked.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBuddies.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, for example -1 or getCount(), give null instead of throwing.
        return position < 0 || position >= mBuddies.size() ? null : mBuddies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = newView(parent);
        }

        bindView(view, position);

        return view;
    }

    private View newView(ViewGroup parent) {
        LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // The two layouts have different child views. The photo holder exists only in this branch
        // and the presence icon imSts only in the other, so holder fields that don't belong to the
        // current mode stay null.
        if (!configMgr.isServerCosmo()) {
            view = inflator.inflate(R.layout.buddies_list_item_view, parent, false);
            BuddyHolderView holderView = new BuddyHolderView();

            holderView.displayNameView = view.findViewById(R.id.buddy_name);
            holderView.displayNameView.setEllipsize(TextUtils.TruncateAt.END);
            holderView.displayNameView.setMarqueeRepeatLimit(0);

            holderView.photoHolder = new PhotoHolder();
            holderView.photoHolder.qcbContactPhoto = view.findViewById(R.id.contact_photo);
            holderView.photoHolder.imgStatus = view.findViewById(R.id.img_status);
            holderView.photoHolder.imgLocation = view.findViewById(R.id.img_location);

            holderView.detailView = view.findViewById(R.id.buddy_detail_icon);
            holderView.divideView = view.findViewById(R.id.divider);
            holderView.selectedImageView = view.findViewById(R.id.status_participant_icon);
            // The checkbox is only ever made visible here; when the flag is off it keeps whatever
            // visibility the layout gives it.
            if (mShowSelectedCheckBox) {
                holderView.selectedImageView.setVisibility(View.VISIBLE);
            }

            if (mHideContactIcon) {
                holderView.detailView.setVisibility(View.GONE);
                holderView.divideView.setVisibility(View.GONE);
            } else {
                holderView.detailView.setVisibility(View.VISIBLE);
                holderView.divideView.setVisibility(View.VISIBLE);
            }

            view.setTag(holderView);
        } else {
            view = inflator.inflate(R.layout.new_buddy_item_view, parent, false);
            BuddyHolderView holderView = new BuddyHolderView();

            holderView.displayNameView = view.findViewById(R.id.buddy_name);
            holderView.displayNameView.setSelected(true);

            holderView.imSts = view.findViewById(R.id.buddy_state);
            holderView.detailView = view.findViewById(R.id.buddy_detail_icon);
            holderView.detailView.setVisibility(View.VISIBLE);
            holderView.divideView = view.findViewById(R.id.divider);
            holderView.divideView.setVisibility(View.VISIBLE);
            holderView.selectedImageView = view.findViewById(R.id.status_participant_icon);
            if (mShowSelectedCheckBox) {
                holderView.selectedImageView.setVisibility(View.VISIBLE);
            }

            if (mHideContactIcon) {
                holderView.detailView.setVisibility(View.GONE);
                holderView.divideView.setVisibility(View.GONE);
            } else {
                holderView.detailView.setVisibility(View.VISIBLE);
                holderView.divideView.setVisibility(View.VISIBLE);
            }

            view.setTag(holderView);
        }

        return view;
    }

    private void bindView(View view, final int position) {
        // Relies on the tag set by newView. Position must be valid, since mBuddies.get throws
        // otherwise.
        BuddyHolderView holderView = (BuddyHolderView) view.getTag();

        final PeUIBuddy buddy = mBuddies.get(position);

        final String buddyName = buddy.getDisplayName();

        if (!mHideContactIcon) {

            // The listener is reset on every bind because rows are recycled; a stale listener
            // would open the detail of the buddy this row showed before.
            holderView.detailView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentFragment = ((RADialer) mActivity).getMainMenu().getCurrentFragment();
                    // Outside the primary fragment the global search screen is removed first. Then
                    // the detail screen for this buddy opens, with its UI id used as the contact
                    // id.
                    if (currentFragment != SettingAndGlobalSearchContent.PRIMARY_FRAGMENT) {
                        ((RADialer) mActivity).getMainMenu().getGlobalSearchScreen().removeGlobleSearch(true);
                    }
                    startDetailBuddy(buddyName, buddy.getUiID(), DetailContactScreen.TYPE_DETAIL_BUDDY);
                }
            });

            if (configMgr.isServerCosmo()) {
                int imSt = buddy.getImState();
                // IM states 0 through 5 all show the online presence icon; any other value, for
                // example 6 or -1, shows the offline one.
                if (imSt == 0 || imSt == 1 || imSt == 2 || imSt == 3 || imSt == 4 || imSt == 5) {
                    holderView.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
                } else {
                    holderView.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
                }
            } else {
                mContactPhotoManager.bindPhoto(holderView.photoHolder, buddy.getDisplayName());
            }

            holderView.displayNameView.setText(buddy.getDisplayName());
        } else {
            // Clearing the listener keeps a recycled row from opening the detail of the buddy it
            // showed before.
            holderView.detailView.setOnClickListener(null);

            holderView.displayNameView.setText("");
        }

        // display status image and contact photo

        if (!configMgr.isServerCosmo()) {
            holderView.photoHolder.imgStatus.setBackgroundResource(buddy.stateImage());

            // The photo comes from the address book entry whose name matches the buddy's display
            // name, not from the buddy itself.
            ContactItem matchingItem = mContactManager.findContactByName(buddyName);
            mContactPhotoManager.bindPhoto(holderView.photoHolder, matchingItem);
        }

        if (mShowSelectedCheckBox) {
            // Checked state is looked up by URI for this position, so a recycled row shows its
            // current buddy's state and not the previous one's.
            holderView.setSelected(this.isItemSelected(position));
        }

        holderView.displayNameView.setText(buddyName);
    }

    /**
     * Position must be in range: getItem returns null otherwise, and reading its URI then fails.
     */
    public void setItemSelected(Integer position, boolean selected) {
        final PeUIBuddy buddy = (PeUIBuddy) getItem(position);
        if (selected) {
            mSelectedUris.add(buddy.getUri());
        } else {
            mSelectedUris.remove(buddy.getUri());
        }
    }

    public boolean isItemSelected(Integer position) {
        final PeUIBuddy buddy = (PeUIBuddy) getItem(position);
        return mSelectedUris.contains(buddy.getUri());
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller change this adapter's
     * selections.
     */
    public HashSet<String> getSelections() {
        return mSelectedUris;
    }

    public void setSelections(HashSet<String> selections) {
        mSelectedUris = selections;
    }

    /**
     * Returns only the checked buddies that are in the current list; selected URIs missing from
     * it, for example ones left over from an earlier list, are left out.
     */
    public HashSet<PeUIBuddy> getFilteredSelections() {
        HashSet<PeUIBuddy> filtered = new HashSet<PeUIBuddy>();
        for (PeUIBuddy buddy : mBuddies) {
            if (mSelectedUris.contains(buddy.getUri())) {
                filtered.add(buddy);
            }
        }

        return filtered;
    }

    /**
     * Packs the type, id and name into a Bundle, builds the detail fragment from it and swaps it
     * into the activity's content. mActivity must be a RADialer that is also a
     * SlidingBaseActivity, or the casts fail.
     */
    public void startDetailBuddy(String name, int contactId, int type) {
        Bundle mFragmentDetail = new Bundle();
        mFragmentDetail.putInt("typeDetail", type);
        mFragmentDetail.putInt("contactId", contactId);
        mFragmentDetail.putString("contactName", name);

        DetailContactScreen fragment = DetailContactScreen.initializeDetailContactScreen(mFragmentDetail, -1,
                (SlidingBaseActivity) mActivity);

        ((RADialer) mActivity).switchContentView(fragment, "DetailContact", true, true, false);
    }

    /**
     * Caches a row's child views so bindView does not search the view tree on every bind. Which
     * fields are set depends on the layout newView chose.
     */
    public static class BuddyHolderView {
        public TextView displayNameView;
        public OnCLickImageView detailView;
        public View divideView;
        public ImageView selectedImageView;
        public PhotoHolder photoHolder;
        public ImageView imSts;

        /**
         * Does nothing when the row has no checkbox view; otherwise it switches between the on and
         * off checkbox images.
         */
        public void setSelected(boolean b) {
            if (selectedImageView != null) {
                if (b) {
                    selectedImageView.setImageResource(R.drawable.checkbox_on_background);
                } else {
                    selectedImageView.setImageResource(R.drawable.checkbox_off_background);
                }
            }
        }
    }
}
