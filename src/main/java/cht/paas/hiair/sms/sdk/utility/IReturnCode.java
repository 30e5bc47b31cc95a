/*
 * Integer return codes in numeric bands with gaps between them; interface fields are implicitly
 * public static final.
 */
package cht.paas.hiair.sms.sdk.utility;

/*
 * Define return codes
 *
 */
public interface IReturnCode {

	final static int OK = 0;
	final static int DBConnectionErr = 1;
	final static int DAOQueryErr = 2;
	final static int DAOAddErr = 3;
	
	/**
	 * A new band starts at 10, leaving 4 to 9 unassigned.
	 */
	final static int Unregistered = 10;
	final static int NoSuchAppID = 11;
	final static int UnpermittedLib = 12;
	final static int LimitReached = 13;

	final static int ParametersErr = 20;
	
	final static int OtherErr = 30;
	final static int AuthTokenFailed = 31;
	
	/**
	 * This band starts at 101, far above the rest.
	 */
	final static int WebserviceFail = 101;
	final static int SmsProtocolFail = 102;
	
}
