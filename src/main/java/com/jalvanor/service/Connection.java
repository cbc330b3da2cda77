/*
 * Runs one HTTP GET or POST off the main thread and reports the body to a listener. The
 * constructor fixes the URL, form pairs and request type, and beforeExcute starts the task.
 * doInBackground reads the whole response into dataServer or records the exception. onPostExecute
 * then runs on the main thread, updates Data.STATUS_ONLINE_NET and calls connectionFinish or
 * connectionFail. The first string passed to beforeExcute comes back as the param of both
 * callbacks.
 */
package com.jalvanor.service;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONTokener;

public class Connection extends AsyncTask<String, Void, String> {
	/**
	 * Request type codes compared with TYPE_CONNECTION: 0 selects GET, 1 selects POST.
	 */
	public static  int TYPE_CONNECTION_GET = 0;
	public static int TYPE_CONNECTION_POST = 1;
	
	
	private String url;
	boolean networkError = false;
	private String dataException;	
	
	public  List<NameValuePair> nameValuePairs; 
	public int TYPE_CONNECTION;
	
	public String dataServer;
    public ConnectionListener listener;
    JSONTokener tokener;
    
 

	public Connection(String url,  List<NameValuePair> nameValuePairs,int typeConnection) {
		this.url = url;	
		// Read only for POST; GET callers such as CheckGPS pass null.
		this.nameValuePairs = nameValuePairs;
		TYPE_CONNECTION = typeConnection;
	}

	protected String doInBackground(String... params) {
		
		try {
			
			HttpClient httpClient = new DefaultHttpClient();
		    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
		    HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

		    HttpRequestBase request = null ;
		    
		    // Only spaces are escaped; other characters in the URL pass through unchanged.
		    url = url.replace(" ", "%20");
		    if(TYPE_CONNECTION == TYPE_CONNECTION_GET){
		    	request = new HttpGet(url);
		    } else if (TYPE_CONNECTION == TYPE_CONNECTION_POST) {
				request = new HttpPost(url);
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
		    	    

			 HttpResponse httpResponse = httpClient.execute(request);
		
			 StringBuilder total = new StringBuilder();
			 BufferedReader rd = new BufferedReader(  
			 new InputStreamReader(httpResponse.getEntity().getContent()));
			 String line;
			 try {
				// readLine drops line breaks, so a body of "a\nb" becomes "ab". A read error is a
				// network error, like a failed connect.
				while ((line = rd.readLine()) != null) {
				  total.append(line);
				 }
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			 dataServer =  total.toString();
			 
			 networkError = false;	
		} catch (Exception e) {	

			dataException = " Exception : "+ e;
			networkError = true;
	
		}
		
		publishProgress();
		
		// The first argument given to beforeExcute is echoed back as onPostExecute's result.
		return params[0];

	}
	
	  protected void onPostExecute(String result) {
		
		// dataServer stays null when the request failed before reading, so no tokener is built
		// then.
		if(dataServer != null){
			tokener = new  JSONTokener(dataServer);
		}
		
        if(networkError){
        	
        	Data.STATUS_ONLINE_NET = false;
        	if(listener != null){listener.connectionFail(result+dataException);}	
        }
        else{        	
        	Data.STATUS_ONLINE_NET = true;
            if(listener != null){listener.connectionFinish(tokener, result,dataServer);}
        }
        
      }
	
	  
	  @Override
	  protected void onPreExecute() {

	  }
 
	  @Override
	  protected void onProgressUpdate(Void... values) {

	  }

	/**
	 * Starts the task; execute may run only once per instance, so each request needs a new
	 * Connection.
	 */
	public void beforeExcute(String... params)
	{	
		 this.execute(params);
	}
	  

		
	 
}
