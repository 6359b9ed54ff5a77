/*
 * Shows a menu screen wrapped around a host MIDlet. On start the menu offers continue, rate, tell
 * a friend, game and app catalog links, latest version and exit; on exit it shows a similar list
 * without continue. The static mr_ methods keep one shared instance. The constructor reads a small
 * record store (a clean-exit flag, a generated id kept in _kuid, and a saved e-mail), and each
 * run's stored flag stays false until saveExit sets it true. commandAction dispatches on _state,
 * which each show method sets before showScreen installs the new screen. Link choices call
 * platformRequest with _instanceId and _kuid appended, and sending an SMS runs on a separate
 * thread through run().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.j2me.jsr.Stub;

/**
 * MobileRated.
 *
 */
public final class MobileRated implements CommandListener,Runnable {
    
    //##############################
    //#                            #
    //#        CONSTANTS           #
    //#                            #
    //##############################
    private static final String _XL_LANG = "es";
    private static final String _XL_LANG_DOMAIN = "es";
    
    private static final String XL_OK_CMD_TEXT = "Aceptar";
    private static final String XL_CANCEL_CMD_TEXT = "Cancelar";
    private static final String XL_RATE_CHOICE = "Calificarlo [enlace]";
    private static final String XL_TELL_A_FRIEND_CHOICE = "Contarle a un amigo";
    private static final String XL_GAMES_CHOICE = "M\u00e1s juegos gratuitos";
    private static final String XL_APPS_CHOICE = "M\u00e1s aplicaciones gratuitas";
    private static final String XL_OTHER_CHOICE = "Lo m\u00e1s novedoso [enlace]";
    private static final String XL_CHECK_FOR_LATEST_CHOICE = "\u00daltima versi\u00f3n [enlace]";
    private static final String XL_CONTINUE_CHOICE = "Comenzar";
    private static final String XL_EXIT_CHOICE = "Salir";
    private static final String XL_BACK_CHOICE = "Volver";
    
    private static final String XL_TELL_A_FRIEND_SMS_CHOICE = "Enviar SMS";
    private static final String XL_TELL_A_FRIEND_EMAIL_CHOICE = "Enviar correo electr\u00f3nico";
    private static final String XL_FEATURED_CHOICE = "Destacado [enlace]";
    private static final String XL_NEW_CHOICE = "Nuevo [enlace]";
    private static final String XL_TOP_RATED_CHOICE = "Lo mejor calificado [enlace]";
    private static final String XL_POPULAR_CHOICE = "Lo m\u00e1s popular [enlace]";
    private static final String XL_CATEGORIES_CHOICE = "Por categor\u00eda [enlace]";
    private static final String XL_SEARCH_CHOICE = "B\u00fasqueda [enlace]";
    
    private static final String XL_FREE_GAMES_TITLE = "Juegos gratuitos";
    private static final String XL_FREE_APPS_TITLE = "Aplicaciones gratuitas";
    private static final String XL_PLEASE_WAIT_TITLE = "ESPERA";
    private static final String XL_SENDING_SMS_TEXT = "Enviando SMS a";
    private static final String XL_SENDING_EMAIL = "\u00a1Enviando correo electr\u00f3nico!";
    private static final String XL_PHONE_NUMBER_TITLE = "NRO. DE TEL\u00c9FONO";
    private static final String XL_SEND_EMAIL_TITLE = "ENVIAR CORREO ELECTR\u00d3NICO:";
    private static final String XL_TO_TEXT = "Para";
    private static final String XL_FROM_TEXT = "De (opcional)";
    private static final String XL_TELL_A_FRIEND_TITLE = "CONTARLE A UN AMIGO";
    private static final String XL_SMS_SENT_TEXT = "\u00a1SMS enviado!";
    private static final String XL_SMS_NOT_SENT_TEXT = "SMS no enviado.";
    private static final String XL_ERROR_TEXT = "Error:";
    private static final String XL_ERROR_TITLE = "ERROR:";
    private static final String XL_SORRY_ERROR_TEXT = "Lo sentimos, ha ocurrido un error. Int\u00e9ntalo nuevamente m\u00e1s tarde.";

 
    /**
     * Shared Command instances that commandAction compares by identity, so every screen must add
     * these exact objects rather than new ones with the same labels.
     */
    public static final Command CMD_OK = new Command(XL_OK_CMD_TEXT, Command.OK, 0);
    public static final Command CMD_CANCEL = new Command(XL_CANCEL_CMD_TEXT, Command.CANCEL, 1);
    
    private static final String MOBILE_RATED = "MobileRated";
    /**
     * Holds one record laid out as a boolean followed by two UTF strings; saveRecordStore and
     * readRecordStore must keep that same order.
     */
    private static final String RECORD_STORE_NAME = "kal_mr16";
    
    /**
     * commandAction compares the selected entry with == against the XL_ constants, which works
     * because the list is built from this same array and indexed by the selected position.
     */
    private static final String[] START_MAIN_MENU_CHOICES = {
			XL_CONTINUE_CHOICE,
        	XL_RATE_CHOICE,
        	XL_TELL_A_FRIEND_CHOICE,
        	XL_GAMES_CHOICE,
        	XL_APPS_CHOICE,
        	XL_OTHER_CHOICE,
        	XL_CHECK_FOR_LATEST_CHOICE,
        	XL_EXIT_CHOICE,
    	};
    
    /**
     * Used when _endAfterExit is true: Exit comes first and Continue is absent, so indices differ
     * from the start list.
     */
    private static final String[] END_MAIN_MENU_CHOICES = {
        	XL_EXIT_CHOICE,
        	XL_RATE_CHOICE,
        	XL_TELL_A_FRIEND_CHOICE,
        	XL_GAMES_CHOICE,
        	XL_APPS_CHOICE,
         	XL_OTHER_CHOICE,
        	XL_CHECK_FOR_LATEST_CHOICE,
    	};
    
    private static final String[] TELL_A_FRIEND_MENU_CHOICES = {
		    XL_TELL_A_FRIEND_SMS_CHOICE,
        	XL_TELL_A_FRIEND_EMAIL_CHOICE,
        	XL_BACK_CHOICE,
    	};
    
    /**
     * Used for both the games and the apps list. Positions 0 to 5 line up by index with
     * GAMES_MENU_URLS and APPS_MENU_URLS; Back is position 6 and is handled before either URL
     * array is indexed.
     */
    private static final String[] GAMES_MENU_CHOICES = {
    		XL_FEATURED_CHOICE,
    		XL_NEW_CHOICE,
    		XL_TOP_RATED_CHOICE,
    		XL_POPULAR_CHOICE,
    		XL_CATEGORIES_CHOICE,
    		XL_SEARCH_CHOICE,
    		XL_BACK_CHOICE,
    	};
    
    /**
     * Each path already carries a query string, so commandAction appends its extra parameters with
     * '&'.
     */
    private static final String[] GAMES_MENU_URLS = {
    		"/wapdir/Applications/Games/?sort=Featured",
    		"/wapdir/Applications/Games/?sort=New",
    		"/wapdir/Applications/Games/?sort=Rating",
    		"/wapdir/Applications/Games/?sort=Popularity",
    		"/wap/filters.html?ptype=Application&rcat=Games",
    		"/wap/index.html?gnor=search",
    	};
    
    private static final String[] APPS_MENU_URLS = {
    		"/wapdir/Applications/Apps/?sort=Featured",
    		"/wapdir/Applications/Apps/?sort=New",
    		"/wapdir/Applications/Apps/?sort=Rating",
    		"/wapdir/Applications/Apps/?sort=Popularity",
    		"/wap/filters.html?ptype=Application&rcat=Apps",
    		"/wap/index.html?gnor=search",
    	};
    
    /**
     * Values of _state. The same command means different things per screen, and commandAction
     * branches on these values to interpret it.
     */
    private static final int INITIAL_STATE = 0;
    private static final int ERROR_STATE = 1;
    private static final int MENU_STATE = 2;
    private static final int SMS_WAIT_STATE = 3;
    private static final int ENTER_SMS_NUMBER_STATE = 4;
    private static final int ENTER_EMAIL_STATE = 5;
    private static final int GAMES_MENU_STATE = 6;
    private static final int APPS_MENU_STATE = 7;
    private static final int TELL_A_FRIEND_MENU_STATE = 8;
    
    
    
    
    
//##############################
//#                            #
//#   Instance Variables       #
//#                            #
//##############################
    private int _state = INITIAL_STATE;
    private MIDlet _midlet;
    private String _mr_server;
    /**
     * -1 means no record is known yet: saveRecordStore then adds a record and keeps its id, and
     * updates that record from then on.
     */
    private int _recordId = -1;
    /**
     * Generated once, when the record store does not exist yet, and persisted afterwards.
     */
    private String _kuid = new String("");
    private String _thisEmail = new String("");
    /**
     * Read from the store: whether the previous run reached saveExit.
     */
    private boolean _lastTerminationNormal = true;
    /**
     * Written to the store: false while running, set true by saveExit.
     */
    private boolean _thisTerminationNormal = false;
    private String _alertString;
    private Image _alertImage;
    
    /**
     * Single shared instance used by the static mr_ methods. It is null until mr_startApp runs,
     * and saveExit resets it so the next start builds a fresh one.
     */
    private static MobileRated _mobileRated = null;
    /**
     * Selects the end list over the start list in show().
     */
    private boolean _endAfterExit = false;
    private String _smsNumber;
    
    public int _productId = 3073;
    public int _instanceId = 50498;
    
    /**
     * Set before the SMS thread starts and cleared if the user leaves the wait screen, so that
     * run() then shows no result alert.
     */
    private boolean _waitingForSms = false;
    
    
    
//##########################################
//#                                        #
//#   Static       Methods                 #
//#                                        #
//##########################################
    
    public static int mr_startApp(MIDlet pMidlet) {
    	// Returns 1 when a new instance is created and its menu shown, or 2 when one already
    	// exists and nothing is done.
    	if (_mobileRated==null) {
    		_mobileRated = new MobileRated(pMidlet);
    		_mobileRated._endAfterExit = false;
    		_mobileRated.show();
    		return 1;
    	}
    	return 2;
    }
    
    
    public static boolean mr_destroyApp(boolean pUnconditional) {
		// A conditional destroy shows the exit menu and returns true. An unconditional one saves a
		// clean exit and returns false. Both paths need a prior mr_startApp, since they use the
		// shared instance.
		if (pUnconditional==false) {
			_mobileRated._endAfterExit = true;
			_mobileRated.show();
			return true; // we wanted to terminate but are showing a "cancel able exit" pop-up message
		}
		
		if (pUnconditional==true) {
			_mobileRated.saveExit();
		}

		return false; // pop-up message isn't cancelable
    }

    /**
     * Same as the conditional path of mr_destroyApp: shows the exit menu and reports that
     * termination was deferred.
     */
    public static boolean mr_notifyDestroyed() {
		_mobileRated._endAfterExit = true;
		_mobileRated.show();
		return true; // we wanted to terminate but are showing a "cancel able exit" pop-up message
    }

	public void removed_callStartApp() {
	}
	
	public void removed_callDestroyApp2(boolean pUnconditional) {
	}

//##########################################
//#                                        #
//#   Constructor       and        Start    #
//#                                        #
//##########################################
    
    
    
    
    /** Creates a new instance of MobileRated */
    public MobileRated(MIDlet pMidlet) {
        _midlet = pMidlet;
        
        _mr_server = "http://es.mobilerated.com";
        
        try {
        	// On first run readRecordStore creates the store and a new _kuid.
        	readRecordStore();
        	// The flag only needs rewriting after a clean previous run; after an unclean one the
        	// stored value is already false.
        	if (_lastTerminationNormal) {
        		_thisTerminationNormal = false;
        		saveRecordStore();
        	}
        } catch (Exception ex) {
        	// Failures are only printed, so the instance keeps its defaults and still works.
        	ex.printStackTrace();
        }
    }
    
    public final void show() {
		// show() always resets to MENU_STATE, which is why every submenu uses it as its back
		// target.
		_state = MENU_STATE;
		List list;
		if (_endAfterExit) {
			list = new List(MOBILE_RATED, Choice.IMPLICIT, END_MAIN_MENU_CHOICES, null);
		} else {
			list = new List(MOBILE_RATED, Choice.IMPLICIT, START_MAIN_MENU_CHOICES, null);
		}
		showScreen(list);
    }
    
    /**
     * Marks this run as cleanly ended, persists that, and clears the shared instance.
     */
    private final void saveExit() {
		_thisTerminationNormal = true;
		try {
			saveRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_mobileRated = null;
    }
    
    public final void saveRecordStore() throws Exception {

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore rs = null;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// The write order (flag, _kuid, _thisEmail) must match the read order in
			// readRecordStore.
			dos.writeBoolean(_thisTerminationNormal);
			dos.writeUTF(_kuid);
			dos.writeUTF(_thisEmail);

			byte[] bytes = baos.toByteArray();
			baos.close();
			dos.close();

			// true creates the store if it is missing.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			if (_recordId == -1) {
				_recordId = rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(_recordId, bytes, 0, bytes.length);
			}

		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ex) { }
		}
    }
    
    public final void readRecordStore() throws Exception {

			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			RecordStore rs = null;

		try {
			// false makes a missing store throw RecordStoreNotFoundException, which the catch
			// below handles as a first run.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first enumerated record is read. An empty store leaves the defaults in
			// place and _recordId at -1.
			if (re.numRecords() > 0) {
				_recordId = re.nextRecordId();

				bais = new ByteArrayInputStream(rs.getRecord(_recordId));
				dis = new DataInputStream(bais);

				_lastTerminationNormal = dis.readBoolean();
				_kuid = dis.readUTF();
				_thisEmail = dis.readUTF();
				
				bais.close();
				dis.close();
			}
			
		}catch(RecordStoreNotFoundException ex) {

			// Id is the current milliseconds, a dash, and a random remainder. The remainder ranges
			// from -9998 to 9998, so a negative one gives a double dash.
			_kuid = "" + (System.currentTimeMillis()) + "-" +  (new Random().nextInt()%9999);
			
			// Writes the new id together with the current _thisTerminationNormal value, which is
			// still false here.
			saveRecordStore();
		}finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}catch(RecordStoreException ex) { }
		}
    }
    
    public final void commandAction(Command pCommand, Displayable pDisplayable) {
    	try { 
	    	// In the initial state any command just shows the menu.
	    	if (_state == INITIAL_STATE) {
	    		show();
	    	} else if (_state == ERROR_STATE) {
	    		// OK on the error form asks the host to destroy itself unconditionally.
	    		callDestroyApp2(true);
	    	} else if (_state == MENU_STATE) {
	    		if (pCommand == List.SELECT_COMMAND) {
	    			String choice;
	    			if (_endAfterExit) {
	    				choice = END_MAIN_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
	    			} else {
	    				choice = START_MAIN_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
	    			}
	    			// For each link choice the MIDlet exits only if platformRequest returns true,
	    			// meaning the platform needs it closed first. Otherwise the menu stays up.
	    			if (choice==XL_CHECK_FOR_LATEST_CHOICE) {
			    		if (_midlet.platformRequest(_mr_server + "/wapdir/Application/" +
			    				_productId + "/" + "?src=check_latest" + 
			    				"&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid)) {
			    			saveExit();
			    			_midlet.notifyDestroyed();
			    		}
	    			} else if ((choice==XL_GAMES_CHOICE) || (choice==XL_APPS_CHOICE)) {
		    			String title;
	    				if (choice == XL_GAMES_CHOICE) {
	    					_state = GAMES_MENU_STATE;
	    					title = XL_FREE_GAMES_TITLE;
	    				} else {
	    					_state = APPS_MENU_STATE;
	    					title = XL_FREE_APPS_TITLE;
	    				}
	    				// The apps list reuses the games labels; only the title and the state
	    				// differ.
	    				showScreen(new List(title, Choice.IMPLICIT, GAMES_MENU_CHOICES, null));
		    		} else if (choice==XL_RATE_CHOICE) {
		    			String url = _mr_server + "/wap/review_edit.html?product_id=" + _productId +"&instance_id=" + _instanceId;
			    		if (_midlet.platformRequest(url)) {
			    			saveExit();
			    			_midlet.notifyDestroyed();
			    		}
	    			} else if (choice==XL_OTHER_CHOICE) {
		    			String url = _mr_server + "/wap/other.html?referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
			    		if (_midlet.platformRequest(url)) {
			    			saveExit();
			    			_midlet.notifyDestroyed();
			    		}
	    			} else if (choice==XL_TELL_A_FRIEND_CHOICE) {
	    				showTellAFriendMenu();
	    			} else if (choice==XL_CONTINUE_CHOICE) {
	    				// Hands control back to the host, and the shared instance stays set.
	    				callStartApp();
	    			} else if (choice==XL_EXIT_CHOICE) {
	    				saveExit();
	    				_midlet.notifyDestroyed();
	    			}
	    		}
	    	} else if (_state == TELL_A_FRIEND_MENU_STATE) {
	    		if (pCommand == List.SELECT_COMMAND) {
	    			// Back is the last entry and falls through to the else branch.
	    			String choice = TELL_A_FRIEND_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()]; 
	    			if (choice==XL_TELL_A_FRIEND_SMS_CHOICE) {
	    				showTellAFriendSmsScreen();
	    			} else if (choice ==XL_TELL_A_FRIEND_EMAIL_CHOICE) {
	    				showTellAFriendEmailScreen();
	    			} else {
	    				show();
	    			}
	    		}
	    	} else if ((_state == GAMES_MENU_STATE) || (_state == APPS_MENU_STATE)) {
	    		if (pCommand == List.SELECT_COMMAND) {
	    			String choice = GAMES_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()]; 
        			if (choice==XL_BACK_CHOICE) {
        				show();
        			} else {
        				// Index 0 to 5 picks the path from the array for the current state. For
        				// example, index 1 in the games state appends the games sort=New path plus
        				// the referrer and kuid parameters.
        				String url = _mr_server;
        				if (_state == GAMES_MENU_STATE) {
        					url += GAMES_MENU_URLS[((List)pDisplayable).getSelectedIndex()];
        				} else {
        					url += APPS_MENU_URLS[((List)pDisplayable).getSelectedIndex()];
        				}
	    			
        				url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
        				if (_midlet.platformRequest(url)) {
        					saveExit();
        					_midlet.notifyDestroyed();
        				}
        			}
	    		}
	    	} else if (_state == ENTER_SMS_NUMBER_STATE) {
	    		// Only CMD_OK sends; Cancel returns to the menu.
	    		if (pCommand == CMD_OK) {
		    		TextBox screen = (TextBox)pDisplayable;
		    		_smsNumber = screen.getString();	
		    		
		    		// The state must be set before the thread starts, because run() only acts in
		    		// SMS_WAIT_STATE.
		    		_state = SMS_WAIT_STATE;
		    		Form waitScreen = new Form(XL_PLEASE_WAIT_TITLE);
		    		waitScreen.append(XL_SENDING_SMS_TEXT + " " + _smsNumber + "...");
		    		waitScreen.addCommand(CMD_CANCEL);
		    		showScreen(waitScreen);

		    		_waitingForSms = true;
		    		// callSerially starts the thread from the UI thread after the wait form is
		    		// queued. The new thread runs run(), so the blocking send stays off the event
		    		// thread.
		    		Display.getDisplay(_midlet).callSerially(new Thread(this)::start);
	    		} else {
	    			show();
	    		}
	    	} else if (_state == ENTER_EMAIL_STATE) {
	    		if (pCommand == CMD_OK) {
	    			Form form = (Form)pDisplayable;
	    			// Relies on the field order appended by showTellAFriendEmailScreen: To at
	    			// index 0, From at index 1.
	    			TextField toField = (TextField)form.get(0);
	    			TextField fromField = (TextField)form.get(1);
	    			// An empty To field does nothing, so the form stays on screen.
	    			if (toField.getString().trim().length() > 0) {
	    				String url = _mr_server + "/wap/email.html?to=" + toField.getString().trim(); 
		    			if (fromField.getString().trim().length() > 0) {
		    				// A non-empty From replaces the stored e-mail, which is saved below
		    				// and prefilled next time.
		    				_thisEmail = fromField.getString().trim();
		    				url += "&from=" + _thisEmail;
		    			}
	    				url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
		    			if (_midlet.platformRequest(url)) {
		    				saveExit();
		    				_midlet.notifyDestroyed();
		    			}
		    			// The alert text is only queued here; showScreen displays it before the
		    			// menu.
		    			saveRecordStore();
		    			_alertString = XL_SENDING_EMAIL;
		    			show();
	    			}
	    		} else {
	    			show();
	    		}
	    	} else if (_state == SMS_WAIT_STATE) {
	    		// Any command on the wait form clears the flag so that run() shows no alert. The
	    		// send itself is not interrupted.
	    		_waitingForSms = false;
	    		show();
	    	} else {
	    		show();
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		// Any failure in the handler switches to the error form and ERROR_STATE.
    		showErrorScreen(ex);
    	}
   }
    
    
    private final void showTellAFriendSmsScreen() {
		_state = ENTER_SMS_NUMBER_STATE;
		// Accepts a phone number of at most 20 characters.
		TextBox screen = new TextBox(XL_PHONE_NUMBER_TITLE, "", 20, TextField.PHONENUMBER);
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
    }
    
    private final void showTellAFriendEmailScreen() {
		_state = ENTER_EMAIL_STATE;
		Form screen = new Form(XL_SEND_EMAIL_TITLE);
		screen.append(new TextField(XL_TO_TEXT, "", 50, TextField.EMAILADDR));
		// Prefilled with the last saved From address.
		screen.append(new TextField(XL_FROM_TEXT, _thisEmail, 50, TextField.EMAILADDR));
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
    }

    private final void showTellAFriendMenu() {
    	_state = TELL_A_FRIEND_MENU_STATE;
    	List list = new List(XL_TELL_A_FRIEND_TITLE, Choice.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
    	list.setFitPolicy(Choice.TEXT_WRAP_ON);
		showScreen(list);
    }
    
    public void run() {
    	// run() does nothing unless the SMS wait screen is active.
    	if (_state == SMS_WAIT_STATE) {
    		try {
	    		// Wireless messaging address built from the typed number.
	    		String addr="sms://" + _smsNumber;
	    		MessageConnection sender=(MessageConnection)Connector.open(addr);
	    		try {
		    		TextMessage msg=(TextMessage)sender.newMessage(MessageConnection.TEXT_MESSAGE);
		    		msg.setPayloadText(_mr_server + "/wapdir/Application/" +
		    				_productId + "/" + "?src=sms_friend" + 
		    				"&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid);
		    		sender.send(msg);
	    		} finally {
	    			// Closes the connection whether or not sending failed.
	    			sender.close();
	    		}
	    		// Reports the result only if the user is still waiting; show() passes the queued
	    		// text on to showScreen.
	    		if (_waitingForSms) {
	    			_alertString = XL_SMS_SENT_TEXT;
	    			show();
	    		}
    		} catch (Exception ex) {
    			if (_waitingForSms) {
    				// Appends the exception message after the not-sent text.
    				_alertString = XL_SMS_NOT_SENT_TEXT + "\n" + XL_ERROR_TEXT + " " + ex.getMessage();
    				show();
    			}
    		}
    	}
    }
    
    private final void showErrorScreen(Exception ex) {
		_state = ERROR_STATE;
		ex.printStackTrace();
		Form errorForm = new Form(XL_ERROR_TITLE);
		errorForm.append(XL_SORRY_ERROR_TEXT);
		errorForm.addCommand(CMD_OK);
		showScreen(errorForm);
    }
    
    
    private final void showScreen(Displayable pDisplayable) {
		// Every screen passes through here, so this instance receives all commands.
		pDisplayable.setCommandListener(this);
		if (_alertString == null) {
			Display.getDisplay(_midlet).setCurrent(pDisplayable);
		} else {
			Alert alert = new Alert(MOBILE_RATED, _alertString, _alertImage, null);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(_midlet).setCurrent(alert, pDisplayable);
			_alertString = null;
			_alertImage = null;
		}
    }
    
    /**
     * Casts the host MIDlet to Stub, so the MIDlet passed to the constructor must be one, or a
     * ClassCastException follows.
     */
    public final void callStartApp() throws MIDletStateChangeException {
		((Stub)_midlet).old_con();
		((Stub)_midlet).old_sa();
    }
    
    /**
     * Delegates to the host through the same Stub cast.
     */
    public final void callDestroyApp2(boolean pUnconditional) {
		((Stub)_midlet).destroyApp2(pUnconditional);
    }
    
    
}
