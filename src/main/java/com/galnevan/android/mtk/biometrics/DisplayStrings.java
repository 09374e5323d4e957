/*
 * Maps numeric status codes to display names. getErrorDisplayName picks a string resource id for
 * the code and returns the localized text when PBResources is initialized and returns non-null.
 * Otherwise, or when loading the resource classes throws NoClassDefFoundError, it falls back to
 * getErrorDisplayNameHardCoded, which returns fixed English names. Both paths cover codes 0 to 18
 * and 1000, and any other code yields the unknown status text.
 */
package com.galnevan.android.mtk.biometrics;

import com.galnevan.android.mtk.PBResources;
import com.galnevan.android.mtk.R;

/**
 * This class contains static methods for retrieving translations of
 * pre-defined Strings that can be displayed to the user.
 * 
 * If the resources cannot be loaded (NoClassDefFoundError), the
 * hard-coded English names are returned instead.
 */
public class DisplayStrings 
{	
	
	public static String getErrorDisplayName(int error)
	{
		try
		{
			// Codes the switch does not list keep this id, so a code such as 42 still resolves to
			// the unknown-status string.
			int resId = R.string.status_unknown;

			switch(error)
			{
				case 0 :
					resId = R.string.status_ok;
					break;

				case 1 :
					resId = R.string.status_invalid_parameter;
					break;
				case 2 :
					resId = R.string.status_wrong_data_format;
					break;
				case 3 :
					resId = R.string.status_wrong_buffer_size;
					break;
				case 4 :
					resId = R.string.status_not_initialized;
					break;
				case 5 :
					resId = R.string.status_not_found;
					break;
				case 6 :
					resId = R.string.status_canceled;
					break;
				case 7 :
					resId = R.string.status_timed_out;
					break;
				case 8 :
					resId = R.string.status_memory_allocation_failed;
					break;
				case 9 :
					resId = R.string.status_file_error;
					break;

				case 10 :
					resId = R.string.status_reader_not_available;
					break;
				case 11 :
					resId = R.string.status_reader_busy;
					break;
				case 12 :
					resId = R.string.status_enrollment_verification_failed;
					break;
				case 13 :
					resId = R.string.status_finger_blocked;
					break;
				case 14 :
					resId = R.string.status_wrong_process;
					break;

				case 15 :
					resId = R.string.status_not_supported;
					break;
				case 16 :
					resId = R.string.status_communication_error;
					break;
				case 17 :
					resId = R.string.status_already_exists;
					break;
				case 18 :
					resId = R.string.status_permission_denied;
					break;

				case 1000 :
					resId = R.string.status_fatal;
					break;
			}

			// The lookup is attempted only after PBResources is initialized; a null lookup result
			// also drops through to the fallback below.
			if(PBResources.isInitialized())
			{
				String localizedString = PBResources.getString(resId);
				if(localizedString != null)
				{
					return localizedString;
				}
			}
		}
		catch(NoClassDefFoundError ex)
		{
			// Resources unavailable: fall back to the hard-coded names
		}
		// Reached when resources are uninitialized, the lookup gave null, or the resource classes
		// failed to load.
		return getErrorDisplayNameHardCoded(error);
	}
	
	/**
	 * Covers the same codes as the resource switch above; 1000 appears out of numeric order, which
	 * has no effect on matching.
	 */
	private static String getErrorDisplayNameHardCoded(int error)
	{
		switch(error)
		{
			case 0 :
			return "OK";
			case 1 :
				return "Invalid Parameter";
			case 2 :
				return "Wrong Data Format";
			case 3 :
				return "Wrong Buffer Size";
			case 4 :
				return "Not Initialized";
			case 5 :
			return "Not Found";
			case 6 :
			return "Canceled";
			case 7 :
				return "Timed Out";
			case 8 :
				return "Memory Allocation Failed";
			case 9 :
				return "File Error";
			case 1000 :
				return "Fatal";
			case 10 :
				return "Reader Not Available";
			case 11 :
				return "Reader Busy";
			case 12 :
				return "Enrollment Verification Failed";
			case 13 :
				return "Finger Blocked";
			case 14 :
				return "Wrong Process";
			case 15 :
				return "Not Supported";
			case 16 :
				return "Communication Error";
			case 17 :
				return "Already Exists";
			case 18 :
				return "Permission Denied";	
			// Negative codes and any code outside 0 to 18 and 1000 end here.
			default:
				return "Unknown";
		}

	}
}
