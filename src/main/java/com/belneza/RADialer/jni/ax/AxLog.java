/*
 * Static logging front end: every call ends in AxUtils.safeLog, which writes to the Android log
 * and, once the native libraries are loaded, also to the native log. Overloads without a group log
 * under Dialer. Format overloads build the text with String.format before passing it on. The
 * exception helpers turn a throwable into one error message.
 */
package com.belneza.RADialer.jni.ax;

import android.util.Log;

public final class AxLog
{
      /**
       * Group ids pass straight to safeLog, so they must keep matching the AxUtils eDbgLogGroup
       * values (0 to 13).
       */
      public static final int CallControl = 0;
      public static final int Dialer = 1;
      public static final int CommMgr = 2;
      public static final int TransMgr = 3;
      public static final int ConfigMgr = 4;
      public static final int FPDataMgr = 5;
      public static final int Directory = 6;
      public static final int Common = 7;
      public static final int DVIA = 8;
      public static final int DVIStrongAPPlusAlgorithm = 9;
      public static final int StrongCellWeakAPAlgorithm = 10;
      public static final int Presence = 11;
      public static final int RASTTunnl = 12;
      public static final int CAS = 13;

      /**
       * A single-string call takes this overload and is never formatted, so a literal percent sign
       * in msg is safe here.
       */
      public static void d(String msg) { d(Dialer, msg); }
      public static void d(String format, Object... args) { d(Dialer, format, args); }
      public static void d(int group, String msg) { log(AxUtils.eDbgLogDebug, group, msg); }
      public static void d(int group, String format, Object... args) { log(AxUtils.eDbgLogDebug, group, format, args); }
      
      public static void i(String msg) { i(Dialer, msg); }
      public static void i(String format, Object... args) { i(Dialer, format, args); }
      public static void i(int group, String msg) { log(AxUtils.eDbgLogInfo, group, msg); }
      public static void i(int group, String format, Object... args) { log(AxUtils.eDbgLogInfo, group, format, args); }
      
      public static void w(String msg) { w(Dialer, msg); }
      public static void w(String format, Object... args) { w(Dialer, format, args); }
      public static void w(int group, String msg) { log(AxUtils.eDbgLogWarning, group, msg); }
      public static void w(int group, String format, Object... args) { log(AxUtils.eDbgLogWarning, group, format, args); }
      
      public static void e(String msg) { e(Dialer, msg); }
      public static void e(String format, Object... args) { e(Dialer, format, args); }
      public static void e(int group, String msg) { log(AxUtils.eDbgLogError, group, msg); }
      public static void e(int group, String format, Object... args) { log(AxUtils.eDbgLogError, group, format, args); }
      
      /**
       * Fatal level (0) has no case in safeLog's switch, so on the Android log it appears at
       * warning level.
       */
      public static void fatal(String msg) { fatal(Dialer, msg); }
      public static void fatal(String format, Object... args) { fatal(Dialer, format, args); }
      public static void fatal(int group, String msg) { log(AxUtils.eDbgLogFatal, group, msg); }
      public static void fatal(int group, String format, Object... args) { log(AxUtils.eDbgLogFatal, group, format, args); }

      /**
       * String.format throws if the placeholders do not fit args, before anything is logged.
       */
      public static void log(int level, int group, String format, Object... args) { log(level, group, String.format(format, args)); }
  	  public static void log(int level, int group, String msg) { AxUtils.safeLog(level, group, msg); }
  	  
  	  public static String getStackTraceString(Throwable t) { return Log.getStackTraceString(t); }
  	  
  	  public static String getExceptionString(String message, Throwable t) {
  		  // A throwable with a null message prints "null" rather than failing.
  		  return String.format("%s type=%s message=%s StackTrace:\n%s\n", message,
  				  t.getClass().getName(), (t.getMessage() != null ? t.getMessage() : "null"), getStackTraceString(t));
      }
      
  	  public static void exception(Throwable t){ exception("Unexpected exception.", t); }
      /**
       * Always logged at error level under the Dialer group.
       */
      public static void exception(String message, Throwable t) { e(getExceptionString(message, t)); }
}
