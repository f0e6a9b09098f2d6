/*
 * Turns request URLs into XML responses, keeping a few of them in a local database cache.
 * getServerResponse and getServerResponseAsString route a URL either to the database through
 * getCachedResponse or to the network through getResponseFromServer. A fresh network result for a
 * cachable URL is written back on a background thread with an expiry taken from the URL path. The
 * class also keeps an in-memory map from tag names to server URLs, with session ids masked out.
 * The db helper, that map, and the cookie and session id on DataProvider are shared static state
 * used across calls.
 */
package com.lorranix.android.util;

import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public  class ServerCache {
	public final static int RETRY_LIMIT = 3;
	String xmlResp;
	public static final String TAG = ServerCache.class.getSimpleName();
	/**
	 * Shared by every cache read and write; if it is null, the methods fetch the default instance
	 * again before use.
	 */
	public static DBhelper db =  DBhelper.getDefaultInstace(); 
	/**
	 * Maps a tag name to its last URL; cacheServerURL replaces or removes entries, and
	 * clearURLsCash empties it.
	 */
	public static Map<String, String> urlCache = new HashMap<String, String>();
	/**
	 * The long literal keeps the product in long range: 30 * 86,400,000 ms is 2,592,000,000, which
	 * is more than an int can hold.
	 */
	private static final long THIRTY_DAYS = 30 * 86400000l;
	private static final long ONE_DAY = 86400000l;
	/**
     * Caching server URLs
     * @param tagName
     * @param uRL
     */
    public static boolean cacheServerURL(String tagName,String uRL){
    	boolean result = false;
    	if(uRL != null){
	    	int sessionIdStartIndex = uRL.indexOf("jsessionid");
	    	if(sessionIdStartIndex > 0){
	    		int queryIndex = uRL.indexOf("?", sessionIdStartIndex);
	    		String noSessionURL = uRL.substring(0,sessionIdStartIndex)+ "<SESSIONID>" +(queryIndex >= 0 ? uRL.substring(queryIndex) : "");
	    		uRL = noSessionURL;
	    	}
	    	String prevValue = urlCache.put(tagName, uRL);
			Log.i(TAG, "Cached URL:" + uRL);
			if(prevValue != null){
				Log.i(TAG, "OLD URL:" + prevValue);
			}
			result = true;
    	} else {
    		// A null URL clears the tag's entry and returns false, so a later getCachedURL for
    		// that tag gives null.
    		urlCache.remove(tagName);
    	}
		return result;
    }
    
    /**
     * Clears the URLs Cache
     * In memory
     */	
	public static void clearURLsCash(){
		if(urlCache != null){
			urlCache.clear();
		}
	}
	
	/*
     * Get cached server URLs.
     */
    public static String getCachedURL(String tagName){
    	return    urlCache.get(tagName);
    	    }
	/*
	 * Caching server response.
	 * @param url
	 * @param xml
	 * @param cachePolicy
	 */
	public static void cacheServerInteraction(final URL url, final StringBuilder xml, final long cachePolicy){
		// The insert runs on its own thread, so the caller returns without waiting for the
		// database. cachePolicy reaches the database as the expiry time computed by the caller.
		Thread th = new Thread( new Runnable() {
			@Override
			public void run() {
				String _lastErrorMsg = DataProvider.getLastError();
				String _lastStatusCode = DataProvider.getLastStatusCode();
				
				// Nothing is cached while DataProvider holds a last error message or status code,
				// so a failed exchange is not stored.
				if ((_lastErrorMsg == null || _lastErrorMsg.length() < 1) && 
						(_lastStatusCode == null || _lastStatusCode.length() < 1)) {
					if (db == null) {
						db = DBhelper.getDefaultInstace();
					}

					if (db != null) {
						try {
							db.insertXMLResponse(url.toString(), xml, cachePolicy);	
						} catch (Exception e) {
							Log.e("ServerCache", e.getMessage(), e);
						}
					}				
				}
			}
		});
		th.start();
	}
	
	/*
	 * Returns if there is any cache available for this data or not
	 * @param url
	 * @return
	 */
	public static StringBuilder getCachedResponse(URL url){
		// A database failure is logged and turned into null, which callers treat as a cache miss.
		if (db == null) {
			db = DBhelper.getDefaultInstace();
		}
		if (db != null) {
			try {
				return  db.getCacheXMLResponse(url.toString());	
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);		
			}	
		}
		return null;
	}
   
   
    
	/* 
	 * return true if Server URL response needs to be cashed.
	 */
	private static boolean isUrlCachable(URL url){
		return url != null && (
				 url.getPath().contains("RefineSettings.action")
				 || url.getPath().contains("OfficeAgentRefine.action"));
	}
	
	/**
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 * @throws SAXException
	 */
	public static Document getServerResponse(URL url) throws IOException, ParserConfigurationException, FactoryConfigurationError, SAXException{
		StringBuilder serverResp = getServerResponseAsString(url);
		return convertToDocumentObj(serverResp);
	}
	/*
	 * Return the string xml object for give path.
	 * It will first check to see if we have cache or not.
	 * If yes, then it will return the cache value.
	 * Otherwise it will get it from the server.
	 */
	public static  StringBuilder getServerResponseAsString(URL url) throws IOException, ParserConfigurationException, FactoryConfigurationError, SAXException{
		StringBuilder cachedResponse;
		if(isUrlCachable(url)){
			cachedResponse = getCachedResponse(url);
			// A cached body shorter than 100 characters is treated as missing, and the server is
			// asked again.
			if(cachedResponse != null && cachedResponse.length()>=100){ // we must have more than HEADER 
				Log.i(TAG, "Got data from cache:");
			}else{
				cachedResponse = getResponseFromServer(url);
				
				if(cachedResponse != null){
				
					long cacheExp = getCachePolicyFromURL(url);
					// The expiry is absolute: for RefineSettings.action it is the current time
					// plus 30 days, and for OfficeAgentRefine.action it is the current time plus
					// one day.
					cacheServerInteraction(url, cachedResponse, System.currentTimeMillis()+cacheExp);
				}
			}		
		}else{
			// URLs that cannot be cached always go to the server.
			cachedResponse =  getResponseFromServer(url);
		}
		return cachedResponse;
	}
    private static long getCachePolicyFromURL(URL url){
    	// Only the two cachable paths get an expiry; any other path, or a null URL, gets 0.
    	return   url != null && url.getPath().contains("RefineSettings.action")
				?THIRTY_DAYS
				:(url != null && url.getPath().contains("OfficeAgentRefine.action")
						?ONE_DAY
						:0);
     	}

	/*
	 * 
	 * Converts string to XML Document Object
	 */
	public static Document convertToDocumentObj(StringBuilder input) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException{
		Document document = null;
		// A null input gives a null Document instead of an exception. The text is encoded as UTF-8
		// bytes before parsing.
		if(input !=null){
			InputStream stream = new ByteArrayInputStream(input.toString().getBytes("UTF-8"));  
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(stream);
			
		}
		return document;
	}
	/*
	 * Connect to Server
	 * @param target
	 * @return
	 * @throws IOException
	 */
	public static  StringBuilder  getResponseFromServer(URL target) throws IOException{
		InputStream serverResponse = null;
		StringBuilder builder;
	
		StringBuilder url = new StringBuilder(target.toString());
		// When a location is known, its latitude and longitude are added with '&' to the URL, so
		// it is expected to already carry a query.
		Location location = GPSManager.getCurrentLocation();
		if (location != null) {
			url.append("&deviceLat=");
			url.append(location.getLatitude());
			url.append("&deviceLon=");
			url.append(location.getLongitude());
		}
		String encurl = ProjectUtil.encode(url.toString());
		CrashReporter.logCrashLyticsLog("Network Activity");
		CrashReporter.logCrashLyticsLog(encurl);
		Log.i("URL", encurl);
		long systime = 0;
		// Up to RETRY_LIMIT attempts run one after another with no delay. An IOException is thrown
		// only on the last attempt. systime is reset on each try, so the timings logged cover the
		// final attempt only.
		for (int i=0; i<RETRY_LIMIT; i++) {
			systime = System.currentTimeMillis();
			try {
				URLConnection con = new URL(encurl).openConnection();
				con.addRequestProperty("Accept-Encoding", "gzip");
				// The stored session cookie is sent, or an empty value when none is held yet.
				con.setRequestProperty("Cookie", DataProvider.cookie == null?"":DataProvider.cookie);
				con.connect();
				serverResponse = con.getInputStream(); 
				// a response without Set-Cookie keeps the session's cookie
				String setCookie = con.getHeaderField("Set-Cookie");
				if (setCookie != null) DataProvider.cookie =  setCookie;
				Log.i("URL Cookie", DataProvider.cookie == null?"no cookie":"cookie received");
				String compressionType = con.getContentEncoding();
				if ("gzip".equals(compressionType)) { //$NON-NLS-1$
					serverResponse = new GZIPInputStream(serverResponse);
				}
                CrashReporter.logCrashLyticsLog("Connection Time:" + ((System.currentTimeMillis() - systime)) + " milli seconds");
			
				// The session id is read from the response header only while none is known, and it
				// is published to clientVariables as "jsessionid=<value>".
				if(DataProvider._jsessionid == null || DataProvider._jsessionid.length() == 0){
					DataProvider._jsessionid = con.getHeaderField("jsessionid");
					DataProvider.clientVariables.put("{jsessionid}", "jsessionid="+DataProvider._jsessionid);
				}
				break;
			} catch(IOException e){
				if (i == RETRY_LIMIT-1) {
	                CrashReporter.logCrashLyticsLog("Server Connection failed: "+CrashReporter.getStackTrace(e));
					throw e;
				}
			}
		}
		builder = new StringBuilder();
		int read;
		try {
			InputStreamReader in = new InputStreamReader(serverResponse);
			// Characters are read one at a time with the platform default charset until -1. A
			// character with the value 0 is skipped and not appended.
			do {
			 read = in.read();
				if(read > 0)
					 builder.append((char) read);
			} while(read >= 0);
			// The full body goes to DataProvider before it is returned, and an IOException while
			// reading is logged and thrown again.
			DataProvider.checkServerResponse(builder);
            CrashReporter.logCrashLyticsLog("Activity Time:" + ((System.currentTimeMillis() - systime)) + " milli seconds");
		} catch (IOException ioe) {
            CrashReporter.logCrashLyticsLog("Data read failed: "+CrashReporter.getStackTrace(ioe));
			throw ioe;
		} finally {
			// The stream is closed whether the read worked or failed.
			serverResponse.close();
		}
		return builder;
	}
}
