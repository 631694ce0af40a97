/*
 * Data for one list section: an id and title, plus a summary assigned separately.
 */
package com.belneza.RADialer.ui.DrapNDrop;

public class SectionObject {
	public String sectionTitle;
	public String sectionSummary;
	public int    mId;
	
	public SectionObject (int id, String title){
		mId          = id;
		sectionTitle = title;
	}
}
