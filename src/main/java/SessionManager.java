/*
 * Keeps one analytics session, created from the device registry when the single instance is first
 * built. connect creates the session; disconnect pauses and ends it; close ends it and also clears
 * the ad cache and private storage. refresh stores device properties in the session and queues a
 * Dispatcher for any services the registry discovers. Most public methods first call resumeIfOpen,
 * and every step that uses the session checks it for null.
 */
import java.util.Vector;

/**
 * This class administrates the analytics session.
 * 
 *
 */
public final class SessionManager
{
	/**
	 * Created on the first call to getInstance and returned by every later call.
	 */
	private static SessionManager instance;

    private DeviceRegistry reg;
    
	private AnalyticsClient session;

	/**
	 * @return the AnalyticsClient for this session.
	 */
	public final AnalyticsClient getSession()
	{
		return session;
	}

    /**
     * Only tries to resume the session; it does not pause or end it.
     */
    public final void stop()
    {
        resumeIfOpen();
    }
    
    
	public static SessionManager getInstance()
	{
		if (instance == null)
		{
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * Initializes analytics client for use.
	 */
	private SessionManager()
	{
        reg = DeviceRegistry.getInstance();
        // reg must be set first, because connect passes it to createSession.
        connect();
	}

	public final void connect()
	{
		session = ServiceFactory.getInstance().createSession("APP_ID_PLACEHOLDER", "APP_KEY_PLACEHOLDER", Settings.getMidlet(), reg);
		// A null session marks setting 160 as false; later calls then skip every session step.
		if (session == null)
		{
			Settings.set((short) 160, Settings.FALSE_TEXT);
		}
        else
        {
            AdProfile.setServerUrl( Settings.getString((short) 164) );
            PrivateStorageCleaner.fillPlatformInfo( session );
        }
	}

	public final void disconnect()
	{
		try
		{        
			PrivateStorageCleaner.release();
            if (reg != null)
            {
                reg.releaseAll();            
            }
			if (session != null)
			{
				// Pauses before ending; any exception here is swallowed, so disconnect never
				// throws.
				session.pause();     			
				session.endSession(true);
			}
		}
		catch (Exception e)
		{}
	}

    
    public final void closeInBackground()
    {
        new Thread( new DeferredCall( this, this, (short) 0 ) ).start();
        // Setting 160 is marked false at once, without waiting for the started thread.
        Settings.set((short) 160, Settings.FALSE_TEXT);        
    }

	public final void close()
	{
		try
		{
            resumeIfOpen();
			PrivateStorageCleaner.release();
			if (session != null)
			{
				session.endSession(false);
			}
			try
			{
				if (session != null)
				{
					try
					{
						AdCache.clearAll();
					}
					catch (Exception e)
					{}
					// Cache and storage are cleared only when a session exists; a failure clearing
					// the cache does not stop the storage deletion.
					PrivateStorageCleaner.deleteStorage();
				}
                if (reg != null)
                {
                    reg.releaseAll();
                }                
			}
			catch (RuntimeException e)
			{
			}
		}
		catch (Exception e)
		{}
	}

    /**
     * Resumes the session when the network is open and
     * the session's worker is not active.
     */
    private void resumeIfOpen()
    {
        // Resuming is attempted only with an open network and an inactive worker; runtime failures
        // of resume are ignored.
        if( ConnectionManager.isNetworkOpen() ) 
        {
            if( session != null && !session.isWorkerActive() )
            {
                try
                {
                    session.resume();
                }
                catch( RuntimeException e )
                {
                }
            }
        }
    }    

    public final void refresh()
    {
        // store the available device properties in the session
        if (session != null)
        {
            try
            {
                // Each property is stored only when present, under its own key; an
                // IllegalArgumentException from any lookup skips all remaining properties.
                String deviceID = AppStartupTask.getDeviceProperty( (short) 2 );
                if (deviceID != null)
                {
                    session.storeProperty(1, deviceID);
                }
                String imei = AppStartupTask.getDeviceProperty( (short) 3 );                
                if (imei != null)
                {
                    session.storeProperty( 2, imei );
                }
                String location = AppStartupTask.getDeviceProperty( (short) 6 );               
                if ( location != null )
                {
                    session.storeProperty( 5, location );
                }      
                String adUid = AppStartupTask.getDeviceProperty( (short) 25 );               
                if ( adUid != null )
                {
                    session.storeProperty( 4, adUid );
                }      
                
            }
            catch( IllegalArgumentException iae )
            {
            }            
        }        
        
        resumeIfOpen();
        
    	// A Dispatcher task is queued only when discovery returns a non-empty vector.
    	Vector chemical = reg.discoverServices();
        if( chemical != null )
        {
            if( chemical.size() > 0 ) 
            {
                TaskManager.getInstance().addTask( new Dispatcher( chemical ) );
            }
        }
    }
    
    public final TreeNode openItem( ItemKey ck )
	{
        resumeIfOpen();
    	return reg.openService( ck );
	}    
}
