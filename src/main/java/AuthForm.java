import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Authentication form.
 */
public final class AuthForm extends Form implements ScreenListener {
	
	/**
	 * The single authentication form.
	 */
	private static AuthForm instance;
	
	/**
	 * Username field.
	 */
	private TextField userField;
	
	
	/**
	 * Password field.
	 */
	private TextField passwordField;
	
	
	/**
	 * Object to lock while waiting for user input.
	 */
	private Object lock = null;
	
	
	/**
	 * Was the request cancelled?
	 */
	private boolean cancelled;
	
	
	/**
	 * Username entered by the user.
	 */
	private static String username;
	
	
	/**
	 * Password entered by the user.
	 */
	private static String password;

	
	/**
	 * Constructor.
	 */
	private AuthForm() {
		
		super(Strings.getString(347));
		append(Strings.getString(353));
		this.userField = new TextField(Strings.getString(412), null, 30, TextField.ANY);
		append(this.userField);
		this.passwordField = new TextField(Strings.getString(295), null, 30, TextField.PASSWORD);
		append(this.passwordField);
	}

	
	/**
	 * Get or create the single authentication form.
	 */
	public static AuthForm getInstance(){
		
		if ( AuthForm.instance == null ) {
			AuthForm.instance = new AuthForm();
		}
		
		AuthForm.instance.userField.setString("");
		AuthForm.instance.passwordField.setString("");
		
		return AuthForm.instance;
		
	}


	/**
	 * Builds the authorize header for the received parameters.
	 * 
	 * @param query    Authorization header sent by the server.
	 * @param method   HTTP method:  GET, HEAD, etc...
	 * @param uri      The request URI.
	 * @param invalid  If false, a warning is shown before asking for credentials.
	 * @return  The authorize header for the received parameters
	 */
	public final String buildAuthorization(String query, String method, String uri, boolean invalid) {
		
		if ( !invalid ) {
			// show a warning first
			ScreenDialog.showAlert(Strings.getString(350));
		}
		
		// Credentials are requested before the server header is checked, so the user is prompted
		// even when the header later turns out empty.
		if ( !requestCredentials() || AuthForm.username == null || "".equals(AuthForm.username.trim())
			 || AuthForm.password == null || "".equals(AuthForm.password.trim()) ) {			
			return null;
		}
		String username = AuthForm.username;
		String password = AuthForm.password;
		
		if ( query == null || query.trim().equals("") )
			return null;
		
		// The header is split at the first space into the mechanism name and the parameter text.
		int idx = query.indexOf(" ");
		if ( idx == -1 ) idx = query.length();
		String mechanism = query.substring(0, idx);
		String challenge = query.substring(Math.min(idx + 1, query.length())).trim();
		String response = null;
		
		if ( "Basic".equalsIgnoreCase(mechanism) ) {
			String domain = null;
			// detect domain name...
			idx = challenge.indexOf('=');
			if ( idx != -1 && idx < challenge.length()-1 )
				domain = challenge.substring(idx+1);
			// Basic sends base64 of "user:password".
			response = "Basic " + Encoder.encodeBase64(username +':'+ password);			
		}
		else if ( "Digest".equalsIgnoreCase(mechanism) ) {
			Hashtable table = parseParams(challenge, ',');
			String realm = (String)table.get("realm");
			String nonce = (String)table.get("nonce") ;
			String algorithm = (String)table.get("algorithm");
			// The digest is hash(hash(user:realm:password) : nonce : hash(method:uri)), each hash
			// in hex.
			String A1 = username +':'+ realm +':'+ password;
			A1 = Encoder.hashHex(A1);
			String A2 = method +':'+ uri;
			A2 = Encoder.hashHex(A2);
			String finalDigest = A1 +':'+ nonce +':'+ A2;
			finalDigest = Encoder.hashHex(finalDigest);
			response = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + finalDigest + "\", algorithm=" + algorithm;
		}
		
		return response;
		
	}


	/**
	 * Request user authentication credentials. If credentials were entered this method returns true, else false.
	 */
	private static boolean requestCredentials() {
		
		AuthForm form = AuthForm.getInstance();
		form.lock = new Object();
		
		// push the form at top of the ScreenManager stack
		ScreenManager.getInstance().push(form);
		
		try {
			synchronized( form.lock ) {
				form.lock.wait();
			}
		}
		catch( InterruptedException e ){}
		
		// An interrupt ends the wait early. The cancelled flag left from the last run then decides
		// the result.
		Thread.yield();
		ScreenManager.getInstance().remove(form);

		if ( !form.cancelled ) {
			return true;
		}
		
		return false;
	}


	/**
	 * Transforms a header definition string in individual name value parameters. The string is in this way :
	 * <code>name1=value1,name2="value2",name3=value3,...</code>
	 * 
	 * @param str	The string containing the header definition.
	 * @return The map containing parameters and values.
	 */
	private static Hashtable parseParams(String str, char separator) {
		
		Hashtable h = new Hashtable();
		int start = 0, end = str.indexOf(','), idx;
		
		String param = null;
		while ( end != -1 && start < str.length() ) {
			
			param = str.substring(start, end);
			idx = param.indexOf('=');
			if ( idx != -1 ) {
				h.put(param.substring(0,idx).trim(), unquote(param.substring(idx+1).trim()));
			}
			start = end + 1;
			end = str.indexOf(',', start);
		}
		
		// set the last parameter
		param = str.substring(start);
		idx = param.indexOf('=');
		if ( idx != -1 ) {
			h.put(param.substring(0,idx).trim(), unquote(param.substring(idx+1).trim()));
		}
		
		return h;
	}
	

	/**
	 * Remove quotation character around the string.
	 * If the string is not quoted return the string itself.
	 */
	private static String unquote(String str) {
		
		// Strings of two characters or fewer come back unchanged, so "" keeps its quotes.
		if ( str == null || str.trim().length() <= 2 ) return str;
		
		boolean quoted =
		    str.startsWith("\"") && str.endsWith("\"")
		    || str.startsWith("'") && str.endsWith("'");
		
		if ( quoted ) {
			return str.substring(1, str.length()-1);
		}
	
		return str;
	}
	

	public final void onScreenChanged(ScreenCommandHandler commands, Displayable disp) {
		
		commands.showCommand(MainCommands.OPTIONS_ACTION);
		commands.showCommand(MainCommands.SEARCH_ACTION);
	}
	
	
	/**
	 * Commands are ignored until a request has set the lock. OPTIONS submits and SEARCH cancels.
	 */
	public final void onCommand(CommandSpec cmd, Displayable displayable) {
		
		if ( this.lock == null )
			return;
		
		synchronized ( this.lock ) {
			
			if ( cmd == MainCommands.OPTIONS_ACTION ) {
				
				// check that no field is left blank
				boolean formIsOk = true;
				Vector blankFields = new Vector(2);
				for ( int i=0; i < this.size(); i++ ) {
					if ( !(this.get(i) instanceof TextField) ) continue;
					TextField txtField = (TextField)this.get(i);
					String label = txtField.getString();
					if ( label == null || "".equals(label.trim()) ) {
						blankFields.addElement(txtField.getLabel());
					}
				}
				// When any field is blank a message lists them and the request keeps waiting.
				if ( !blankFields.isEmpty() ) {
					String strMsg = Strings.getString(174) + "\n";
					for ( int i=0; i < blankFields.size(); i++ ) {
						strMsg += ((String)blankFields.elementAt(i)) + "\n";
					}
					ScreenDialog.showDisplayable(Strings.getString(254), strMsg, ScreenDialog.OPTIONS_ACTION, null);
					formIsOk = false;
				}
				if ( formIsOk ) {
					this.cancelled = false;
					AuthForm.username = this.userField.getString();
					AuthForm.password = this.passwordField.getString();
					// wake up the waiting request
					this.lock.notify();
				}
			}
			else if ( cmd == MainCommands.SEARCH_ACTION ) {
				// mark to cancelled login operation
				this.cancelled = true;
				// show error message
				ScreenDialog.showError(Strings.getString(349));
				// wake up the waiting request
				this.lock.notify();
			}
		}
	}
	
	
	public final void onKey(short cmd, Displayable displayable) {
	}
	
		

}
