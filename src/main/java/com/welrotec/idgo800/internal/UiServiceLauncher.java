package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.cardnet.NetCardModule;
import com.welrotec.idgo800.internal.otp.Configurable;

/**
 * Manages access to custom UI.
 */
public final class UiServiceLauncher
{
	/** Log used by this class. */
	protected static ConditionalLog log = new SilentLog((byte) 0);
	
	/**
	 * Filled lazily from IDGoMain by each UI method when setContext was never called.
	 */
	private static Context context = null;
	
	/** Card Module new API connection object. */
	public static CardModule cardModule = null;
	
	/** OTP PinPad change listening object */
    public static Configurable pinpadListener = null;
	
	/** Cached PIN value, if any. */
	private static byte pinValue[] = null;
	
	/**
	 * Shared by all UI calls; each call replaces it, so concurrent calls overwrite each other's
	 * intent.
	 */
	private static Intent service = null;
	
	/** Time of the last system-based authentication. */
	private static long timeSystemAuth = 0L;
	
	/**
	 * Shall be called before other calls.
	 */
	public static void setContext( Context value )
	{
		context = value;
	}
	
	/**
	 * Ask user to authenticate the given role, showing the UI when needed.
	 * @throws Exception if reading the card properties fails.
	 */
	public static void authenticate(CardModule inst, byte role, String clientApp) throws Exception {
		
		//do some cleanup first
		UIActivity.resultCode = 0;
		// Results are reset before any early return so callers never see a previous call's
		// outcome.
		UIActivity.resultStatus = 0;
		cardModule = inst;
		GmmUtils.setCardModule(inst);
		
        if(context == null) {
            context = IDGoMain.getContext();
        }
		
        try {
        	
        	// Property 0x07 gives the authenticator type of the role; the value 3 selects the
        	// system path and 1 the always-granted path.
        	byte authType = cardModule.getCardProperty((byte)0x07,role)[0];
        	byte[] res = null;
            
            //System-based authenticator?
            if(authType == 3) {
            	//show the lock screen at most once every 30 seconds
            	if(cardModule.isSystemAuth() && (CardUtils.currentMillis() > timeSystemAuth + 30000L)) {
    	            //we need to show the UI for that
    	            int lockResult = showLockScreenUi(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
    	            // Only a successful lock screen starts the 30 second window; this return leaves
    	            // the result in UIActivity for the caller.
    	            if((lockResult == 0) && (UIActivity.resultStatus == 0)) {
    	            	timeSystemAuth = CardUtils.currentMillis();
    	            }
    	            return;
            	}
            	
        		//proprietary authenticator configured?
        		if(cardModule.isProprietaryAuth()) {
        			// Inside the window, or when system auth is off, only the proprietary check
        			// runs, passing a null PIN.
        			cardModule.verifyPin(role, null);
        		}
        		
        		return;
            }
            
            //always-granted authenticator?
            if(cardModule.getCardProperty((byte)0x07,role)[0] == 1) {
        		//proprietary authenticator configured?
        		if(cardModule.isProprietaryAuth()) {
        			cardModule.verifyPin(role, null);
        		}
            	
            	return;
            }
        	
            //not yet authenticated?
        	if(!cardModule.isAuthenticated(role)) {
        		
            	// Must be cleared before starting the activity, otherwise the wait loop below
            	// would exit immediately.
            	UIActivity.finished = false;
            	
            	boolean force = false;
            	try {
            		// Property 0xFA equal to 0x01 forces the change-authenticator flow; a failure
            		// to read it just leaves force false.
            		if(cardModule.getCardProperty((byte)0xFA, role)[0] == 0x01) {
            			force = true;
            		}
            	}
            	catch(Exception ex) {
            	}
            	
            	//non-user role flagged for the authenticator change UI?
    	        if((role != 0x02) && force) {
    	        	// The same role is passed as old and new role with unlimited tries, and this
    	        	// call returns without the login UI.
    	        	changeAuthenticator(inst, (byte)0x02, role, role, -1, clientApp);
    	        	return;
    	        }
    	        
            	try {
            		// Property 0xFE is optional; if it cannot be read, the standard UI is chosen
            		// below.
            		res = cardModule.getCardProperty((byte)0xFE, (byte)0x00);
            	}
            	catch(Exception ex) {
            	}
    	        
            	service = new Intent(context, UIActivity.class);
            	service.setAction(Intent.ACTION_MAIN);
            	service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	
            	//we need to check what kind of authenticator we need to use
            	if(((res != null) && (res[0] == 0x01)) && (role != 0x02)) {
            		service.putExtra("command_name", "AUTHENTICATE_PP_UI");
            	}
            	else {
            		service.putExtra("command_name", "AUTHENTICATE_UI");
            	}
            	service.putExtra("role", role);
            	service.putExtra("client_app_name", clientApp);
            	
            	//using BLE reader? Then try to extend the timeout interval!
            	if(GmmUtils.bleReader != null) {
            		//max. timeout: 4 mins
            		BleDeviceUtils.setDisconnectTimeout(240000L);
            	}
	        	context.startActivity(service);
	        	
	            //wait for the UI to finish
	            long cse = CardUtils.currentMillis() + (240L * 1000L);
	            // The wait ends when UIActivity sets finished, or at the timeout with status 102.
	            while (!UIActivity.finished)
	            {
	            	try { Thread.sleep(100); } catch( Exception ignore ) { }
	                if( CardUtils.currentMillis() > cse )
	                {
	                	//we need to cancel waiting
	                	UIActivity.resultStatus = 102;
	                	UIActivity.resultCode = 102;
	                	break;
	                }
	            }
	            
	        	//using BLE reader? Then revert the disconnect timeout interval!
	        	if(GmmUtils.bleReader != null) {
	        		// Restored to 30000 ms; an exception before this point leaves the extended
	        		// timeout in place.
	        		BleDeviceUtils.setDisconnectTimeout(30000L);
	        	}
        	}
    		
        }
        catch(Exception ex) {
        	// Rethrown unchanged, so card errors reach the caller while the BLE timeout may remain
        	// extended.
        	throw ex;
        }
	}
	
	/**
	 * Ask user to change authenticator.
	 * @throws Exception if a card call or the activity start fails.
	 */
	public static void changeAuthenticator(CardModule inst, byte mode, byte oldRole, byte newRole, int maxTries, String clientApp) throws Exception {
        
		cardModule = inst;
		
		//do some cleanup first
		UIActivity.resultCode = 0;
		UIActivity.resultStatus = 0;
		
		GmmUtils.setCardModule(inst);
		
		if(context == null) {
			context = IDGoMain.getContext();
		}
		
		try {
			
			byte[] res = null;
			
			//system-based authenticator selected on module?
			if(cardModule.isSystemAuth()) {
            	// Error 0x0A is reported instead of showing any UI when system authentication is
            	// selected.
            	UIActivity.resultCode = 0x0A;
            	return;
			}
			
        	UIActivity.finished = false;
        	try {
        		res = cardModule.getCardProperty((byte)0xFE, (byte)0x00);
        	}
        	catch(Exception ex) {
        	}
        	// Reset again after the property read so nothing set during that call leaks into this
        	// UI session.
        	UIActivity.finished = false;
        	UIActivity.resultCode = 0;
        	UIActivity.resultStatus = 0;
			
			service = new Intent(context, UIActivity.class);
        	service.setAction(Intent.ACTION_MAIN);
        	service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
            // The PIN pad variant needs all of: 0xFE reported 0x01, old role not 0x02, a module
            // that is not NetCardModule (the .NET card module), and mode 0x02.
            if(!((res != null) && (res[0] == 0x01)) || (oldRole == 0x02) || (cardModule instanceof NetCardModule) || (mode != 0x02)) {
            	//standard proprietary authenticator
            	service.putExtra("command_name", "CHANGE_AUTHENTICATOR_UI");
            }
            else {
            	//new Pin Pad authenticator
            	service.putExtra("command_name", "CHANGE_AUTHENTICATOR_PP_UI");
            }
        	
			service.putExtra("mode", mode);
			service.putExtra("old_role", oldRole);
			service.putExtra("new_role", newRole);
			// A value of -1 is passed by authenticate when the change is forced.
			service.putExtra("max_tries", maxTries);
			service.putExtra("client_app_name", clientApp);
			
        	//using BLE reader? Then try to extend the timeout interval!
        	if(GmmUtils.bleReader != null) {
        		//max. timeout: 4 mins
        		BleDeviceUtils.setDisconnectTimeout(240000L);
        	}
			context.startActivity(service);
        	
            //wait for the UI to finish
            long cse = CardUtils.currentMillis() + (240L * 1000L);
            // As in authenticate, reaching the 240 second deadline sets status 102 and ends the
            // wait.
            while (!UIActivity.finished)
            {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
                if( CardUtils.currentMillis() > cse )
                {
                	//we need to cancel waiting
                	UIActivity.resultStatus = 102;
                	UIActivity.resultCode = 102;
                	break;
                }
            }			
        	
        	//using BLE reader? Then revert the disconnect timeout interval!
        	if(GmmUtils.bleReader != null) {
        		BleDeviceUtils.setDisconnectTimeout(30000L);
        	}
			
		}
		catch (Exception ex) {
			throw ex;
		}        
	}

    /**
     * Shows the PIN verification UI unless a cached PIN is available.
     */
    public static void verifyPinUi(String clientApp) {
        UIActivity.resultCode = 0;
        UIActivity.resultStatus = 0;
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            // A cached PIN is returned through UIActivity.pinValue without showing any UI.
            if(pinValue != null) {
                UIActivity.resultStatus = 0;
                UIActivity.pinValue = pinValue;
                return;
            }
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "PIN_VERIFY_UI");
            service.putExtra("title", (String)null);
            service.putExtra("summary", (String)null);
            service.putExtra("client_app_name", clientApp);
            
        	//using BLE reader? Then try to extend the timeout interval!
        	if(GmmUtils.bleReader != null) {
        		//max. timeout: 4 mins
        		BleDeviceUtils.setDisconnectTimeout(240000L);
        	}
            context.startActivity(service);
            
            //wait for the finish
            long cse = CardUtils.currentMillis() + (240L * 1000L);
            while (!UIActivity.finished)
            {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
                if( CardUtils.currentMillis() > cse )
                {
                	//we need to cancel waiting
                	UIActivity.resultStatus = 102;
                	UIActivity.resultCode = 102;
                	break;
                }
            }
            
        	//using BLE reader? Then revert the disconnect timeout interval!
        	if(GmmUtils.bleReader != null) {
        		BleDeviceUtils.setDisconnectTimeout(30000L);
        	}

        }
        catch (Exception ex) {
        	//cannot do anything here
        }
        
    }

    /**
     * Shows the PIN change UI and blocks until UIActivity reports finished; there is no timeout
     * here, unlike the verify flow.
     */
    public static void showPinChangeUi(String clientApp) {
        UIActivity.resultCode = 0;
        UIActivity.resultStatus = 0;
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "PIN_CHANGE_UI");
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
            
            //wait for the finish
            while (!UIActivity.finished) {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
            }
        }
        catch (Exception ex) {
        	//cannot do anything here
        }
        
    }

    /**
     * Shows the PIN unblock UI and blocks, without a timeout, until UIActivity reports finished.
     */
    public static void showPinUnblockUi(String clientApp) {
        UIActivity.resultCode = 0;
        UIActivity.resultStatus = 0;
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "PIN_UNBLOCK_UI");
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
            
            //wait for the finish
            while (!UIActivity.finished) {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
            }
        }
        catch (Exception ex) {
        	//cannot do anything here
        }
        
    }
    
    /**
     * Shows the PIN reset UI and blocks, without a timeout, until UIActivity reports finished.
     */
    public static void showPinResetUi(String clientApp) {
        UIActivity.resultCode = 0;
        UIActivity.resultStatus = 0;
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "PIN_RESET_UI");
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
            
            //wait for the finish
            while (!UIActivity.finished) {
                try { Thread.sleep(100); } catch( Exception ignore ) { }
            }
        }
        catch (Exception ex) {
            //cannot do anything here
        }
        
    }
    
    /**
     * A special PINPad full UI.
     * @param newPinpadListener The listener stored for the PIN pad UI.
     * @param clientApp A calling host application name.
     */
    public static void showOtpPinpadVerifyUi(Configurable newPinpadListener, String clientApp) {
        
        //set the listener
        pinpadListener = newPinpadListener;
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "OTP_PINPAD_VERIFY_UI");
            service.putExtra("client_app_name", clientApp);

        	//using BLE reader? Then try to extend the timeout interval!
        	if(GmmUtils.bleReader != null) {
        		//max. timeout: 4 mins
        		BleDeviceUtils.setDisconnectTimeout(240000L);
        	}
            context.startActivity(service);
            
            //wait for the finish
            long cse = CardUtils.currentMillis() + (240L * 1000L);
            while (!UIActivity.finished)
            {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
                if( CardUtils.currentMillis() > cse )
                {
                	//we need to cancel waiting
                	UIActivity.resultStatus = 102;
                	UIActivity.resultCode = 102;
                	break;
                }
            }
            
        	//using BLE reader? Then revert the disconnect timeout interval!
        	if(GmmUtils.bleReader != null) {
        		BleDeviceUtils.setDisconnectTimeout(30000L);
        	}
        }
        catch (Exception ex) {
            //cannot do anything here
        }
        
    }
	
    /**
     * This method shows a simple message UI.
     *
     * @param title The text to display at the top of the page.
     * @param summary The message to display in the middle of the page.
     * @param clientApp A calling host application name.
     */
    public static void showSimpleMessageUi(String title, String summary, String clientApp)
    {
        showGenericUi("SIMPLE_MESSAGE_UI", title, summary, clientApp);
    }

    /**
     * Starts the screen named by command with a title and summary and returns at once, as the
     * screens below do; UiAPI.UI_GenericUI starts its screens here.
     */
    public static void showGenericUi(String command, String title, String summary, String clientApp)
    {
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try
        {
            // The non-blocking screens below still clear finished, though they never wait for it.
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", command );
            service.putExtra( "title", title );
            service.putExtra( "summary", summary );
            service.putExtra("client_app_name", clientApp);
            context.startActivity( service );
        }
        catch( Exception ignore )
        {
        }
    }

    /**
     * This method shows the Diagnostic tool info UI.
     *
     * @param title The text to display at the top of the page.
     * @param summary The details message to display in the middle of the page.
     * @param clientApp A calling host application name.
     */
    public static void showDiagInfoUi(String title, String summary, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "DIAG_INFO_UI");
            service.putExtra("title", title);
            service.putExtra("summary", summary);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ex) {
        	log.e("IDGo800_UIService", ex.toString());
        }
        
    }
	
    /**
     * This method shows the license management UI.
     *
     * @param title The text to display at the top of the page.
     * @param summary The details message to display in the middle of the page.
     * @param appName Host application name.
     */
    public static void showLicenseInfoUi(String title, String summary, String appName)
    {
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try
        {
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", "LICENSE_INFO_UI" );
            service.putExtra( "title", title );
            service.putExtra( "summary", summary );
            service.putExtra( "app_name", appName );
            // clear_mode carries the POC mode flag from the preferences.
            service.putExtra( "clear_mode", AppPreferences.isPocMode() );
            service.putExtra( "client_app_name", appName );
            context.startActivity(service);
        }
        catch( Exception ignored )
        {
        }
    }
	
    /**
     * This method shows the soft PKI configuration UI.
     *
     * @param title The text to display at the top of the page.
     * @param clientApp A calling host application name.
     */
    public static void showConfigSoftPkiUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_SOFT_PKI_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignored) {
        }
        
    }
	
    /**
     * Starts the PIN keyboard configuration UI and returns at once without waiting.
     */
    public static void showConfigPinKeyboardUi(String title, String clientApp) {
    	
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_PIN_KEYBOARD_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignored) {
        }
        
    }

    /**
     * Starts the language configuration UI and returns at once without waiting.
     */
    public static void showConfigLanguageUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_LANGUAGE_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignored) {
        }
        
    }

    /**
     * Starts the OMAPI reader configuration UI and returns at once without waiting.
     */
    public static void showConfigOmapiReaderUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_OMAPI_READER_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignored) {
        }
        
    }

    /**
     * Starts the microSD reader configuration UI and returns at once without waiting.
     */
    public static void showConfigMicrosdReaderUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_MICROSD_READER_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignored) {
        }
        
    }
    
    /**
     * Starts the USB reader configuration UI and returns at once without waiting.
     */
    public static void showConfigUsbReaderUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_USB_READER_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignore) {
        }
        
    }

    /**
     * Starts the NFC reader configuration UI and returns at once without waiting.
     */
    public static void showConfigNfcReaderUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_NFC_READER_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignore) {
        }
        
    }
    
    /**
     * Starts the BLE reader configuration UI and returns at once without waiting.
     */
    public static void showConfigBleReaderUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_BLE_READER_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignore) {
        }
        
    }
    
    /**
     * Starts the secured UI configuration screen and returns at once without waiting.
     */
    public static void showConfigSecuredUi(String title, String clientApp) {
        
        if(context == null) {
            context = IDGoMain.getContext();
        }
        
        try {
            UIActivity.finished = false;
            service = new Intent(context, UIActivity.class);
            service.setAction(Intent.ACTION_MAIN);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("command_name", "CONFIG_SECURED_UI_UI");
            service.putExtra("title", title);
            service.putExtra("client_app_name", clientApp);
            context.startActivity(service);
        }
        catch (Exception ignore) {
        }
        
    }
    
    /**
     * This method shows the BLE readers information screen.
     *
     * @param title The text to display at the top of the page.
     * @param clientApp A calling host application name.
     */
    public static void showBleReadersInfoUi(String title, String clientApp)
    {
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try
        {
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", "BLE_READERS_INFO_UI" );
            service.putExtra( "title", title );
            service.putExtra("client_app_name", clientApp);
            context.startActivity( service );
        }
        catch( Exception ignore )
        {
        }
    }

    /**
     * This method shows the BLE readers pairing screen.
     *
     * @param title The text to display at the top of the page.
     * @param clientApp A calling host application name.
     */
    public static void showBlePairingUi(String title, String clientApp)
    {
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try
        {
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", "BLE_PAIRING_UI" );
            service.putExtra( "title", title );
            service.putExtra("client_app_name", clientApp);
            context.startActivity( service );
        }
        catch( Exception ignore )
        {
        }
    }

    /**
     * This method shows the extended BLE readers pairing screen.
     *
     * @param title The text to display at the top of the page.
     * @param clientApp Name of the host application.
     */
    public static void showBlePairingExUi(String title, String clientApp)
    {
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try
        {
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", "BLE_PAIRING_EX_UI" );
            service.putExtra( "title", title );
            service.putExtra("client_app_name", clientApp);
            context.startActivity( service );
        }
        catch( Exception ignore )
        {
        }
    }
    
    /**
     * This method shows a UI which asks user to authenticate with the
     * Android system authenticator, if available.
     * @param title The text to display at the top of the page.
     * @return The error result of the UI.
     */
    public static int showLockScreenUi(String title) {
        
        //do some cleanup first
        UIActivity.resultCode = 0;
        UIActivity.resultStatus = 0;
        
        if( context == null )
        {
            context = IDGoMain.getContext();
        }
        
        try {
        	
            UIActivity.finished = false;
            service = new Intent( context, UIActivity.class );
            service.setAction( Intent.ACTION_MAIN );
            service.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            service.putExtra( "command_name", "CMD_LOCK_SCREEN_UI" );
            service.putExtra( "title", title );
            service.putExtra( "summary", (String)null );
            service.putExtra("client_app_name", (String)null);
            // No BLE timeout extension here, unlike the other blocking flows.
            context.startActivity( service );
            
            //wait for the finish
            long cse = CardUtils.currentMillis() + (240L * 1000L);
            while (!UIActivity.finished) {
            	try { Thread.sleep(100); } catch( Exception ignore ) { }
                if( CardUtils.currentMillis() > cse )
                {
                	//we need to cancel waiting
                	UIActivity.resultStatus = 102;
                	UIActivity.resultCode = 102;
                	break;
                }
            }
            
            log.i("IDGo800_UIService", "Lockscreen end!");
        }
        catch (Exception ex) {
        }
        // A timeout returns 102 in resultCode and resultStatus.
        return(UIActivity.resultCode);
    }
    
    /**
     * Enables the hardware-backed secure storage mode when the platform supports it
     * (API level 23 or above); otherwise the mode is switched off.
     *
     * @return <b>true</b> when the check completed, otherwise whether no error
     *         result is pending.
     */
    public static boolean enableIfSupported() {
    	
    	//do some cleanup first
    	UIActivity.resultCode = 0;
    	UIActivity.resultStatus = 0;
    	
    	if( context == null )
    	{
    		context = IDGoMain.getContext();
    	}
    	
    	try {
	        // Requires secure storage (hardware-bound RSA keys) and API level 23; in that case the preferences are
	        // opened and the mode is left as is.
	        if( CardUtils.supportsKeyChainRsa() && (Build.VERSION.SDK_INT >= 23) ) {
	            AppPreferences.isPrefsAvailable(context);
	            log.i("IDGo800_UIService", "Already enabled");
	            return true;
	        }
	        else {
	            log.i("IDGo800_UIService", "Not supported");
                AppPreferences.setHardwareSecureMode(context, false);
	        }
	        // Both branches return true; the resultCode check is reached only when an exception
	        // was thrown.
	        return true;
    	}
    	catch (Exception ignore) {
    		//we dont care
    	}
        return (UIActivity.resultCode == 0);
    }
    
    /**
     * Set an external log object instance.
     */
    public static void setLog(ConditionalLog newLog) {
    	if(newLog != null) {
    		// A clone is stored, so later changes to the caller's log object do not affect this
    		// class.
    		log = (ConditionalLog)newLog.clone();
    	}
    }
    
}//end class UiServiceLauncher
