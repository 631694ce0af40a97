/*
 * Reports device, SIM, network and app facts to native code, reading them from Android system
 * services and Build fields. Most getters go through the Context kept by the constructor in a
 * static field, so the most recently constructed instance's Context serves every instance. The
 * IMEI and MAC getters also write into configMgr: the IMEI only when none is stored yet, the MAC
 * whenever the cached value is empty or the placeholder, so a stored MAC spares later Wi-Fi
 * lookups. initialize calls the native initializeJni at most once per process through a static
 * flag.
 */
package com.belneza.RADialer.jni.ax;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class AxDevice {
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_LTE    = 13;
    public static final int NETWORK_TYPE_EHRPD  = 14;
    public static final int NETWORK_TYPE_HSPAP  = 15;
    /**
     * Shared by all instances; each constructor call replaces it.
     */
    static Context m_Context = null;
    static boolean m_jniInitialized = false;

    public AxDevice(Context ctx) {
        m_Context = ctx;
    }

    public static boolean isCDMA() {
        // Uses the register service as its Context rather than m_Context, and reports false when
        // that service is not running.
        if (RegisterService.getService()!=null) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) RegisterService.getService().getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                return true;
        }
        return false;
    }
    public static int getBatteryLevel() {
        // Always returns 50; no battery state is read.
        return 50;
    }
    public String getPhoneNumber() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        String s = mTelephonyMgr.getLine1Number();

        // Drops the first two characters; null or a string of at most two characters gives "". A
        // 12-character number yields its last 10 characters.
        return s != null && s.length() > 2 ? s.substring(2) : "";
    }
    public String getVoiceMailNumber() {
        String voiceMailNumber = "";

        TelephonyManager mTelephonyMgr = (TelephonyManager)m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        voiceMailNumber = mTelephonyMgr.getVoiceMailNumber();
        if (voiceMailNumber == null) {
            voiceMailNumber = "";
        }

        return voiceMailNumber;
    }
    public String getIMSI() {
            TelephonyManager mTelephonyMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = mTelephonyMgr.getSubscriberId();

            if (imsi == null) {
                imsi = "";
            }

        return imsi;
    }
    public String getIMEI() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = mTelephonyMgr.getDeviceId();

        // The stored value is read only to decide whether to seed it; the method returns the
        // current device id, not the stored one.
        String oldDeviceId = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_IMEI);
        Log.d("JNI", "AxDevice.getIMEI: " + deviceID + " - oldIMEI:" + oldDeviceId);

        // store RA_S_RAMP_DEV_IMEI in config mgr if we never had it before
        if (TextUtils.isEmpty(oldDeviceId)) {
            // Written once: later calls never replace a non-empty stored value, even if the device
            // id changes.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_IMEI, deviceID);
        }

        return deviceID;
    }
    public String getMAC() {
        return getMacAddress(m_Context);
    }

    public static String getMacAddress(Context context) {
        String macAddr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_MAC);

        // The cached config value is returned unless it is null, empty or the same placeholder
        // string that getWifiMacAddress also rejects.
        if ((macAddr == null)||(macAddr.length() == 0)||macAddr.equals("02:00:00:00:00:00")) {
            // Without a Context no lookup is possible, so the result is only the emulator marker
            // or "", and nothing is cached.
            if (context == null) {
                //try to determine if we are on emulator otherwise return ""
                String devModel = getDeviceModelName();
                if ((devModel != null) && devModel.contains("sdk")) {
                    macAddr = "XX:YY:ZZ:XX:YY:ZZ";
                } else {
                    macAddr = "";
                }
            } else {
                // getWifiMacAddress never returns null, so its result, including "", is stored; an
                // empty stored value fails the check above, so a failed lookup is retried on the
                // next call.
                macAddr = getWifiMacAddress(context);

                if (macAddr != null) {
                    configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_MAC, macAddr);
                }
            }
        }

        return macAddr;
    }

    public static String getWifiMacAddress(Context context) {
        String macAddr = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // restart the wifi if the mac address is bad
        Boolean forceEnabled = false;

        // With no connection info and Wi-Fi off, Wi-Fi is switched on only long enough for a
        // second read. It is switched off again right after.
        if (((wifiInf == null) || (wifiInf.getMacAddress() == null)) && !wifiMan.isWifiEnabled())
        {
            forceEnabled = true;
            wifiMan.setWifiEnabled(true);
            wifiInf = wifiMan.getConnectionInfo();
        }

        // Wi-Fi is switched back off only when this method switched it on; otherwise its state is
        // left alone.
        if (forceEnabled == true)
        {
            wifiMan.setWifiEnabled(false);
        }

        // The interface scan runs when the manager gave no info, no address, or the placeholder.
        if ((wifiInf == null)||(((macAddr = wifiInf.getMacAddress()) == null)|| macAddr.equals("02:00:00:00:00:00"))){

            // Any exception from the enumeration is swallowed and leaves macAddr as the manager
            // reported it, so the fallback below decides.
            try {
                // default interfaces to check
                String interfaceName = "wlan0";
                // Only the interface named wlan0 is used; each byte becomes two uppercase hex
                // digits and a colon, and the last colon is removed, so six bytes give a
                // 17-character string such as 0A:1B:2C:3D:4E:5F.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces)
                {
                    if (intf.getName().equalsIgnoreCase(interfaceName))
                    {
                        byte[] mac = intf.getHardwareAddress();
                        // An interface with no hardware address ends the whole scan, keeping
                        // whatever macAddr already held.
                        if (mac==null) break;
                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac)
                            buf.append(String.format("%02X:", aMac));
                        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                        macAddr = buf.toString();
                    }
                }
            } catch (Exception e) {
            }
        }

        // Final fallback: a model name containing "sdk" yields the marker string and anything else
        // yields "", so the result is never null.
        if ((macAddr == null)||(macAddr.length() == 0)||(macAddr.equals("02:00:00:00:00:00")))
        {
            Log.d("JNI", "Restart WiFi failed to retrieve mac address");
            //try to determine if we are on emulator otherwise return ""
            String devModel = getDeviceModelName();
            if ((devModel != null) && devModel.contains("sdk")) {
                macAddr = "XX:YY:ZZ:XX:YY:ZZ";
            } else {
                macAddr = "";
            }
        }
        return macAddr;
    }

    public boolean hasSimCard() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = mTelephonyMgr.getSimState();

        // Only an absent SIM counts as missing; unknown, locked and every other state report true.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return false;
            default:
                return true;
        }
    }

    public String getSimCountryCode() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the TelephonyManager value as is, without the null-to-"" substitution the other
        // string getters apply.
        return mTelephonyMgr.getSimCountryIso();
    }

    public native void initializeJni();

    public void            initialize()
    {
        // The flag is static, so a second AxDevice instance logs an error instead of initializing
        // the native side again.
        if(!m_jniInitialized) {
            m_jniInitialized = true;
            initializeJni();
        }
        else {
            Log.e("AxDevice", "initializeJni already initialized");
        }
    }

    public String getDeviceModel() {
        return getDeviceModelName();
    }

    public static String getDeviceModelName(){
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getRomVersion() {
        return Build.DISPLAY;
    }

    public String getAppVersion() {
        PackageManager packageManager = m_Context.getPackageManager();
        String version = "";
        try
        {
            // Looks the app up by this fixed package name; when it is not found the error is
            // logged and "" is returned.
            PackageInfo pkgInfo = packageManager.getPackageInfo("com.belneza.RADialer", 0);
            if (pkgInfo != null)
            {
                version = pkgInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d("AxDevice", "Package Name not found. e=" + e.toString());
        }
        return version;
    }

    public String getCellNetworkName(){
        String operatorName = "";
        TelephonyManager m_telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);

        operatorName = m_telephonyManager.getNetworkOperatorName();

        if (operatorName == null)
        {
            operatorName = "";
        }
        return operatorName;
    }

    public String getCellNetworkTypeName() {
        String networkTypeString = "";
        TelephonyManager m_telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);

        int networkType = m_telephonyManager.getNetworkType();
        // The phone type matters only for iDEN and LTE, where a CDMA phone reports "CDMA" instead
        // of the network's own name.
        int callNetworkType = m_telephonyManager.getPhoneType();

        switch(networkType)
        {
            case TelephonyManager.NETWORK_TYPE_IDEN:
                if (callNetworkType == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    networkTypeString = "CDMA";
                }
                else
                {
                    networkTypeString = "iDen";
                }
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeString = "CDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeString = "gprs";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeString = "edge";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeString = "umts";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeString = "HSDPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeString = "HSPA+";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeString = "HSPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeString = "HSUPA";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeString = "EVDO Rev A";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeString = "EVDO Rev B";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                if (callNetworkType == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    networkTypeString = "CDMA";
                }
                else
                {
                    networkTypeString = "LTE";
                }
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeString = "eHRPD";
                break;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeString = "CDMA-2000 1xRTT";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            // Unrecognized codes share this branch with NETWORK_TYPE_UNKNOWN; the EVDO_0 case
            // after it still matches, since case order does not affect matching.
            default:
                networkTypeString = "unknown";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeString = "CDMA-2000 EV-DO";
                break;

        }

        return networkTypeString;
    }

    public String getKeySeed() {
        String seed = null;
        // read Build.SERIAL via reflection
        Class<Build> c = Build.class;
        try {
            // Reads the static field reflectively with a null receiver; a missing field or access
            // error is swallowed and leaves seed null.
            Object v = c.getDeclaredField("SERIAL").get(null);
            if (v!=null) {
                seed = v.toString();
            }
        }catch(Exception e) {
            // did our best
        }
        // fall back to the device id
        if (seed == null && m_Context!= null) {
            // The device id is used only when the serial could not be read and a Context exists.
            TelephonyManager telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
            seed = telephonyManager.getDeviceId();
        }
        // ensure no null
        if (seed == null) {
            seed = "";
        }

        return seed;
    }
}
