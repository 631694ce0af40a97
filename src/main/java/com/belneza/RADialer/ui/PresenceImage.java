/*
 * Maps numeric presence, device, activity and location codes to drawable resource ids, and
 * presence, location and access-level codes to localized strings. Each image method first rejects
 * out-of-range codes with a fallback resource. It then builds its lookup list into a static field
 * on first use and indexes that list with the code, so a list position equals the code it serves.
 * The string methods switch on the code and read text through the context returned by
 * RegisterService.getService(), returning an empty string for any code they do not handle. The
 * only state is the lazily filled static lists, which nothing here resets.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.configmgr.configMgr;

import java.util.ArrayList;
import java.util.List;

public class PresenceImage {

    /**
     * Cached lookup lists, one per image method, each created on the first call to its method and
     * reused afterwards; the list index is the code passed in.
     */
    static List<Integer> imImages = null;
    static List<Integer> imImagesSetting = null;
    static List<Integer> dvImages = null;
    static List<Integer> acImagesSetting = null;
    static List<Integer> acImages = null;

    static List<Integer> loImages = null;



    /**
     * Returns the presence icon for status codes 0 to 11. Codes below 0, codes above 11 and code 7
     * return the no-hope image, while codes 6 and 8 both give the offline icon. Example: st = 5
     * passes the check and returns imImages.get(5), the away icon.
     */
    public static int imstatus(int st) {
        if ((st <= -1) || (st >= 12) || (st == 7)) {
            return R.drawable.img_nohope;
        }
        // The twelve adds must stay in this order because position equals status code; position 7
        // is never returned but holds its slot so that codes 8 to 11 keep their positions.
        if (imImages == null) {
            imImages = new ArrayList<Integer>();
            imImages.add(R.drawable.img_available);
            imImages.add(R.drawable.img_busy);
            imImages.add(R.drawable.img_inameeting);
            imImages.add(R.drawable.img_donotdisturb);
            imImages.add(R.drawable.img_berightback);
            imImages.add(R.drawable.img_away);
            imImages.add(R.drawable.img_offline);
            imImages.add(R.drawable.img_offline);
            imImages.add(R.drawable.img_offline);
            imImages.add(R.drawable.img_inactive);
            imImages.add(R.drawable.img_onacall);
            imImages.add(R.drawable.img_outoftheoffice);
        }
        return imImages.get(st);
    }
    /**
     * Uses the same code ranges as imstatus but returns the _32 setting icons, and for rejected
     * codes a transparent color resource instead of an image.
     */
    public static int imstatusSetting(int st) {
        if ((st <= -1) || (st >= 12) || (st == 7)) {
            return R.color.transparent;
        }
        if (imImagesSetting == null) {
            imImagesSetting = new ArrayList<Integer>();
            imImagesSetting.add(R.drawable.imimages_available_32);
            imImagesSetting.add(R.drawable.imimages_busy_32);
            imImagesSetting.add(R.drawable.imimages_inameeting_32);
            imImagesSetting.add(R.drawable.imimages_donotdisturb_32);
            imImagesSetting.add(R.drawable.imimages_berightback_32);
            imImagesSetting.add(R.drawable.imimages_away_32);
            imImagesSetting.add(R.drawable.imimages_offline_32);
            imImagesSetting.add(R.drawable.imimages_offline_32);
            imImagesSetting.add(R.drawable.imimages_offline_32);
            imImagesSetting.add(R.drawable.imimages_inactive_32);
            imImagesSetting.add(R.drawable.imimages_inacall_32);
            imImagesSetting.add(R.drawable.imimages_outoftheoffice_32);
        }
        return imImagesSetting.get(st);
    }

    /**
     * Accepts only device codes 0 to 2; code 0 and any out-of-range code both give the no-hope
     * image.
     */
    public static int device(int st) {
        if ((st <= -1) || (st >= 3)) {
            return R.drawable.img_nohope;
        }
        if (dvImages == null) {
            dvImages = new ArrayList<Integer>();
            dvImages.add(R.drawable.img_nohope);
            dvImages.add(R.drawable.img_inactive);
            dvImages.add(R.drawable.img_away);
        }
        return dvImages.get(st);
    }

    /**
     * Maps activity codes 0 to 3 to setting icons; any other code returns the transparent color
     * id.
     */
    public static int imStatusSetting(int at) {
        if ((at <= -1) || (at >= 4)) {
            return R.color.transparent;
        }
        if (acImagesSetting == null) {
            acImagesSetting = new ArrayList<Integer>();
            acImagesSetting.add(R.drawable.imimages_inacall_32);
            acImagesSetting.add(R.drawable.imimages_conferencesessionactive_32);
            acImagesSetting.add(R.drawable.imimages_inameeting_32);
            acImagesSetting.add(R.drawable.imimages_outoftheoffice_32);
        }
        return acImagesSetting.get(at);
    }

    /**
     * Presence-image counterpart of imStatusSetting for the same activity codes 0 to 3: codes 1
     * and 2 both give the meeting image, and out-of-range codes give the no-hope image.
     */
    public static int imStatusPresence(int at) {
        if ((at <= -1) || (at >= 4)) {
            return R.drawable.img_nohope;
        }
        if (acImages == null) {
            acImages = new ArrayList<Integer>();
            acImages.add(R.drawable.img_onacall);
            acImages.add(R.drawable.img_inameeting);
            acImages.add(R.drawable.img_inameeting);
            acImages.add(R.drawable.img_outoftheoffice);
        }
        return acImages.get(at);
    }


    /*
     * Location Data
     */
    public static int location(int st) {
        // The fallback for codes outside 0 to 3 is the transparent image, or a resource id of 0
        // when isServerCosmo() is true.
        int img = R.drawable.imimages_transparent;
        
        if(configMgr.isServerCosmo()){
        	img = 0;
        }
        
        if ((st < 0) || (st > 3)) {
            return img;
        }
        // Which icon set fills the list depends on isServerCosmo() at the moment of the first
        // call; later calls reuse that list even if the result has since changed.
        if (loImages == null) {
            loImages = new ArrayList<Integer>();
            if (configMgr.isServerCosmo()) {
                loImages.add(R.drawable.ic_icon_android_location_home);
                loImages.add(R.drawable.ic_icon_android_location_work);
                loImages.add(R.drawable.ic_icon_android_location_road);
                loImages.add(R.drawable.ic_icon_android_location_custom);
			} else {
                loImages.add(R.drawable.imimages_home_32);
                loImages.add(R.drawable.imimages_work_32);
                loImages.add(R.drawable.imimages_ontheroad_32);
                loImages.add(R.drawable.imimages_customlocation_32);
			}
        }        
        return loImages.get(st);
    }

    /**
     * Return the string values of the image id's
     */
    
    public static String imstatusString(int im) {
        // The text is resolved through the service's context, so RegisterService.getService() must
        // return a running service, or getString fails on a null context.
        Context context = RegisterService.getService();
        String imImageStr = "";
        // Codes follow imstatus, except that 7 maps to the reset text; 8 and any code outside 0 to
        // 11 fall through to the empty string.
        switch (im) {
            case 0x00:
                imImageStr = context.getString(R.string.available);
                break;

            case 0x01:
                imImageStr = context.getString(R.string.busy);
                break;

            case 0x02:
                imImageStr = context.getString(R.string.in_a_meeting);
                break;

            case 0x03:
                imImageStr = context.getString(R.string.do_not_disturb);
                break;

            case 0x04:
                imImageStr = context.getString(R.string.be_right_back);
                break;

            case 0x05:
                imImageStr = context.getString(R.string.away);
                break;

            case 0x06:
                imImageStr = context.getString(R.string.offline);
                break;

            case 0x07:
                imImageStr = context.getString(R.string.reset);
                break;

            case 0x09:
                imImageStr = context.getString(R.string.inactive);
                break;

            case 0x0a:
                imImageStr = context.getString(R.string.in_a_call);
                break;

            case 0x0b:
                imImageStr = context.getString(R.string.out_off_office);
                break;
            default:
                imImageStr = "";
                break;
        }
        return imImageStr;
    }

    /**
     * Location codes 0 to 3 match the icons from location(); 4 gives the reset text, 5 repeats the
     * on-the-road text, and other codes return an empty string.
     */
    public static String locationString(int loc)
    {
        Context context = RegisterService.getService();
        String locStr = "";
        switch (loc)
        {
            case 0x00:
                locStr = context.getString(R.string.home);
                break;
            case 0x01:
                locStr = context.getString(R.string.work);
                break;
            case 0x02:
                locStr = context.getString(R.string.on_the_road);
                break;
            case 0x03:
                locStr = context.getString(R.string.custom);
                break;
            case 0x04:
                locStr = context.getString(R.string.reset);
                break;
            case 0x05:
                locStr = context.getString(R.string.on_the_road);
                break;
            default:
                locStr = "";
                break;
        }
        return locStr;
    }

    /**
     * Returns null for every level, so callers must handle a null Drawable.
     */
    public static Drawable accessLevel(int level)
    {
        return null;
    }

    /**
     * Access levels 0 to 4 map to the personal, team, company, public and blocked texts; any other
     * level gives an empty string.
     */
    public static String accessLevelString(int level)
    {
        Context context = RegisterService.getService();
        String acStr = "";
        switch(level)
        {
            case 0x00:
                acStr = context.getString(R.string.personal);
                break;
            case 0x01:
                acStr = context.getString(R.string.team);
                break;
            case 0x02:
                acStr = context.getString(R.string.company);
                break;
            case 0x03:
                acStr = context.getString(R.string.in_public);
                break;
            case 0x04:
                acStr = context.getString(R.string.blocked);
                break;
            default:
                acStr = "";
                break;
        }
        return acStr;
    }

}
