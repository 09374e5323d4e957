package com.welrotec.idgo800.ui;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.AppIntegrityChecker;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.codec.HexUtil;

/**
 * This class provides a set of UI methods.
 * @see UiActivityListener
 */
public class UiAPI {

	/**
	 * This is the log object. It is a class variable shared among all the class instances.
	 */
	protected static ConditionalLog mLog = new SilentLog();

	private int lastError = 0;

	/**
	 * Constructor.
	 */
	public UiAPI() {
		
	}

	/**
	 * Checks the application integrity using the package name and application signature
	 * of the IDGo 800 client application.
	 */
	public void UI_Init() {
		
		// Uses the running application's own package name and signature, so this always behaves
		// like the deprecated overload called with two nulls.
		verifyAppSignature(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
	}
	
	/**
	 * Initializes the UI component.
	 * @deprecated
	 * @param applicationPackageName The package name of the client application, or null for the current one
	 * @param applicationSignature The application signature, or null for the current one
	 */
	@Deprecated
	public void UI_Init(String applicationPackageName, byte[] applicationSignature) {
		
		// A null argument is replaced by the running application's value, so passing only a
		// package name still checks it against the current signature.
		verifyAppSignature(applicationPackageName!=null?applicationPackageName:IDGoMain.getContext().getPackageName(), applicationSignature!=null?applicationSignature:IDGoMain.getAppSignature());
	}

	/**
	 * Sets lastError to 0 on success, 2 if either argument is null, 400 if the package name is not
	 * that of the running application, and 300 if the integrity check fails or throws.
	 */
	private void verifyAppSignature(String applicationPackageName,byte[] applicationSignature) {
		
		mLog.d("IDGo800_UiAPI", "UI_Init("+applicationPackageName+", "+HexUtil.toHex(applicationSignature)+")");
		// Reset first so a code from an earlier call never survives a successful check.
		lastError = 0;

		// Check arguments
		if (applicationPackageName==null || applicationSignature==null) {
			
			lastError = 2;
			return;
		}

		// Ensure that applicationPackageName contains the correct name
		if (!applicationPackageName.equals(IDGoMain.getContext().getPackageName())) {
			
			lastError = 400;
			return;
		}

		// Check application on system.
		try {
			
			new AppIntegrityChecker();
			boolean checkPassed = AppIntegrityChecker.verifyKey(applicationPackageName.getBytes(), applicationSignature);
			if(!checkPassed) {
				
				lastError = 300;
			}
		} catch(Exception e) {
			
			lastError = 300;
		}
	}
	
	/**
	 * Frees the UI component. 
	 */
	public void UI_Finalize() {
		
		mLog.d("IDGo800_UiAPI", "UI_Finalize()");
		// Only the error code is reset; the listener set with UI_SetUiActivityListener stays
		// registered.
		lastError = 0;
	}
	
	/**
	 * Gets the last error code.
	 * @return The error code.
	 */
	public int UI_GetLastError() {
		
		mLog.d("IDGo800_UiAPI", "UI_GetLastError()");
		mLog.d("IDGo800_UiAPI", "-> "+lastError);
		return lastError;
	}
	
	/**
	 * Registers the UI-activity listener, which you must have defined.
	 * @param listener The listener you want to register.
	 */
	public void UI_SetUiActivityListener(UiActivityListener listener) {
		
		mLog.d("IDGo800_UiAPI", "UI_SetUiActivityListener("+listener+")");
		// The listener is held by UIActivity, not by this instance, so it applies to every UiAPI
		// object.
		UIActivity.setListener(listener);
		lastError = 0;
	}

	/**
	 * Removes any previously-set activity-callback listener.
	 */
	public void UI_DeleteUiActivityListener() {
	
		mLog.d("IDGo800_UiAPI", "UI_DeleteUiActivityListener()");
		UIActivity.setListener(null);
		lastError = 0;
	}

	/**
	 * Launches the generic UI selected by the id parameter.
	 * An unknown id or invalid flags set the last error to 2.
	 * @param id The id of the UI to launch.
	 * @param cancellationToken The first argument passed to the UI.
	 * @param data Element data for some UIs.
	 * @param flags Selects the targeted package:
	 * <ul>
	 * <li>null or 1: the package of the client application.</li>
	 * <li>0: no targeted package.</li>
	 * <li>2: the IDGo 800 package.</li>
	 * </ul> 
	 */
	public void UI_GenericUI(int id, String cancellationToken, String data, byte[] flags) {
		
		mLog.d("IDGo800_UiAPI", "UI_GenericUI("+id+", "+cancellationToken+", "+data+", "+HexUtil.toHex(flags)+")");
		// Every call starts from 0, so UI_GetLastError reports only the outcome of the latest
		// call.
		lastError = 0;
		
		String TargetedPackageName = null;
		
		if (flags == null) 
			TargetedPackageName = IDGoMain.getContext().getPackageName();
		else if (flags.length <= 1 && flags.length > 0) {

			if (flags[0] == 0)
				TargetedPackageName = null;
			else if (flags[0] == 1)
				TargetedPackageName = IDGoMain.getContext().getPackageName();
			else if (flags[0] == 2)
				TargetedPackageName = "com.welrotec.idgo800";
			else {

				lastError = 2;
				return;
			}
		} else {

			lastError = 2;
			return;
		}

		// No UI is launched when the flags are rejected, since those branches return first. Only
		// ids 1, 2 and 4 pass data on; the other ids ignore it.
		if(id == 1){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, data, TargetedPackageName);
		}
		else if(id == 2){

			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, data, TargetedPackageName);
		}
		else if(id == 4){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, data, TargetedPackageName);
		}
		else if(id == 7){
			
			UiServiceLauncher.showGenericUi("PIN_VERIFY_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 8){
			
			UiServiceLauncher.showGenericUi("PIN_CHANGE_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 9){
			
			UiServiceLauncher.showGenericUi("PIN_VERIFY_UI", cancellationToken, IDGoMain.getContext().getString(R.string.idgo800_ui_enter_digital_signature_pin), TargetedPackageName);
		}
		else if(id == 18){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 10){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, IDGoMain.getContext().getString(R.string.idgo800_ui_reboot), TargetedPackageName);
		}
		else if(id == 13){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 14){
	
			UiServiceLauncher.showGenericUi("PIN_VERIFY_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 21){
	
			UiServiceLauncher.showGenericUi("CMD_LOCK_SCREEN_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 15){
			
			UiServiceLauncher.showGenericUi("PIN_UNBLOCK_UI", cancellationToken, null, TargetedPackageName);
		}
		else if(id == 17){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, IDGoMain.getContext().getString(R.string.idgo800_ui_incompatible_platform), TargetedPackageName);
		}
		else if(id == 19){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, IDGoMain.getContext().getString(R.string.idgo800_ui_incompatible_update), TargetedPackageName);
		}
		else if(id == 20){
			
			UiServiceLauncher.showGenericUi("SIMPLE_MESSAGE_UI", cancellationToken, IDGoMain.getContext().getString(R.string.idgo800_ui_error), TargetedPackageName);
		}
		else {
	
			lastError = 2;
			return;
		}		
	}

	/**
	 * Properly install the <code>ConditionalLog</code> object.
	 * It creates an internal copy of the object passed as the parameter.
	 * @param log the <code>ConditionalLog</code> object we want to use.
	 */
	public static void setLogger(ConditionalLog log) {
		// A null logger is ignored and the previous one kept. The clone is stored, so later
		// changes to the caller's object do not reach this class.
		if (log != null) {
			mLog = (ConditionalLog)log.clone();
		}
	}
}
