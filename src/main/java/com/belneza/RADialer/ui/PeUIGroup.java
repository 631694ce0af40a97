/*
 * Keeps one contact group for the UI: its identity and display name, the full set of member
 * buddies, and a visible subset derived from that set by a filter and then a sort. filterBuddies
 * rebuilds the visible list from mAllBuddys, and sortBuddies reorders it in place. Both remember
 * their mode, so addUIBuddy can reapply the same filter and sort after each insert or update.
 * Lookups and removals go by UI id or object. apiGroup turns the group back into a PeApiGroup and
 * prefers a pending rename over the current name.
 */
package com.belneza.RADialer.ui;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.jni.peEngine.PeApiGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//
// Implementation of groups in interface
//
// =============================================================================
public class PeUIGroup implements Comparable<PeUIGroup> {
	
	// Buddy sorting and filtering modes
	public static final int     emBuddiesSortOrderDefault = 1;
	/**
	 * Sort modes for sortBuddies. Any value other than 2 or 3, including a filter mode, sorts by
	 * display name.
	 */
	public static final int   emBuddiesSortOrderAvalability = 2;
	public static final int   emBuddiesSortOrderLocation = 3;	
	/**
	 * Filter modes for filterBuddies. Any other value, including a sort mode, falls to the default
	 * branch and leaves the visible list empty.
	 */
	public static final int          emBuddiesShowGroupDefault = 4;
	public static final int             emBuddiesShowGroupOnline = 5;
	public static final int           emBuddiesShowGroupBlocked = 6;
	/**
	 * An empty name filter means no name matching; filterBuddies also maps null or blank input to
	 * it.
	 */
	public static final String   emBuddiesShowBuddyNameFilterDefault = "";
	
	
	private String display_name;
	/**
	 * Visible subset, rebuilt by filterBuddies and reordered by sortBuddies. It is replaced by a
	 * new list object on each filter.
	 */
	private List<PeUIBuddy> mBuddys = new ArrayList<PeUIBuddy>();
	/**
	 * Every member of the group whatever the filter; lookups and the filter source both read this
	 * list.
	 */
	private List<PeUIBuddy> mAllBuddys = new ArrayList<PeUIBuddy>();
	private boolean expand = true;
	/**
	 * -1 means no pending change; apiGroup reads changed_name only when this differs from -1.
	 */
	private int     changed = -1;
	private String  changed_name;
	private boolean readonly;
	private boolean locked;
	private int groupID = -1;
	/**
	 * The sort, filter and name filter last applied; addUIBuddy reuses them so an insert keeps the
	 * current view.
	 */
	private int sorting = emBuddiesSortOrderDefault;
	private int filter  = emBuddiesShowGroupDefault;
	private String nameFilter = emBuddiesShowBuddyNameFilterDefault;		
	//
	// Comparators
	//
	public class sortByDisplayName implements Comparator<Object>
	{
		/**
		 * Case-sensitive natural String order; "Bob" sorts before "alice" because uppercase
		 * letters come first.
		 */
		public int compare(Object o1, Object o2) {
			PeUIBuddy u1 = (PeUIBuddy) o1;
			PeUIBuddy u2 = (PeUIBuddy) o2;
			return u1.getDisplayName().compareTo(u2.getDisplayName());
		}
	};
	public class sortByIMState implements Comparator<Object>
	{
		public int compare(Object o1, Object o2) {
			// sort by online state first
			PeUIBuddy u1 = (PeUIBuddy) o1;
			PeUIBuddy u2 = (PeUIBuddy) o2;
			// The ordered IM state decides first, and the name only breaks ties; e.g. states 1 and
			// 3 put the first buddy ahead whatever the names are.
			int result = Integer.valueOf(u1.getImStateOrdered()).compareTo(Integer.valueOf(u2.getImStateOrdered()));
			if (result == 0)
			{
				result = u1.getDisplayName().compareTo(u2.getDisplayName());
			}
			return result;
		}
	};	
	public class sortByLocation implements Comparator<Object>
	{
		public int compare(Object o1, Object o2) {
			// sort by location 
			PeUIBuddy u1 = (PeUIBuddy) o1;
			PeUIBuddy u2 = (PeUIBuddy) o2;
			// Ascending by numeric location, then by display name, so buddies at location 2 named
			// "Ann" and "Zed" follow every buddy at location 1.
			int result = Integer.valueOf(u1.getLocation()).compareTo(Integer.valueOf(u2.getLocation()));
			if (result == 0)
			{
				result = u1.getDisplayName().compareTo(u2.getDisplayName());
			}	
			return result;
		}
	};	
	//
	// Static helpers
	//	
	// =========================================================================
	public static PeUIGroup initWithPeApiGroup(PeApiGroup group)
	{
		// Builds a group holding only the API fields; buddy lists start empty and sort/filter keep
		// their defaults.
		PeUIGroup uiGroup = new PeUIGroup();
		uiGroup.copyFromPeApiGroup(group);
		return uiGroup;
	}
	//
	// Public methods
	//
	// =========================================================================
	public PeUIGroup clone()
	{
		// Each buddy in both lists is rebuilt through PeUIBuddy.initWithUIPeBuddy instead of
		// sharing the list objects, and every other field is copied, so later list edits on the
		// clone leave this group's lists untouched.
		PeUIGroup clon = new PeUIGroup();
		
		clon.setGroupID(groupID);
		clon.setDisplayName(display_name);		
		
		int i,size = mBuddys.size();
		List<PeUIBuddy> buddys = clon.getBuddys();
		for ( i = 0; i < size; i++ )
		{
			buddys.add(PeUIBuddy.initWithUIPeBuddy(mBuddys.get(i)));
		}

		size = mAllBuddys.size();
		List<PeUIBuddy> allbuddys = clon.getAllBuddys();
		for ( i = 0; i < size; i++ )
		{
			allbuddys.add(PeUIBuddy.initWithUIPeBuddy(mAllBuddys.get(i)));
		}		
		
		clon.setExpand(expand);
		clon.setChanged(changed);
		clon.setChangedName(changed_name);
		clon.setReadonly(readonly);
		clon.setLocked(locked);
		clon.setSorting(sorting);
		clon.setFilter(filter);
		clon.setNameFilter(nameFilter);
		return clon;		
	}	
	// =========================================================================
	public void copyFromPeApiGroup(PeApiGroup group)
	{
		// Resets locked and changed, but readonly is only ever set here, never cleared, so a group
		// once marked read-only stays so on later copies.
		groupID = group.getUid();
		display_name = new String(group.getDisplayName());
		// The API name "~" marks the catch-all group; it becomes read-only and gets a fixed
		// English label.
		if (display_name.equalsIgnoreCase("~"))
		{
			readonly = true;
			display_name = "Other contacts";
		}
		locked = false;
		changed = -1;
	}
	// =========================================================================
	public PeUIBuddy findBuddy(int uiID)
	{
		// Searches the full list, so buddies hidden by the filter are still found; the first match
		// wins, and null means no member has that id.
		if (mAllBuddys.size() > 0)
		{
			for ( PeUIBuddy b : mAllBuddys )
			{
				if (b.getUiID()==uiID)
				{
					return b;
				}
			}
		}
		return null;
	}
	// =========================================================================
	public PeUIBuddy findBuddy(String displayName)
	{
		if (mAllBuddys.size() > 0)
		{
			for ( PeUIBuddy b : mAllBuddys )
			{
				// Exact, case-sensitive name match; the first buddy with that name is returned.
				if (b.getDisplayName().equals(displayName))
				{
					return b;
				}
			}
		}
		return null;
	}
	// =========================================================================
	public void sortBuddies(int sortmode)
	{		
		// The mode is stored before sorting so addUIBuddy reapplies it; only the visible list is
		// sorted, never mAllBuddys.
		sorting = sortmode;
		// The lock is on the current list object, which filterBuddies replaces, so it only orders
		// sorts against each other on the same list.
		synchronized(mBuddys)
		{		
			switch(sortmode)
			{
				case emBuddiesSortOrderLocation:
					Collections.sort(mBuddys, new sortByLocation());
					break;
				case emBuddiesSortOrderAvalability:					
					Collections.sort(mBuddys, new sortByIMState());
					break;			
				default :
					Collections.sort(mBuddys, new sortByDisplayName());
					break;
			}
		}
		return;
	}
	// =========================================================================
	public void filterBuddies(int filterMode, String nameFilters, boolean isFilterForAvailableIM)
	{
		// Null, empty or whitespace-only input disables name matching; otherwise matching is a
		// case-insensitive substring test, e.g. "  Ann " becomes "ann" and matches "Joanna".
		boolean isNameFilterEmpty = false;
		if(nameFilters == null || nameFilters.trim().length() == 0) 
		{
			nameFilters = emBuddiesShowBuddyNameFilterDefault;
			isNameFilterEmpty = true;
		}

		filter = filterMode;
		nameFilter = nameFilters.trim().toLowerCase();
		mBuddys.clear();
		// A caller still holding the list from an earlier getBuddys keeps the old, now cleared
		// object and will not see the new result.
		mBuddys = new ArrayList<PeUIBuddy>();
		
		
		switch(filterMode)
		{		
			case emBuddiesShowGroupBlocked:
				// Keeps only blocked buddies that also pass the name filter.
				for ( PeUIBuddy b : mAllBuddys ) 
				{
					// access level 4 means the buddy is blocked
					boolean isAccessLevelBlockedButNotOther = b.getAccessLevel() == 4;
					// Check buddy name filter
					if(isAccessLevelBlockedButNotOther && (isNameFilterEmpty || b.getDisplayName().toLowerCase().contains(nameFilter)))
						addUIPeBuddyToMBuddysList(b);
				}
				break;
				
			case emBuddiesShowGroupOnline:
				for ( PeUIBuddy b : mAllBuddys )
				{
					// Keeps every buddy whose IM state is neither of the two excluded values, then
					// applies the name filter.
					int tmpIMState = b.getImState();
					// IM state 6 means blocked, -1 means unknown
					boolean isImStateValid = tmpIMState != 6 &&
											tmpIMState != -1;
					if (isImStateValid) 
					{
						// Check buddy name filter
						if(isNameFilterEmpty || b.getDisplayName().toLowerCase().contains(nameFilter))
							addUIPeBuddyToMBuddysList(b);
					}
				}
				break;
								
			case emBuddiesShowGroupDefault:
				
				boolean isAvailableIM;
				
				for ( PeUIBuddy b : mAllBuddys ) 
				{
					isAvailableIM = true;
					
					// With the flag off every buddy counts as available, so only the name filter
					// applies; the two-argument overload always passes false.
					if(isFilterForAvailableIM) 		//Check buddy IM availability filter, if applied
						isAvailableIM = PresenceUIEngine.isAvailableForIM(b);
					
					if(isAvailableIM)
					{
						// Check buddy name filter
						if(isNameFilterEmpty || b.getDisplayName().toLowerCase().contains(nameFilter))
							addUIPeBuddyToMBuddysList(b);
					}
				}
				
				break;

			// Unknown modes add nothing, so the visible list stays empty until a valid mode is
			// applied.
			default :
				break;
		}
		return;
	}
	// =========================================================================	
	public void filterBuddies(int filterMode, String nameFilters)
	{
		filterBuddies(filterMode, nameFilters, false);		// Call filterBuddies() function with parameter "isFilterForAvailableIM = false"
	}	
	// =========================================================================
	private void addUIPeBuddyToMBuddysList(PeUIBuddy b) 
	{
		mBuddys.add(b);
	}
	// =========================================================================
	public PeUIBuddy addUIBuddy(PeUIBuddy buddy)
	{
		// Matching is by UI id; a known id copies the new data into the existing object, so
		// references to it stay valid and no duplicate is added.
		PeUIBuddy b = findBuddy(buddy.getUiID());
		if (b == null)
		{
			mAllBuddys.add(buddy);
		}
		else
		{
			b.copyFromUIPeBuddy(buddy);
		}
		// Reapplies the stored filter, then the sort, so the visible list reflects the new or
		// updated buddy.
		filterBuddies(filter, nameFilter);		
		sortBuddies(sorting);
		// Returns null when the buddy was newly added, and the existing, updated instance when it
		// was already a member.
		return b;
	}
	// =========================================================================
	public void removeBuddy(int UIID)
	{
		// Removes the same object from both lists; an unknown id does nothing.
		PeUIBuddy b = findBuddy(UIID);
		if (b != null)
		{
			mAllBuddys.remove(b);
			mBuddys.remove(b);
		}		
		return;
	}
	// =========================================================================
	public void removeBuddy(PeUIBuddy buddy)
	{
		if (buddy == null)
			return;
		// Removal is by equals on each list; a buddy not present in a list leaves it unchanged.
		mAllBuddys.remove(buddy);
		mBuddys.remove(buddy);
		return;
	}
	// =========================================================================
	public PeApiGroup apiGroup()
	{
		PeApiGroup aGroup = new PeApiGroup();
		// The id is cast to short, so values outside the short range wrap.
		aGroup.setUid((short)groupID);
		// A pending change with an empty changed_name falls back to the current name, so only a
		// non-empty rename is sent.
		if (changed != -1)
		{
			if (changed_name.length() > 0)
			{
				aGroup.setDisplayName(changed_name);
			}
			else
			{
				aGroup.setDisplayName(display_name);
			}
		}
		else
		{
			aGroup.setDisplayName(display_name);
		}
		return aGroup;
	}
	// =========================================================================
	public String description()
	{
		// Debug text of the form "UIPeGroup: groupID:3 display_name:Friends Operation:-1 …"; the
		// buddy lists are not included.
		StringBuffer descriptionStr = new StringBuffer("");
		descriptionStr.append("UIPeGroup: ");
		descriptionStr.append("groupID");
		descriptionStr.append(":");
		descriptionStr.append(groupID);
		descriptionStr.append(" ");
		descriptionStr.append("display_name");
		descriptionStr.append(":");
		descriptionStr.append(display_name);
		descriptionStr.append(" ");
		descriptionStr.append("Operation");
		descriptionStr.append(":");
		descriptionStr.append((int)changed);
		descriptionStr.append(" ");	
		descriptionStr.append("changed_name");
		descriptionStr.append(":");
		descriptionStr.append(changed_name);
		descriptionStr.append(" ");
		descriptionStr.append("readonly");
		descriptionStr.append(":");
		descriptionStr.append((boolean)readonly);
		descriptionStr.append(" ");
		descriptionStr.append("locked");
		descriptionStr.append(":");
		descriptionStr.append((boolean)locked);					
		return descriptionStr.toString();
	}
	//
	// Accessors
	//
	// =========================================================================	
	public int getGroupID() {
		return groupID;
	}
	// =========================================================================	
	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	// =========================================================================	
	public String getDisplayName() {
		return display_name;
	}
	// =========================================================================	
	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}
	// =========================================================================
	public List<PeUIBuddy> getBuddys() {
		return mBuddys;
	}
	// =========================================================================
	public void setBuddys(List<PeUIBuddy> mBuddys) {
		// Replaces the visible list wholesale; the next filterBuddies call discards it and
		// rebuilds it from mAllBuddys.
		this.mBuddys = mBuddys;
	}
	// =========================================================================
	public List<PeUIBuddy> getAllBuddys() {
		return mAllBuddys;
	}
	// =========================================================================
	public void setAllBuddys(List<PeUIBuddy> mAllBuddys) {
		this.mAllBuddys = mAllBuddys;
	}
	// =========================================================================
	public boolean isExpand() {
		return expand;
	}
	// =========================================================================
	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	// =========================================================================
	public int getChanged() {
		return changed;
	}
	// =========================================================================	
	public void setChanged(int changed) {
		this.changed = changed;
	}
	// =========================================================================	
	public String getChangedName() {
		return changed_name;
	}
	// =========================================================================	
	public void setChangedName(String changed_name) {
		this.changed_name = changed_name;
	}
	// =========================================================================	
	public boolean isReadonly() {
		return readonly;
	}
	// =========================================================================	
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
	// =========================================================================	
	public boolean isLocked() {
		return locked;
	}
	// =========================================================================	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	// =========================================================================	
	public int getSorting() {
		return sorting;
	}
	// =========================================================================	
	public void setSorting(int sorting) {
		this.sorting = sorting;
	}
	// =========================================================================	
	public int getFilter() {
		return filter;
	}
	// =========================================================================	
	public void setFilter(int filter) {
		this.filter = filter;
	}

	// =========================================================================
	public String getNameFilter() {
		return nameFilter;
	}
	
	// =========================================================================
	public void setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
	}

	// =========================================================================
	public int compareTo(PeUIGroup another) {
		// Groups order by display name in case-sensitive String order.
		String s1 = this.getDisplayName();
		String s2 = another.getDisplayName();
		return s1.compareTo(s2);
	}

}
