/*
 * Wraps clearing, uploading and emailing of logs around native AxUtils helpers, and stores each
 * helper's integer result in logfileRequestResult. Before uploading or emailing, it captures the
 * device log with logcat into a temporary file. It then copies at most the last MAX_LOGCAT_SIZE
 * characters into LogCat.txt, and sets the result to -1 without calling the helper if that capture
 * throws. A separate event status, set by the caller, marks the request finished with 6 or 8 and
 * drives isRunning.
 */
package com.belneza.RADialer;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogfileRequest extends RAMRRequest {
	private static final String RAD_LOG_DIRECTORY               = "/sdcard/com.belneza.RADialer/files";
	//Maximum file size of the logcat output log file, defined as 1MB
	private static final long   MAX_LOGCAT_SIZE                 = 1024*1024;
	private static final String LOGCAT_FILE_PATH                = "/data/data/com.belneza.RADialer/files/LogCat.txt";
	private int logfileRequestResult; // 0: Success, -1: Failure
	private String  logfileRequestReason;
	private int logfileRequestEventStatus;// 8: failed, 6: succeeded
	
	/**
	 * A new request starts with status -1, so isRunning reports true until setRequestEventStatus
	 * receives 6 or 8.
	 */
	public LogfileRequest(){
		logfileRequestResult = 0;
		logfileRequestReason = null;
		logfileRequestEventStatus = -1;
	}
	
	public void setLogfileRequestReason(String reason) {
		logfileRequestReason = reason;
	}

	public int getRequestResult() {
		return logfileRequestResult;
	}
	
	public String getRequestReason() {
		return logfileRequestReason;
	}

	public int getRequestEventStatus() {
		return logfileRequestEventStatus;
	}

	public void setRequestEventStatus(int event) {
		logfileRequestEventStatus = event;
		// Any status other than 8 or 6 leaves the previous result unchanged.
		if (logfileRequestEventStatus == 8) { // failed
			logfileRequestResult = -1;
		} else if (logfileRequestEventStatus == 6) { // succeeded
			logfileRequestResult = 0;
		}
	}

	public boolean isRunning() {
		if ((logfileRequestEventStatus == 8) ||
		    (logfileRequestEventStatus == 6)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Deletes each file in RAD_LOG_DIRECTORY whose name is longer than four characters and ends in
	 * .zip in any case, such as logs.ZIP. A file named exactly .zip is kept. The logged count also
	 * includes files whose delete call returned false.
	 */
	private void deleteAllOldCompressFile() {
		int numOfFound = 0;
	    File folder = new File(RAD_LOG_DIRECTORY);
        if ((folder != null) && folder.isDirectory()) {
	        File[] files = folder.listFiles();
	        // listFiles returns null on an I/O error, and the empty array lets the loop run
	        // without a null check.
	        if (files == null)
	        	files = new File[0];
	        String fileName;
	        String extension;
	        int fileNameLen = 0;
	        
		    for (File f : files) {
		    	fileName = f.getName();
		    	fileNameLen = fileName.length();
		    	if (fileNameLen > 4) {
			    	extension = fileName.substring(fileNameLen-4, fileNameLen);
			    	if (extension.toLowerCase().equals(".zip")) {
			    		numOfFound ++;
			      	    f.delete();
			    	}
		    	}
		    }
        }
		AxLog.d("LogfileRequest.deleteAllOldCompressFile(): Number of file delete = " + numOfFound);
	}
	
	/**
	 * Returns true whatever the native clear reports, so the outcome is available only through
	 * getRequestResult.
	 */
	public boolean ClearLog() {
		deleteAllOldCompressFile();
		logfileRequestResult = AxUtils.axClearLogFile();
		return true;
	}
	
	/**
	 * Uploads system log to server
	 * @return true if the upload succeeded
	 */
	public boolean UploadLog() {
		if (dumpLogcatOutput()) {
			logfileRequestResult = AxUtils.axUploadLogFile(logfileRequestReason);
		} else {
			AxLog.w("LogfileReuqest.UploadLog(): Failed to dump logcat output. Log not uploaded.\n");
			logfileRequestResult = -1;
		}
		return logfileRequestResult == 0;
	}
	
	/**
	 * Unlike UploadLog, this returns true even when the dump or the email step fails, so callers
	 * must read getRequestResult for the outcome.
	 */
	public boolean SendLogByEmail() {
		deleteAllOldCompressFile();
		if (dumpLogcatOutput()) {
			logfileRequestResult = AxUtils.axSendLogFileByEmail(logfileRequestReason);
		} else {
			AxLog.w("LogfileReuqest.SendLogByEmail(): Failed to dump logcat output. Log not emailed.\n");
			logfileRequestResult = -1;
		}
		return true;
	}
	
	private boolean dumpLogcatOutput() {
       	boolean result = false;
    	
    		try{
    			
    		    File logCat = new File(LOGCAT_FILE_PATH);
    		    File temp = new File("/data/data/com.belneza.RADialer/files/LogCattemp.txt");
    		    
    		    // The -d flag makes logcat print the current buffer and exit, so readLine below
    		    // reaches end of stream.
    		    Process process = Runtime.getRuntime().exec("logcat -d");
    		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		    FileWriter fileWriter = null;
    		    
    		    int i=0;
    		    String line;
    		    
    		    String newLine = "\n";

    		    try {
    		    fileWriter = new FileWriter(temp);
    		    while ((line = bufferedReader.readLine()) != null) {
    		        fileWriter.write(line);
    		        fileWriter.write(newLine);
    		        // i counts the characters written to the temp file, each line plus its
    		        // newline, so the tail skip below knows how much to drop.
    		        i += line.length() + 1;
    		    }
    		    } finally {
    		        try {
    		            if (fileWriter != null)
    		                fileWriter.close();
    		        } finally {
    		            // The logcat process is destroyed and its reader closed even if writing
    		            // the temp file fails.
    		            process.destroy();
    		            bufferedReader.close();
    		        }
    		    }
    		    
    		    if(logCat.exists()){
					logCat.deleteOnExit();
					logCat.createNewFile();
				}

    		   	FileReader fileReader = new FileReader(temp);
    		   	try {
			    // Opening FileWriter without append truncates LogCat.txt, so the file holds only
			    // this dump. Example: 1,100,000 counted characters skip 1,100,000 − 1,048,576 =
			    // 51,424 characters, keeping the newest 1MB.
			    fileWriter = new FileWriter(logCat);
			    
			    // Keep only the last MAX_LOGCAT_SIZE characters
			    if (i > MAX_LOGCAT_SIZE)
			    	fileReader.skip(i-MAX_LOGCAT_SIZE);
			    
			    char[] buffer = new char[4096];
				do
				{
					// i is reused here as the number of characters read into the buffer, and -1
					// ends the copy.
					i = fileReader.read(buffer, 0, 4096);
					if(i != -1)
						fileWriter.write(buffer, 0, i);
				}
				while(i != -1);
				
    		   	} finally {
    		   		try {
    		   			fileWriter.close();
    		   		} finally {
    		   			fileReader.close();
    		   		}
    		   	}
				
				// The temp file is removed only on success, because an IOException above jumps
				// straight to the catch and leaves it in place.
				temp.delete();
			    
    		    result = true;
    		}
    		catch(IOException e){
    			AxLog.e("LogfileRequest.dumpLogcatOutput(): Failed. e=%s\n", e);
    			result=false;
    		}

    		return result;
    }
}
