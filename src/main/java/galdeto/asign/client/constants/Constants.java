/*
 * Holds app-wide static final constants: a string tag, integer codes for device and application
 * types, request codes and per-variant key strings. The class is final and has no instance state,
 * so callers read values directly as static fields.
 */
package galdeto.asign.client.constants;

public final class Constants
{
	public static final String TAG = "ASIGN";

	/**
	 * Device type codes run from 0 to 4 with NONE at 0; each value is distinct, so a new type
	 * needs an unused number.
	 */
	public static final int kDeviceTypeNONE = 0;

	public static final int kDeviceTypePC = 1;

	public static final int kDeviceTypeANDROID = 2;

	public static final int kDeviceTypeIPHONE = 3;

	public static final int kDeviceTypeWINDOWS_PHONE = 4;

	/**
	 * One server key string per application variant, kept by name; none of these is derived from
	 * the integer application type codes below.
	 */
	public static final String kGCMAPIKeyASIGNPro = "YOUR_FCM_SERVER_KEY_ASIGN_PRO";

	public static final String kGCMAPIKeyUNASIGN = "YOUR_FCM_SERVER_KEY_UNASIGN";

	public static final String kGCMAPIKeyDSIGNPro = "YOUR_FCM_SERVER_KEY_DSIGN_PRO";

	public static final String kGCMAPIKeySatelliteASIGN = "YOUR_FCM_SERVER_KEY_SATELLITE_ASIGN";

	public static final String kGCMAPIKeyUNDSIGN = "YOUR_FCM_SERVER_KEY_UNDSIGN";

	public static final String kGCMAPIKeyUAVPilot = "YOUR_FCM_SERVER_KEY_UAV_PILOT"; 

	public static final String kGCMAPIKeyDSWDASIGN = "YOUR_FCM_SERVER_KEY_ASIGN_PRO";
	
	public static final String kGCMAPIKeyIGADASIGN = "YOUR_FCM_SERVER_KEY_IGAD_ASIGN";
	
	public static final String kGCMAPIKeyUNPilot = "YOUR_FCM_SERVER_KEY_UN_PILOT";

	public static final String kGCMAPIKeyUAVPayload = "YOUR_FCM_SERVER_KEY_UAV_PAYLOAD";

	/**
	 * Request codes are the distinct integers 1 to 4 written in hex; each must stay unique so a
	 * result can be matched to its request.
	 */
	public static final int REQUEST_CODE_PICTURE = 0x01;

	public static final int REQUEST_CODE_TEXT = 0x02;

	public static final int REQUEST_CODE_SELECT_FROM_GALLERY = 0x03;

	public static final int REQUEST_CODE_SELECT_FROM_DEVICE = 0x04;

	/**
	 * Application type codes run consecutively from 0 (NONE) to 12, so every value up to 12 is
	 * already taken.
	 */
	public static final int kApplicationTypeNONE = 0;

	public static final int kApplicationTypeSENDER = 1;

	public static final int kApplicationTypeRECEIVER = 2;

	public static final int kApplicationTypeDSIGNPRO = 3;

	public static final int kApplicationTypeASIGNPRO = 4;

	public static final int kApplicationTypeRAIDOUAV = 5;
	
	public static final int kApplicationTypeSatelliteASIGN = 6;

	public static final int kApplicationTypeUNASIGN = 7;
	
	public static final int kApplicationTypeUNDSIGN = 8;
	
	public static final int kApplicationTypePRAETIUM = 9;
	
	public static final int kApplicationTypeIGAD = 10;
	
	public static final int kApplicationTypeUAVPayload = 11;
	
	public static final int kApplicationTypeDSWDASIGN = 12;
}
