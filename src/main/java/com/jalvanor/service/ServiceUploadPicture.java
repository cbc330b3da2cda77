/*
 * Scans per-drop picture folders under external storage and uploads the pictures that a server
 * reply lists. Each start command runs ManageUppicture, which splits the stored drop/QKey list
 * and, for each pair, lists the SIGN, Job and Doc folders into a lettered summary sent as a
 * "sumpic" POST. Connection_Image calls back connectionFinish, which hands every response body to
 * readJson. A successful reply carrying a QKey and a PicList triggers one "uppic" POST per listed
 * picture, each carrying the file as a Base64 JPEG. The server URL, user and token come from
 * stored preferences, read again for each request.
 */
package com.jalvanor.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceUploadPicture extends Service  implements ConnectionListener_Image {
	/**
	 * Root for every folder this class reads; checkImagePath only returns paths that resolve
	 * strictly inside it.
	 */
	private String IMAGE_PATH= Environment.getExternalStorageDirectory().getPath()+"/DCIM/.OTS_PATH" ;
	/**
	 * Self-reposting poll task; the runnable reposts whatever this field holds at the time it
	 * runs.
	 */
	Runnable run = null;
	/**
	 * Returning null makes the service start-only; it cannot be bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("check_service", "service_uppicture is stoped");
		run = null;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		// One full scan per start command, so each new startService call triggers another pass.
		ManageUppicture();
	}	

	private void callCheckService(){
		// new Handler() attaches to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		Handler myHandler = new Handler();  
		// Runs ManageUppicture every Data.COMMAND_INTERVAL_IMAGE milliseconds: the first run waits
		// one interval, and each run posts the task again after the same delay.
		run = new Runnable() {  

	            @Override  
	            public void run() {  
	            	String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	        		ManageUppicture();

	            	myHandler.postDelayed(run, Data.COMMAND_INTERVAL_IMAGE);

	            }  
	        };  
	        myHandler.postDelayed(run, Data.COMMAND_INTERVAL_IMAGE); 
	}
	
	private void ManageUppicture(){	
		try {
			// The stored value is slash-separated dropid,QKey pairs with one trailing character,
			// which the substring drops. For example "D1,Q1/D2,Q2/" becomes "D1,Q1/D2,Q2" and
			// yields (D1,Q1) and (D2,Q2). A null or empty value throws, and the catch ends the
			// pass.
			String getQkey = ManageData.retrievePre(getApplicationContext(), "SAVE_QKEY_OFFLINE");	
			String qkey = getQkey.substring(0, getQkey.length()-1);
			String[] array_qkey =  qkey.split("/");
			for(int i=0;i<array_qkey.length;i++){
				String dropQkey = array_qkey[i];
				String[] keys = dropQkey.split(",");
				// Pieces without a comma, such as an empty piece between two slashes, are skipped;
				// fields after the second are ignored.
				if(keys.length>1){
					manageCheckImageByDrop(keys[0],keys[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void manageCheckImageByDrop(String dropid,String QKey){
		String PATH_IMAGE_QKEY = IMAGE_PATH;
		// Folder A is dropid/SIGN, shared by every QKey of the drop; B and C are the QKey's own
		// Job and Doc folders. checkImagePath must build the same paths.
		String PATH_IMAGE_QKEY_SIG =dropid+"/"+"SIGN";
		String PATH_IMAGE_QKEY_JOB =dropid+"/"+QKey +"_Job";
		String PATH_IMAGE_QKEY_DOC =dropid+"/"+ QKey +"_Doc";
		
		String[] list_sig ;
		String[] list_job ;
		String[] list_doc ;
		String listfile="";
		String listfile_all = "";
		try{
			File dir = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_SIG+"/");
			// A missing folder makes list() return null, so the length access throws and the catch
			// leaves this letter out of the summary. An empty folder gives a bare "A" once the
			// substring drops the colon.
			list_sig = dir.list();
			listfile = "A:";
			for(int i=0;i<list_sig.length;i++){
				listfile += list_sig[i]+",";
			}
			
			// Drops the trailing comma, so "A:s1.jpg,s2.jpg," becomes "A:s1.jpg,s2.jpg".
			listfile = listfile.substring(0, listfile.length()-1);
			listfile_all += listfile+"|";
		}catch(Exception ex){
			
		}
		try{
			File dir = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_JOB+"/");
			list_job = dir.list();
			listfile = "B:";
			for(int i=0;i<list_job.length;i++){
				listfile += list_job[i]+",";
			}
			
			listfile = listfile.substring(0, listfile.length()-1);
			listfile_all += listfile+"|";
		}catch(Exception ex){
			
		}
		try{
			File dir = new File(PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_DOC+"/");
			list_doc = dir.list();
			listfile = "C:";
			for(int i=0;i<list_doc.length;i++){
				listfile += list_doc[i]+",";
			}
			
			listfile = listfile.substring(0, listfile.length()-1);
			// C gets no trailing bar, so a missing Doc folder leaves one behind: SIGN holding
			// s1.jpg, Job empty and Doc missing gives "A:s1.jpg|B|".
			listfile_all += listfile;
		}catch(Exception ex){
			
		}
		listfile_all = listfile_all.trim();
		// Summaries with no file names are not sent. All three folders empty gives "A|B|C", and a
		// missing SIGN with empty Job and Doc gives "B|C". Other file-less mixes, such as a lone
		// "C", still go to the server.
		if(listfile_all.equalsIgnoreCase("A|B|C")||listfile_all.equalsIgnoreCase("B|C")){
			listfile_all = "";
		}
		if(!listfile_all.equalsIgnoreCase("")){
			Log.d("check_service", "QKey : "+QKey+" # listfile_all >> "+listfile_all);
			checkImageServer(dropid, QKey, listfile_all);
		}
	}
	
	private void checkImageServer(String dropid,String QKey,String Piclist){
		// Posts the summary as "sumpic"; the reply's PicList, read in readJson, decides which
		// files get uploaded.
		String service_id = ManageData.retrievePre(getApplicationContext(), "user");
		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
		String lang =  Locale.getDefault().getLanguage();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("req","sumpic"));
		nameValuePairs.add(new BasicNameValuePair("dropid",dropid));
		nameValuePairs.add(new BasicNameValuePair("qkey",QKey));
		nameValuePairs.add(new BasicNameValuePair("User",service_id));
		// The colon and bar separators are URL-encoded, so "A:s1.jpg|B" is sent as
		// "A%3As1.jpg%7CB".
		nameValuePairs.add(new BasicNameValuePair("piclist",stringEncode(Piclist)));
		nameValuePairs.add(new BasicNameValuePair("quest","N"));
		nameValuePairs.add(new BasicNameValuePair("token",token_id));
		nameValuePairs.add(new BasicNameValuePair("lang",lang));
		startPOST(URL,nameValuePairs,"sumpic");
	}
	
	private void startPOST(String URL,List<NameValuePair> nameValuePairs,String param) {
		try {
			Connection_Image operate = new Connection_Image(URL,nameValuePairs,Connection.TYPE_CONNECTION_POST);
			// The listener is this service, so connectionFinish or connectionFail receives the
			// outcome; connectionFinish ignores the tag passed as param.
			operate.listener = (ConnectionListener_Image)ServiceUploadPicture.this;
			operate.beforeExcute(param);
		} catch (Exception e) {
			Log.d("DEBUG", "e ====="+e);
			e.printStackTrace();
		}
	}
	
	private String checkImagePath(String type,String imageName,String dropid,String QKey){
		// Maps the server's ImgType to the folder that manageCheckImageByDrop scanned: A is SIGN,
		// B is Job and C is Doc. Any other type, or a name that resolves outside IMAGE_PATH,
		// returns "".
		String path = "";
		String PATH_IMAGE_QKEY = IMAGE_PATH;
		String PATH_IMAGE_QKEY_SIG =dropid+"/"+"SIGN";
		String PATH_IMAGE_QKEY_JOB =dropid+"/"+QKey +"_Job";
		String PATH_IMAGE_QKEY_DOC =dropid+"/"+ QKey +"_Doc";
		if(type.equalsIgnoreCase("A"))
			path = PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_SIG+"/"+imageName;
		else if(type.equalsIgnoreCase("B"))
			path = PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_JOB+"/"+imageName;
		else if(type.equalsIgnoreCase("C"))
			path = PATH_IMAGE_QKEY + "/" + PATH_IMAGE_QKEY_DOC+"/"+imageName;
		// For example, an ImgName of "../../x.jpg" canonicalises above IMAGE_PATH and is rejected.
		if(!path.equals("") && !isInsideImageFolder(path))
			path = "";
		return path ;
	}
	
	private boolean isInsideImageFolder(String path){
		try {
			// Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
			// separator makes IMAGE_PATH itself, and a sibling such as ".OTS_PATH2", fail the
			// prefix test. An IOException counts as outside.
			String base = new File(IMAGE_PATH).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void startConnectionUpload(String type,String imageName,String dropid,String QKey){
		String service_id = ManageData.retrievePre(getApplicationContext(), "user");
		String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
		String getQKey = QKey;
		String getImgtype = type;
		// An empty or undecodable path makes ConvertImagetoBase64 throw. readJson then skips this
		// entry and goes on with the rest of PicList.
		String imageUpload = ConvertImagetoBase64(checkImagePath(getImgtype,imageName,dropid,getQKey)).trim();
		String name_image =imageName;
		String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Each picture is its own "uppic" POST, with the whole Base64 image as a form field; its
		// reply also goes through readJson.
		nameValuePairs.add(new BasicNameValuePair("req","uppic"));	
		nameValuePairs.add(new BasicNameValuePair("User",service_id));	
		nameValuePairs.add(new BasicNameValuePair("token",token_id));	
		nameValuePairs.add(new BasicNameValuePair("qkey",getQKey));	
		nameValuePairs.add(new BasicNameValuePair("dropid",dropid));	
		nameValuePairs.add(new BasicNameValuePair("imgtype",getImgtype));	
		nameValuePairs.add(new BasicNameValuePair("picname",name_image));	
		nameValuePairs.add(new BasicNameValuePair("mapbinary",imageUpload));	
		startPOST(URL,nameValuePairs);
	}
	
	private void startGET(String URL) {
		try {
			// GET with no body, tagged "start".
			Connection_Image operate = new Connection_Image(URL,null,Connection.TYPE_CONNECTION_GET);
			operate.listener = (ConnectionListener_Image)ServiceUploadPicture.this;
			operate.beforeExcute("start");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startPOST(String URL,List<NameValuePair> nameValuePairs) {
		try {
			Connection_Image operate = new Connection_Image(URL,nameValuePairs,Connection.TYPE_CONNECTION_POST);
			operate.listener = (ConnectionListener_Image)ServiceUploadPicture.this;
			operate.beforeExcute("start");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readJson(String data) {
		try {
			// RespStatus with string Result and ErrorMsg is required; if either is missing, the
			// JSONException is logged and nothing is uploaded.
			JSONObject jsonObjRespStatus = new JSONObject(data).getJSONObject("RespStatus");
			String Result = jsonObjRespStatus.getString("Result");
			String ErrorMsg = jsonObjRespStatus.getString("ErrorMsg");
			String RecvStatus	= "";
			String QKey	= "";
			String dropid	= "";
			JSONArray jsonarrayPicList = null;
			// These fields are optional: each missing one keeps its default, whatever the others.
			try{
			RecvStatus = jsonObjRespStatus.optString("RecvStatus");
			QKey = jsonObjRespStatus.optString("QKey");
			dropid = jsonObjRespStatus.optString("DropID");
			jsonarrayPicList = jsonObjRespStatus.optJSONArray("PicList");
			}catch(Exception ex){
				
			}
			Log.d("check_service", "Result : "+Result+"\n"+"ErrorMsg : "+ErrorMsg+"\n"+"RecvStatus : "+RecvStatus+"\n"+"QKey : "+QKey);	
			// Only a Result of "Y" (any case) with a non-empty QKey and a PicList array starts
			// uploads; a "Y" without a QKey is only logged.
			if(Result.equalsIgnoreCase("Y")){
				if(!QKey.equalsIgnoreCase("")){
						Log.d("check_service", ">>> Call Upload picture  "+QKey +" <<<");
						if(jsonarrayPicList != null){
							for (int j=0;j<jsonarrayPicList.length();j++){
								// Each element is re-parsed from its string form. A missing
								// ImgType or ImgName throws outside the per-picture try, so the
								// outer catch ends the loop and later entries are not sent.
								JSONObject jsonPicList = new JSONObject(jsonarrayPicList.getString(j).toString());
								String type = jsonPicList.getString("ImgType");
								String name = jsonPicList.getString("ImgName");
								Log.d("check_service", j+" ImgName = "+jsonPicList.getString("ImgName"));
								Log.d("check_service", j+" ImgType = "+jsonPicList.getString("ImgType"));
								Log.d("check_service", j+" QKey = "+QKey);
								// A picture that cannot be sent is skipped; the rest still go.
								try {
									startConnectionUpload(type,name,dropid,QKey);
								} catch (Exception e) {
									Log.d("check_service", j+" not uploaded: "+e);
								}
							}
						}
				}else{
					Log.d("check_service", ">>> Reponce Upload picture <<<");
				}
			}
		} catch (JSONException e) {
			Log.d("check_service", "Error parsing data "	+ e);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private String ConvertImagetoBase64(String filePath) {
		// decodeFile returns null for an empty path or an undecodable file, so compress throws
		// NullPointerException. The image is re-encoded as JPEG at quality 100 whatever its stored
		// format, and DEFAULT Base64 wraps lines with newlines.
		Bitmap bitmapOrg = BitmapFactory.decodeFile(filePath);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		String strbase = Base64.encodeToString(bao.toByteArray(),Base64.DEFAULT);        
		return strbase;
	}
	
	private String stringEncode(String str){
		String strEncode = "";
		// null gives "", and so does an encoding error, since strEncode then keeps its initial
		// value.
		if(str != null){
			try {
				strEncode = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch(Exception e){
			}
		}
		return strEncode;
	}

	@Override
	public void connectionFinish(JSONTokener location, String tag,
			String content) {
			Log.d("check_service", "service_uppicture connectionFinish >>> ");
			// Both sumpic and uppic replies arrive here and are told apart only by their content
			// in readJson.
			readJson(content);
	}
	@Override
	public void connectionFail(String msg) {
			Log.d("check_service", "service_uppicture connectionFail >>> "+msg);
	}
}
