package com.belneza.RADialer.jni.ax;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides wrapper methods for JNI methods. 
 */
public class AxUtils {
	/** Tag used to identify the calling application when using the Android Log classes. */
	private static final String TAG = "RADialer";

	// These constants are used to identify the debug logging level of callEvent's this object generates.
	/** Debug log fatal event*/
	public static final int eDbgLogFatal = 0;
	/** Debug log error event*/
	public static final int eDbgLogError = 1;
	/** Debug log warning event*/
	public static final int eDbgLogWarning = 2;
	/** Debug log info event*/
	public static final int eDbgLogInfo = 4;
	/** Debug log detail event*/
	public static final int eDbgLogDebug = 8;
	
	/** Log all events during the use of the phone, including any errors */
	public static final int eDbgLogGroupCallControl = 0;
	/** Log all events during the use of the phone, including any errors */
	public static final int eDbgLogGroupDialer = 1;
	/** Log all events related to Communications Manager*/
	public static final int eDbgLogGroupCommMgr = 2;
	/** Log all events related to Transaction Manager*/
	public static final int eDbgLogGroupTransMgr = 3;
	/**  Log all events related to Configuration	*/
	public static final int eDbgLogGroupConfigMgr = 4;
	/** Log all events related to FP Data Manager 	 */
	public static final int eDbgLogGroupFPDataMgr = 5;
	/** Log All XDS events*/
	public static final int eDbgLogGroupDirectory = 6;
	/** Log All Misc Events*/
	public static final int eDbgLogGroupCommon = 7;
	/** Log Transactions related to Distance Vector algorithm*/
	public static final int eDbgLogGroupDistanceVectorIndividualAlgorithm = 8;
	/** Log Transactions related to Distance Vector algorithm*/
	public static final int eDbgLogGroupDVIStrongAPPlusAlgorithm = 9;
	/** Log Transactions related to Distance Vector algorithm*/
	public static final int eDbgLogGroupStrongCellWeakAPAlgorithm = 10;
	/** Log all events related to Presence subscription and LNI updates*/
	public static final int eDbgLogGroupPresence = 11;	
	/** Log all Events related to RAS tunnel */
	public static final int eDbgLogGroupRASTTunnel = 12;
	public static final int eDbgLogGroupCAS = 13;
	public static final int eDbgLogGroupLast = 14;

	/** Log file stored in internal storage */
	public static final int eDbgLogLocationPrivate = 0;
	/** Log file stored on the SD card */
	public static final int eDbgLogLocationSdcard = 1;
	

	public static void safeLog(int level, int group, String msg) {
		String tag = TAG;
		
		if (RADialer.isLibsLoaded()) {
			LogItem grp = getLogGroupById(group);
			
			if (grp.getAbbr() != null) {
				tag = grp.getAbbr();
			}
		}		

		switch (level) {
		case eDbgLogDebug:
			Log.d(tag, msg);
			break;

		case eDbgLogInfo:
			Log.i(tag, msg);
			break;

		case eDbgLogWarning:
			Log.w(tag, msg);
			break;

		case eDbgLogError:
			Log.e(tag, msg);
			break;

		default:
			Log.w(tag, msg);
			break;
		}
		
		if (RADialer.isLibsLoaded()) {
			axLog(level, group, msg);
		}
	}
	public static void safeFlushLog() {
		if (RADialer.isLibsLoaded()) {
			flushLog();
		}
	}
	
	public static void changeLogLocation(boolean logInternal) {
		if (!logInternal) {
			boolean sdcardAvailable = checkSdcard();
			if (sdcardAvailable == false) {
				AxLog.w(AxLog.ConfigMgr, "AxUtils.changeLogLocation(): Cannot set log location to SD Card, as no SD card is available. Using internal storage instead.\n"); 
				logInternal = true;
			}			
		}
		
		AxLog.i(AxLog.ConfigMgr, "AxUtils.changeLogLocation(): Setting log location to " + (logInternal ? "internal storage.\n" : "SD Card.\n"));
		configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_RAD_LOG_LOCATION, (logInternal ? 0L : 1L));		
		axChangeLogLocation(logInternal);
	}
	
	/**
	 * Check the sdcard availability and whether the sdcard can be written.
	 * @return true if the sdcard is writable, false otherwise.
	 */
	public static boolean checkSdcard() {
		boolean isWritable = false;
		String state = android.os.Environment.getExternalStorageState();
		Log.v(TAG, "Storage state is " + state);

		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			isWritable = checkSdcardWritable();
			Log.v(TAG, "Storage writable is " + isWritable);
		}
		
		return isWritable;
	}
	

	/**
	 * Check whether the sdcard is writable.
	 * @return true if the sdcard is writable, false otherwise.
	 */
	private static boolean checkSdcardWritable() {
		boolean b = false;
		String testDir = android.os.Environment.getExternalStorageDirectory().toString() + "/com.belneza.RADialer";
		File file = new File(testDir);
		
		if (file.isDirectory() || file.mkdirs()) {
			File testFile = new File(testDir, "test.tmp");

			try {
				if (testFile.exists()) {
					testFile.delete();
				}

				if (testFile.createNewFile()) {
					// If the file can be created and deleted, assume the directory can be writed.
					testFile.delete();
					b = true;
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return b;
	} 
    
	private static byte[] getData(Cipher c, byte[] input) {
		byte[] data = null;
		
		try {
			data = c.doFinal(input);
		} 
		catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} 
		catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	private static byte[] getMD5(String key) {
		byte[] digest = null;
		
	    try {
			byte[] bytesOfMessage = key.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(bytesOfMessage);
		} 
	    catch (NoSuchAlgorithmException e) {}
	    
		return digest;
	}
	
	/**
	 * Constructs and returns a Cipher instance for encryption or decryption depending on the flag
	 * @param boolean for encrypt or decrypt
	 * @return Returns the initialized Cipher, or null on failure
	 */
	private static Cipher getCipher(boolean encryptFlag) {
		Cipher c = null;
		String macAddr = AxDevice.getMacAddress(RegisterService.getService());
		byte [] keyData = getMD5(macAddr);
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
		
		try {
			c = Cipher.getInstance(secretKey.getAlgorithm());
			
			if (encryptFlag) {
				c.init(Cipher.ENCRYPT_MODE, secretKey);
			}
			else {
				c.init(Cipher.DECRYPT_MODE, secretKey);
			}
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} 
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	
	private static String mRegularExpression = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$";
	
	/**
	 * Encrypts and encodes a given string
	 * @param String to be encrypted and encoded
	 * @return Returns the encrypted and encoded string
	 */
	public static String encryptData(String str) {
		String encryptedDataStr = null;
		
		if (str != null) {
			Cipher c = getCipher(true);
			byte[] encryptedData = getData(c, str.getBytes(Charset.forName("UTF-8")));

			if (encryptedData != null) {
				encryptedDataStr = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
			}
		}
		
		return encryptedDataStr;
	}
	
	
	/**
	 * Decrypts and decodes a given string
	 * @param String to be decrypted and decoded
	 * @return Returns the decrypted and decoded string
	 */
	public static String decryptData(String str) {
		String decryptedDataStr = null;
		
		if (str != null) {
			Cipher c = getCipher(false);
			byte[] input;

			if (isBase64(str)) {
				input = Base64.decode(str, Base64.DEFAULT);
			}
			else {
				char[] strArray = str.toCharArray();
				input = new byte[strArray.length];

				int idx = 0;

				for (char ch: strArray) {
					input[idx++] = (byte)ch;
				}
			}

			byte[] decryptedData = getData(c, input);
			if (decryptedData != null) {			
				decryptedDataStr = new String(decryptedData, Charset.forName("UTF-8"));
			}
		}
		
		return decryptedDataStr;
	}
	
	
	/**
	 * Checks whether the given string can be decoded or not.
	 * @param String to be checked
	 * @return Returns true if the string can be decoded, else false
	 */
	private static boolean isBase64(String str) {
		Pattern pattern = Pattern.compile(mRegularExpression);
		Matcher matcher = pattern.matcher(str);
		
		return matcher.find();
	}
	
	
	public static native String  axGetBuildDateTime();
       
    /**
     * Reloads log configuration from config service.
     */
    public static native void axReloadDebugLogLevels(int lvl);
    /**
     * Reloads debug log group bit field from config service.
     */
    public static native void axReloadDebugLogGroup(int grp);
    /**
     * Reloads debug log enable flag from config service.
     */
    public static native void axReloadDebugLogEnable(boolean enable);   
       
    public static native void axLog(int level, int group, String message);
    public static native void flushLog();
    public static native LogItem getLogGroupById(int id);
    public static native void axChangeLogLocation(boolean logInternal);
	/**
	 * Clears the log file. Clients should close the log file handle before calling this API.
	 * @return 0 on successful completion of the operation, -1 otherwise.
	 */
	public static native int axClearLogFile();

	/**
	 * Forwards log file using content provider. Other content providers, such as
	 * email clients can use this for sending log files over to server.
	 * @param logFileName is absolute log file name with complete path.
	 * @return 0 on successful completion of the operation, -1 otherwise.
	 */
	public static native int axSendLogFileByEmail(String logFileName);

	/**
	 * Uploads log file to configured remote server.
	 * @param XSIHttpServerObject is absolute log file name with complete path.
	 * @return 0 on successful completion of the operation, -1 otherwise.
	 */
	public static native int axUploadLogFile(String XSIHttpServerObject);
	
	public native static void axHttpClientSetResult(long ref, int responseCode, String result, String msg);
	public static native void 	 axNotifyHTTPObserverSuccess(long aClientObserverRefPtr, int aRequestHandle, String aObjectName);
	public static native void    axNotifyHTTPObserverError(long aClientObserverRefPtr, int aRequestHandle, String aObjectName);
	
	public static native LogItem[] getLogGroups();
	public static native LogItem[] getLogLevels();	

	public static native void axUpdateEventForUploadLog(long ref, int logId);
	public static native void axIndicateProgressForUploadLog(long ref,
			long aBytesUploaded, long aBytesLeftToUpload);
}
