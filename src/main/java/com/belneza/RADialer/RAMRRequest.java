/*
 * Holds a single request: a type code from the RAMP_REQUEST constants and an optional server
 * address, each with a plain getter and setter.
 */
package com.belneza.RADialer;

public class RAMRRequest {
		
		public static final int RAMP_REQUEST_LOG_UPLOAD = 1;
		public static final int RAMP_REQUEST_LOG_CLEAR = 2;
		public static final int RAMP_REQUEST_PROVISION = 3;
		public static final int RAMP_REQUEST_PROVISION_CONFIG = 4;
		public static final int RAMP_REQUEST_SEND_LOG_BY_EMAIL = 5;
		public static final int RAMP_REQUEST_SYNC_CONFIGURATION = 6;
		public static final int RAMP_REQUEST_DIRECTORY_USER_QUERY = 7;
		public static final int RAMP_REQUEST_CHECK_FOR_UPDATE = 8;
		public static final int RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE= 9;
		public static final int RAMP_REQUEST_CAS_PASSWORD_UPDATE= 10;
		public static final int RAMP_REQUEST_GROUP_UPDATE= 11;
		
		/**
		 * These result codes share values with the request types: FAIL equals LOG_UPLOAD (1), and
		 * SUCCESS equals NONE (0). A result code must therefore never be compared against a
		 * request type.
		 */
		protected static final int RAMP_REQUEST_FAIL 	= 1;
		protected static final int RAMP_REQUEST_SUCCESS = 0;
		public static final int RAMP_REQUEST_NONE = 0;
	
		/**
		 * Stays RAMP_REQUEST_NONE (0) until setRequestType is called.
		 */
		protected int requestType = RAMP_REQUEST_NONE;
		
		// optional request inputs
		protected String param_server = null;
				
		/**
		 * A null value means no server address was set, and null is also the default.
		 */
		public void setServerAddr( String val) { param_server = val; }
		
		public String getServerAddr() { return param_server; }
		
		public void setRequestType( int rt ) { requestType = rt;}
		public int getRequestType() { return requestType;}
		
	}
