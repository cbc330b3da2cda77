/*
 * Runs one HTTP GET or POST in the background and reports the response body to a
 * ConnectionListener_Image, following the same steps as Connection. Failures are also logged under
 * the debug tag. The result handed to the listener is always the fixed string Executed, not an
 * argument of beforeExcute. onPostExecute sets Data.STATUS_ONLINE_NET from the outcome. It then
 * calls connectionFinish with the tokener and body, or connectionFail with the result followed by
 * the exception text.
 */
package com.jalvanor.service;

import android.os.AsyncTask;
import android.util.Log;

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

public class Connection_Image extends AsyncTask<String, Void, String> {  
	  	
	  /**
	   * Request type codes: 0 selects GET, 1 selects POST; nameValuePairs is read only for POST.
	   */
	  public static  int TYPE_CONNECTION_GET = 0;
	  public static int TYPE_CONNECTION_POST = 1;
	  private String url;
	  boolean networkError = false;
      private String dataException;
 
      public  List<NameValuePair> nameValuePairs; 
 	  public int TYPE_CONNECTION;
 	
      public String dataServer;
      public ConnectionListener_Image listener;
      JSONTokener tokener;
      
      
	  public Connection_Image(String url,  List<NameValuePair> nameValuePairs,int typeConnection) {
			this.url = url;	
			this.nameValuePairs = nameValuePairs;
			TYPE_CONNECTION = typeConnection;
	  }
 	
	 
	 @Override
	  protected String doInBackground(String... params) {
		 
	 	try {
			HttpClient httpClient = new DefaultHttpClient();
				    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			HttpRequestBase request = null;

			// Spaces become %20 before the request is built; no other escaping is done.
			url = url.replace(" ", "%20");
			if (TYPE_CONNECTION == TYPE_CONNECTION_GET) {
				request = new HttpGet(url);
			} else if (TYPE_CONNECTION == TYPE_CONNECTION_POST) {
				request = new HttpPost(url);
				((HttpPost) request)
						.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}

			HttpResponse httpResponse = httpClient.execute(request);

			StringBuilder total = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String line;
			try {
				// Line breaks are dropped. A read error is a network error, like a failed connect.
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			dataServer = total.toString(); 		
			networkError = false;
		} catch (Exception e) {
			Log.d("debug", "HttpStatus Exception:"+e);
			dataException = " Exception : " + e;
			networkError = true;
		}
		
		 publishProgress();
		 // Fixed result: listeners get Executed as param on success, or Executed followed by "
		 // Exception : " and the exception text on failure.
		 return "Executed";
	 }



	 @Override
	  protected void onPostExecute(String result) {			
		 
		// The tokener is only built when a body was read.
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
	 * Connection_Image.
	 */
	public void beforeExcute(String... params){
		 this.execute(params);
	}

}
