/*
 * Builds request URLs for one web service and hands each to WebCache for execution. Every request
 * method takes the same path: create a WebRequestInfo, give it a weak reference to this handler's
 * WebInterface and a WebCache request-type constant, append the method name, app version, device
 * identifier, secret and any arguments as query parameters, then pass it to
 * WebCache.callWebService. None of the methods return anything; the request type and callback
 * travel inside WebRequestInfo. A static instance exists beside per-caller instances, but only
 * instances built with a WebInterface can send requests.
 */
package com.ta.utilities;

import android.content.Context;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance carries its own WebInterface, so callers normally construct their own handler
 * rather than use the static one.
 */
public class WebServiceHandler
{
	/**
	 * Sent as the method parameter only by getUserDetails; every other method passes a literal
	 * method name.
	 */
	public static final String WEB_API_GET_USER_DETAILS = "getUserDetails";
	
    static JSONArray        mpConfigData                 = null;
    /**
     * Created on the first getInstance call through the no-argument constructor, so its
     * mWebInterface stays null.
     */
    static WebServiceHandler   mpWebServiceHandler         = null;
	String deviceName = android.os.Build.MODEL;
	String myVersion = android.os.Build.VERSION.RELEASE;
	int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Held weakly so this handler does not keep the callback object reachable; each request copies
     * the current referent into a WeakReference of its own.
     */
    WeakReference<WebInterface>   mWebInterface   = null;
    JSONObject             mResult         = null;

    public WebServiceHandler() 
    {
    	super();
    }
    public WebServiceHandler(WebInterface webInterface, Context context) 
    {
        super();
        mWebInterface = new WeakReference<WebInterface>(webInterface);
        // Only ensures the static instance exists; the returned object is discarded and this
        // handler stays separate from it.
        getInstance(context);
    }

    /**
     * The context argument is not used; the first call creates the instance and every later call
     * returns that same object.
     */
    public static WebServiceHandler getInstance(Context context)
    {
        if (mpWebServiceHandler == null)
        {
        	mpWebServiceHandler = new WebServiceHandler();
        }
        return mpWebServiceHandler;
    }
 
    /**
     * Like every request method here, this dereferences mWebInterface, so it needs an instance
     * from the two-argument constructor; on the static instance mWebInterface is null and the call
     * throws NullPointerException.
     */
    public void getUserDetails(Context context, String hardware_id)
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        // If the interface has already been collected, get() yields null and the request carries
        // an empty reference.
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.PLAYER_DETAILS;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	// buildUpon keeps scheme, host and path, and appendQueryParameter percent-encodes each key
    	// and value and adds them in call order.
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", WEB_API_GET_USER_DETAILS);
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	// Unlike the other methods, the identifier comes from the caller instead of
    	// DataStore.mMyHardwareId.
    	builder.appendQueryParameter("hardware_id", hardware_id);
 	   	builder.appendQueryParameter("secret", DataStore.Secret_key);

        // The query ends as method=getUserDetails&version=<app
        // version>&hardware_id=<id>&secret=<key>.
        webRequestInfo.mUrl     = builder.build().toString();

        // Control returns at once; the outcome reaches the caller only through the WebInterface
        // carried in the request.
        WebCache.callWebService(webRequestInfo);
    }
    
    /**
     * latlong must hold at least two elements, latitude first; a shorter array throws
     * ArrayIndexOutOfBoundsException before anything is sent.
     */
    public void updateMyLocation(Context context, String[] latlong) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.UPDATE_MY_LOCATION;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "updateMyPosition");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
    	// For {"12.97", "77.59"} this adds latitude=12.97&longitude=77.59, passing the strings
    	// through unchanged apart from encoding.
    	builder.appendQueryParameter("latitude", latlong[0]);
    	builder.appendQueryParameter("longitude", latlong[1]);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);
    	

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
    /**
     * Sends the caller's token under the token parameter with method registerDevice, tied to this
     * device's stored identifier.
     */
    public void Register_GCM(Context context, String GCM_Token) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.REGISTER_GCM;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "registerDevice");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
    	builder.appendQueryParameter("token", GCM_Token);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
    public void getUsers(Context context) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	// The request type GET_NEAREST_OPPONENTS pairs with method getnearestUsers; WebCache
    	// receives the type, not the method name.
    	webRequestInfo.mRequestType = WebCache.GET_NEAREST_OPPONENTS;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "getnearestUsers");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
    public void getGPSStatus(Context context) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.GET_GPS_STATUS;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "getGPSStatus");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	// This method, setGPSStatus, isRegistered and Register send the same DataStore identifier
    	// under device_id, while the others use hardware_id.
    	builder.appendQueryParameter("device_id", DataStore.mMyHardwareId);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
    public void setGPSStatus(Context context, int newStatus) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.SET_GPS_STATUS;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "setGPSStatus");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("secret", DataStore.Secret_key);
    	builder.appendQueryParameter("device_id", DataStore.mMyHardwareId);
    	// String.valueOf turns the int into decimal text, so 2 becomes status=2; the value is not
    	// range-checked here.
    	builder.appendQueryParameter("status", String.valueOf(newStatus));
    	

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
    public void getVisiblity(Context context) 
    { 
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.GET_VISIBILITY;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "getVisibility");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
    }
    
      public void setVisiblity(Context context, int nVisibility) 
      { 
    	  
    	WebRequestInfo webRequestInfo = new WebRequestInfo();
        webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
    	webRequestInfo.mRequestType = WebCache.SET_VISIBILITY;

    	String url = "https://webservice.example/Service/index.php/webservice?";
    	Uri.Builder builder = Uri.parse(url).buildUpon();
    	builder.appendQueryParameter("method", "setVisibility");
    	builder.appendQueryParameter("version", Util.getAppVersion(context));
    	builder.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
    	builder.appendQueryParameter("secret", DataStore.Secret_key);
    	// Same conversion as setGPSStatus: -1 becomes visibility=-1, with no check on the range.
    	builder.appendQueryParameter("visibility", String.valueOf(nVisibility));
    	

        webRequestInfo.mUrl     = builder.build().toString();

        WebCache.callWebService(webRequestInfo);
   
    }
      
      public void isRegistered(Context context) 
      { 
      	WebRequestInfo webRequestInfo = new WebRequestInfo();
          webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
      	webRequestInfo.mRequestType = WebCache.IS_REGISTERED;

      	String url = "https://webservice.example/Service/index.php/webservice?";
      	Uri.Builder builder = Uri.parse(url).buildUpon();
      	// Uses an underscore method name and the device_id key, so its query differs from
      	// getVisiblity's even though both carry only identity parameters.
      	builder.appendQueryParameter("method", "is_registered");
      	builder.appendQueryParameter("version", Util.getAppVersion(context));
      	builder.appendQueryParameter("secret", DataStore.Secret_key);
      	builder.appendQueryParameter("device_id", DataStore.mMyHardwareId);
      	

          webRequestInfo.mUrl     = builder.build().toString();

          WebCache.callWebService(webRequestInfo);
      }
      
      
      /**
       * Takes the name first and the context second, the reverse of the other methods; the name is
       * sent as username, so a name with spaces arrives percent-encoded.
       */
      public void Register(String Name, Context context) 
      { 
      	WebRequestInfo webRequestInfo = new WebRequestInfo();
          webRequestInfo.mCallback = new WeakReference<WebInterface>(mWebInterface.get());
      	webRequestInfo.mRequestType = WebCache.REGISTER;

      	String url = "https://webservice.example/Service/index.php/webservice?";
      	Uri.Builder builder = Uri.parse(url).buildUpon();
      	builder.appendQueryParameter("method", "reg_user");
      	builder.appendQueryParameter("version", Util.getAppVersion(context));
      	builder.appendQueryParameter("secret", DataStore.Secret_key);
      	builder.appendQueryParameter("device_id", DataStore.mMyHardwareId);
      	builder.appendQueryParameter("username", Name);
      	

          webRequestInfo.mUrl     = builder.build().toString();

          WebCache.callWebService(webRequestInfo);
      }
}
