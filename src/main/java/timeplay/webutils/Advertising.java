/*
 * Fetches the device's advertising ID and limit-ad-tracking flag from Google Play services on a
 * worker thread, then reports them to Unity as one text message. The thread asks
 * AdvertisingIdClient for the info and logs any of the three checked failures. From its finally
 * block it passes the result, null on failure, to finished. finished formats the result as a
 * "key=value;" string for the NativeEventHandler object's OnAndroidAdvertisingIdInfoReceived
 * method.
 */
package timeplay.webutils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class Advertising
{
	private static String TAG = "Advertising";
	


	private static void GetAdvertiserIdAsync()
	{
		// getAdvertisingIdInfo blocks on a Play services connection and throws
		// IllegalStateException on the main thread, so the lookup runs on its own thread.
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
				Context _context = UnityPlayer.currentActivity.getApplicationContext();
				AdvertisingIdClient.Info adInfo = null;
				try
				{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
				}
				catch (IOException e)
				{
					// Unrecoverable error connecting to Google Play services.
					e.printStackTrace();
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					// Google Play services is not available entirely.
					e.printStackTrace();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					// Google Play services is available, but has an issue that may be repairable.
					e.printStackTrace();
				}
				finally
				{
					// Running from finally means Unity gets a reply even when the lookup throws,
					// including unchecked exceptions.
					finished(adInfo);
				}
		    }
		});

		thread.start();
	}		

	private static void finished(AdvertisingIdClient.Info adInfo)
	{
		if(adInfo!=null)
		{
			String id = adInfo.getId();
			boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			
			Log.d(TAG, "AD ID: '" + id + "' isLimitAdTrackingEnabled:" + isLAT);
			// For example, id "abc" with tracking limited gives
			// "id=abc;isLimitAdTrackingEnabled=True".
			String msg = "id=" + id + ";" + "isLimitAdTrackingEnabled=" + (isLAT ? "True" : "False");
			Log.d(TAG, "Message to send back to Unity: " + msg);
			UnityPlayer.UnitySendMessage("NativeEventHandler", "OnAndroidAdvertisingIdInfoReceived", msg);
		}
		else
		{
			// A failed lookup sends the same message shape with id 0 and the flag False, so the
			// Unity side parses a single format.
			UnityPlayer.UnitySendMessage("NativeEventHandler", "OnAndroidAdvertisingIdInfoReceived", "id=0;isLimitAdTrackingEnabled=False");
		}
	}		
}
