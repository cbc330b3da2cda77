/*
 * Shows the stored picture types for one job as a list and keeps, per type, one photo in a folder
 * on external storage: the document folder when the "imgtype" extra is "C", otherwise the folder
 * passed as "path_image". Each row's buttons take a picture with the camera, pick pictures through
 * CustomGallerySelect, upload, preview or delete; the photo's type code is carried in its file
 * name and read back to match files to rows. Uploads and deletes are POSTed to the "saveservice"
 * URL through Connection, and connectionFinish routes each reply by its label and advances a batch
 * upload one file per reply. Most state changes end by finishing the activity and restarting it
 * with the same intent, which rebuilds the list from disk.
 */
package com.jalvanor.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity keeps the row chosen last, the batch progress and the open progress dialog in
 * fields, because the row listeners, onActivityResult and the connection callbacks run at
 * different times and share only these fields.
 */
@SuppressLint({"ViewHolder", "InflateParams"})
public class CloseJobGalleryListActivity extends Activity implements  ConnectionListener {
	
	// Parallel lists indexed by list row: the same position gives a type's display name, code and
	// "Is_require" flag, all filled together by addListITEM(String).
	private ArrayList<String> listCode;
	private ArrayList<String> listName;
	private ArrayList<String> listIsRequire;
    // Filled only by addListITEM() and addListITEMC(), which split the same stored types by
    // "Pic_Type" into B, P and C groups; the list screen reads only listName, listCode and
    // listIsRequire.
    private ArrayList<String> typeNamesB;
    private ArrayList<String> typeCodesB;
    private ArrayList<String> typeNamesC;
    private ArrayList<String> typeCodesC;
    private ArrayList<String> typeNamesP;
    private ArrayList<String> typeCodesP;
    
    // Root for the document folder: PATH_IMAGE_QKEY_PIG_DOC is this path plus "/" plus qKey plus
    // "_Doc".
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath()+"/DCIM/.OTS_PATH";

	private TextView headder_gallary;
	public static ListView lvItemInfo;
	ListAdapterData listadapter;
	// The "QKey" extra; it names the document folder, while the requests read the extra again from
	// the intent.
	private String qKey = "";
	private Button SynAllButton;
	
	/*create path file*/
	private String PATH_IMAGE_QKEY = "";	
	private String PATH_IMAGE_QKEY_JOB = "";
	private String PATH_IMAGE_QKEY_DOC = "";
	private String PATH_IMAGE_QKEY_PIG_JOB = "";
	private String PATH_IMAGE_QKEY_PIG_DOC = "";
	// Set by a row's camera button to TYPE_IMAGE_JOB or TYPE_IMAGE_DOC, so that onActivityResult
	// rebuilds the same folder that was given to the camera.
	private int TYPE_IMAGE;
	// The file name handed to the camera as its output; onActivityResult needs it to find and
	// rewrite the photo.
	private String IMAGE_CAPTURE_NAME_RESIZE;
	
	public static final int SELECT_IMAGE_REQUEST_GALLERY = 1;
	private static final int RESULT_LOAD_IMAGE = 2;
	// Type code of the row whose camera or gallery button was pressed last; gallery pictures are
	// named with it in onActivityResult.
	public String typePicCode = "";
    private int TYPE_IMAGE_JOB = 0;
    private int TYPE_IMAGE_DOC = 1;
    private final int TAKE_PICTURE = 0;
    private final int PICK_IMAGE = 1;
    private String headerImgtype;
    boolean is_upload = false;
    // Progress text appended to the success toast in readJson, such as "2/5(name.png)" in a batch
    // or "1/1 (name.png)" for one row.
    private String upMessage = "";
    private String path_image;
    private ProgressDialog dialog;
    private String PATH_IMAGE_FULLTYPE = "";
    // Name and path of the row's current photo, remembered before the camera or gallery opens;
    // when not empty, the new photo's arrival deletes the old one on the server and on disk.
    private String delImage = "";
    private String delPathImage = "";
    private String lang = "";
    // Index of the next file to upload in a batch; it starts at 0 and is reset only when the
    // activity is recreated, which uploadFile does at the end of a batch.
    private int i_image = 0;
    private int i_count = 0;
    boolean getUpPic;
    boolean getDelPic;
    private String dropid;
    
    
	// Reads the intent extras, builds the folder paths, fills the row lists for the requested
	// picture type and sets up the upload-all button; "imgtype" must be present, since its
	// equalsIgnoreCase call runs without a null check.
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_picture);
		headder_gallary=(TextView) findViewById(R.id.galley_header_textview);
		lvItemInfo = (ListView) findViewById(R.id.list_view);
		SynAllButton = (Button) findViewById(R.id.btnSynAll);
		lang = Locale.getDefault().getLanguage();

		path_image = getIntent().getStringExtra("path_image");
		headerImgtype = getIntent().getStringExtra("imgtype");
		qKey =  getIntent().getStringExtra("QKey");
		dropid = getIntent().getStringExtra("dropid");

		
		// The job folder is the "path_image" extra as given, while the document folder is built
		// under IMAGE_PATH; every later read or write picks one of these two by whether the type
		// is "C".
		PATH_IMAGE_QKEY = IMAGE_PATH;
		PATH_IMAGE_QKEY_JOB = qKey+"_Job";
		PATH_IMAGE_QKEY_DOC = qKey+"_Doc";
		PATH_IMAGE_QKEY_PIG_JOB = path_image;
		PATH_IMAGE_QKEY_PIG_DOC = PATH_IMAGE_QKEY+"/"+PATH_IMAGE_QKEY_DOC;
		
		// Type "C" gets a fixed header text and every other type the photo string resource.
		if(headerImgtype.equalsIgnoreCase("C")){
			headder_gallary.setText("ภาพถ่ายใบงาน");
		}else{
			headder_gallary.setText(getResources().getString(R.string.photo));
		}
		// The adapter reads the activity's lists at call time, so it can be created before
		// addListITEM fills them, as long as the adapter is set on the list after the fill.
		listadapter = new ListAdapterData(headerImgtype);		
		addListITEM(headerImgtype);		
		if(listadapter!=null) listadapter.notifyDataSetChanged();
		lvItemInfo.setAdapter(listadapter);

		if(SynAllButton!=null){
			SynAllButton.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					//upload all
					if(headerImgtype.equalsIgnoreCase("C")){
						//Read files Doc
						File f = new File(PATH_IMAGE_QKEY_PIG_DOC);
						// listFiles returns null when the folder is missing or unreadable;
						// treating that as an empty array shows the "no image" toast instead of
						// starting a batch.
						File[] file = f.listFiles();
						if(file == null) file = new File[0];
						Log.d("Files", "Size: "+ file.length);
						if(file.length > 0){
							// Setting is_upload before the first uploadFile call is required,
							// because uploadFile does nothing while it is false.
							is_upload = true;
							uploadFile();
						}else{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_image),Toast.LENGTH_SHORT).show();
						}
					}else{
						//Read files Job
						File f = new File(PATH_IMAGE_QKEY_PIG_JOB);
						File[] file = f.listFiles();
						if(file == null) file = new File[0];
						Log.d("Files", "Size: "+ file.length);
						if(file.length > 0){
							is_upload = true;
							uploadFile();
						}else{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_image),Toast.LENGTH_SHORT).show();
						}
					}	
				}
			});
		}
		
		
	}
	
	// Uploads one file per call: it lists the folder again, sends the file at index i_image and
	// increments the index, and connectionFinish calls it again after each reply. Example with
	// three files: calls send indexes 0, 1 and 2, and the fourth call finds 3 not below 3 and ends
	// the batch.
	private void uploadFile(){
		if(is_upload){
			if(headerImgtype.equalsIgnoreCase("C")){
				PATH_IMAGE_FULLTYPE = PATH_IMAGE_QKEY_PIG_DOC;
			}else{
				PATH_IMAGE_FULLTYPE = PATH_IMAGE_QKEY_PIG_JOB;
			}
			File f = new File(PATH_IMAGE_FULLTYPE);
			File[] file = f.listFiles();
			Log.d("Files", "Size: "+ file.length);
			// i_count is taken from a fresh listing each time, so files added or removed during a
			// batch change the total and the file at each index.
			i_count = file.length;
			
			if(i_image < i_count){
				String namepicture = file[i_image].getName();
				String imgserver = "file://"+PATH_IMAGE_FULLTYPE+"/"+namepicture;
				Log.d("DEBUG", "imgserver == " + imgserver);
				upMessage = (i_image + 1) + "/" + file.length + "(" + namepicture + ")";
				i_image++;
				startConnectionUpload(imgserver, namepicture);
			}else{
				// After the last file, clearing is_upload stops connectionFinish from calling back
				// here, and the restart reloads the list and resets i_image to 0.
				is_upload = false;
				Intent intentRefresf = getIntent();
				finish();
				startActivity(intentRefresf);
			}
		}
	}

	   // Fills the three row lists with the stored types whose "Pic_Type" equals ImageType
	   // exactly, keeping the order of the stored "ItemType" array.
	   public void addListITEM(String ImageType) {
	        // The lists are replaced before the try, so a missing or malformed "SAVE_RSCODE"
	        // preference leaves them empty and getCount returns 0; a failure partway through keeps
	        // the entries already added.
	        listCode = new ArrayList<String>();
	        listName = new ArrayList<String>();
	        
	        listIsRequire = new ArrayList<String>();
	        try {
	        	String getSAVE_PICTYPE = ManageData.retrievePre(getApplicationContext(), "SAVE_RSCODE");
	        	Log.d("debug", "getSAVE_PICTYPE " + getSAVE_PICTYPE);
	            JSONObject jsondataobject = new JSONObject(getSAVE_PICTYPE);
	            JSONArray jsondataArray = jsondataobject.getJSONObject("PicTypeItem").getJSONArray("ItemType");
	            //looping the jason array into single object
	            for (int j = 0; j < jsondataArray.length(); j++) {
	                //retrieving data to array object 
	                JSONObject jsonRscode = new JSONObject(jsondataArray.getString(j).toString());                 
	                // The comparison is case-sensitive, unlike the equalsIgnoreCase tests on
	                // headerImgtype elsewhere, so "c" passed as imgtype matches no stored type.
	                String type = jsonRscode.getString("Pic_Type");
	                if (type.equals(ImageType)) { //only the requested picture type
	                	String tCode = jsonRscode.getString("Type_code");
		                String tName = jsonRscode.getString("Type_name");
		                String tRequire = jsonRscode.getString("Is_require");
		                
		                // All three adds happen after every getString has succeeded, so the
		                // parallel lists stay the same length even when an entry lacks a key.
		                listName.add(tName);
		                listCode.add(tCode);
		                listIsRequire.add(tRequire);
	                }
	            }

	        } //IF THERE IS ANY EXCEPTION WHILE GETTING JASON DATA
	        catch (JSONException e) {
	            Log.d("debug", "Error parsing data " + e.toString());
	        } //IF THERE IS ANY EXCEPTION 
	        catch (Exception rs) {
	        }
	    }

	    
	    
	    // Same source as addListITEM(String), but splits types "B" and "P" into typeNamesB/typeCodesB
	    // and typeNamesP/typeCodesP.
	    public void addListITEM() {	  
	        // Uses the same source and error handling as addListITEM(String); entries of any type
	        // other than "B" or "P" are skipped.
	        typeNamesB = new ArrayList<String>();
	        typeCodesB = new ArrayList<String>();	      
	        typeNamesP = new ArrayList<String>();	
	        typeCodesP = new ArrayList<String>();	
	        try {
	            //Getting the arrayobject from json string
	        	String getSAVE_PICTYPE = ManageData.retrievePre(getApplicationContext(), "SAVE_RSCODE");
	        	Log.d("debug", "getSAVE_PICTYPE " + getSAVE_PICTYPE);
	            JSONObject jsondataobject = new JSONObject(getSAVE_PICTYPE);
	            JSONArray jsondataArray = jsondataobject.getJSONObject("PicTypeItem").getJSONArray("ItemType");
	            
	            //looping the jason array into single object
	            for (int j = 0; j < jsondataArray.length(); j++) {
	                //retrieving data to array object 
	                JSONObject jsonRscode = new JSONObject(jsondataArray.getString(j).toString());                 
	                String type = jsonRscode.getString("Pic_Type");
	                if (type.equals("B")) {
	                	String tCode = jsonRscode.getString("Type_code");
		                String tName = jsonRscode.getString("Type_name");		               
		                typeNamesB.add(tName);
		                typeCodesB.add(tCode);
	        		}else if(type.equals("P")){
	        			String tCode = jsonRscode.getString("Type_code");
		                String tName = jsonRscode.getString("Type_name");
		               
		                typeNamesP.add(tName);
		                typeCodesP.add(tCode);
	        		}	                 
	            }

	        } //IF THERE IS ANY EXCEPTION WHILE GETTING JASON DATA
	        catch (JSONException e) {
	            Log.d("debug", "Error parsing data " + e.toString());
	        } //IF THERE IS ANY EXCEPTION 
	        catch (Exception rs) {
	        }
	    }
	    
	    // Collects type "C" entries into typeNamesC and typeCodesC.
	    public void addListITEMC() {	  
	        // Like the method above, but only for "Pic_Type" "C"; the lists are replaced on each
	        // call, so repeated calls do not accumulate entries.
	        typeNamesC = new ArrayList<String>();
	        typeCodesC = new ArrayList<String>();	      
	        try {
	            //Getting the arrayobject from json string
	        	String getSAVE_PICTYPE = ManageData.retrievePre(getApplicationContext(), "SAVE_RSCODE");
	        	Log.d("debug", "getSAVE_PICTYPE " + getSAVE_PICTYPE);
	            JSONObject jsondataobject = new JSONObject(getSAVE_PICTYPE);
	            JSONArray jsondataArray = jsondataobject.getJSONObject("PicTypeItem").getJSONArray("ItemType");
	            
	            //looping the jason array into single object
	            for (int j = 0; j < jsondataArray.length(); j++) {
	                //retrieving data to array object 
	                JSONObject jsonRscode = new JSONObject(jsondataArray.getString(j).toString());                 
	                if (jsonRscode.getString("Pic_Type").equals("C")) { //only type Doc
	                	String tCode = jsonRscode.getString("Type_code");
		                String tName = jsonRscode.getString("Type_name");
		               
		                typeNamesC.add(tName);
		                typeCodesC.add(tCode);
	        		}	                 
	            }

	        } //IF THERE IS ANY EXCEPTION WHILE GETTING JASON DATA
	        catch (JSONException e) {
	            Log.d("debug", "Error parsing data " + e.toString());
	        } //IF THERE IS ANY EXCEPTION 
	        catch (Exception rs) {
	        }
	    }
	    
	    
	    // TAKE_PICTURE is the camera started from a row: the photo was written under
	    // IMAGE_CAPTURE_NAME_RESIZE in the folder chosen by TYPE_IMAGE and is rewritten in place.
	    // RESULT_LOAD_IMAGE is CustomGallerySelect, which returns paths under "all_path".
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // A photo is accepted only when its rewrite succeeds; any exception is logged and the
	        // screen stays as it is, with no restart and no deletion of the previous photo.
	        super.onActivityResult(requestCode, resultCode, data);
	        String pathImg = null;
	        // Target box for resizing, 640 wide by 480 high, shared by both request codes.
	        int img_width = 640;
	        int img_height = 480;
	        switch(requestCode) { 
	        case TAKE_PICTURE:
	            if(resultCode == RESULT_OK){  
	                Bitmap resized = null;
	                	                
	                try {
	                	if(TYPE_IMAGE == TYPE_IMAGE_JOB){
	                		pathImg = PATH_IMAGE_QKEY_PIG_JOB+"/"+IMAGE_CAPTURE_NAME_RESIZE;
	                	}else if(TYPE_IMAGE == TYPE_IMAGE_DOC){
	                		pathImg = PATH_IMAGE_QKEY+"/"+PATH_IMAGE_QKEY_DOC+"/"+IMAGE_CAPTURE_NAME_RESIZE;
	                	}
	                	
	                	File f = new File(pathImg);
	                	// The EXIF orientation tag is read from the saved file; tags other than
	                	// the three rotations, including the mirrored ones, leave the angle at 0.
	                	ExifInterface exif = new ExifInterface(f.getPath());
	                	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	                	int angle = 0;
	                	if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	                        angle = 90;
	                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	                        angle = 180;
	                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	                        angle = 270;
	                    }
	                	Matrix mat = new Matrix();
	                    mat.postRotate(angle);
	                    FileInputStream in = new FileInputStream(f);
	                    Bitmap bmp = BitmapFactory.decodeStream(in, null, null);
	                    in.close();
	                    // Rotating the pixels by the EXIF angle bakes the orientation into the
	                    // image, because the JPEG written below carries no EXIF tag of its own.
	                    Bitmap correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
	                    
	                    // The size test uses the unrotated bitmap, but scaling applies to the
	                    // rotated one and forces exactly 640x480, or 480x640 when the angle is 90
	                    // or 270, without keeping the aspect ratio. Example: a 4000x3000 photo
	                    // tagged 90 is rotated to 3000x4000 and scaled to 480x640.
	                    if(bmp.getWidth() > img_width || bmp.getHeight() > img_height){
	                    	//if image not in size 
	                    	if(angle == 90 || angle == 270){
	                    		resized = Bitmap.createScaledBitmap(correctBmp, img_height, img_width, true);
	                    	}else{
	                    		resized = Bitmap.createScaledBitmap(correctBmp, img_width, img_height, true);
	                    	}
	                    	
	                    	// The camera's file is overwritten in place under the same name, so
	                    	// the type code in the name is kept for the list to match.
	                    	FileOutputStream mFileOutStreamResize = new FileOutputStream(pathImg);
	                    	resized.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutStreamResize);
	        				mFileOutStreamResize.flush();
	        				mFileOutStreamResize.close();
	        				
	                    }else{
	                    	FileOutputStream mFileOutStreamResize = new FileOutputStream(pathImg);
	                    	correctBmp.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutStreamResize);
	        				mFileOutStreamResize.flush();
	        				mFileOutStreamResize.close();
	                    }	                    
	                    
	                    // When the row already had a photo, the old one is deleted on the server
	                    // and on disk, and removeImage's restart shows the new list; otherwise the
	                    // restart happens here.
	                    if(!delImage.equals("")){
	                    	deleteImageInServer(delImage);
	    					removeImage(delPathImage);
	                    }else{
	                    	Intent intentRefresf = getIntent();
	        				finish();
	        				startActivity(intentRefresf);
	                    }
	                                      
	                } catch (IOException e) {
	                    Log.d("debug", "-- Error in setting image");
	                }catch(OutOfMemoryError oom){
	                    Log.d("debug", "-- OOM Error in setting image");
	                }catch(Exception e){
	                	Log.d("debug", "TAKE_PICTURE Exception "+e);
	                }
	                

	            }else if(resultCode == RESULT_CANCELED){
	            	Log.d("debug", "RESULT_CANCELED");
	            } else{
	                Log.d("debug", "RESULT_ otherwise");
	            }
	          break;
	        case RESULT_LOAD_IMAGE:
	        	// CustomGallerySelect is expected to return the chosen file paths as a string list
	        	// under "all_path"; a missing list saves nothing, but the old-photo deletion or
	        	// restart below still runs.
	        	if ((requestCode == RESULT_LOAD_IMAGE || requestCode == SELECT_IMAGE_REQUEST_GALLERY) && resultCode == Activity.RESULT_OK && data != null) {
	                ArrayList<String> list = data.getStringArrayListExtra("all_path");
	                if (list != null) {
	                    for (int i = 0; i < list.size(); i++) {
	                    	String picturePath = list.get(i);
		                    // Every picture from one selection is saved with the same typePicCode,
		                    // so all of them match the row the gallery was opened from.
		                    SavePictureFromStore(picturePath, headerImgtype, typePicCode);	                   
	                    }
	                }
	                // SavePictureFromStore clears delImage when a save fails, so a failed save
	                // keeps the row's current photo.
	                if(!delImage.equals("")){
                    	deleteImageInServer(delImage);
    					removeImage(delPathImage);
                    }else{
                    	Intent intentRefresh = getIntent();
    					finish();
    					startActivity(intentRefresh);
                    }
	                
	            } else if ((requestCode == RESULT_LOAD_IMAGE || requestCode == SELECT_IMAGE_REQUEST_GALLERY) && resultCode == Activity.RESULT_CANCELED && data != null) {
	                // The activity finishes only when a cancel result also carries an intent; a
	                // cancel without data leaves the screen as it is.
	                finish();
	            }
	        	break;
	        }
	    }
	    
	    // Copies one picked picture into the job or document folder under a new "GAL_" name,
	    // applying the same EXIF rotation and 640x480 scaling as the camera path.
	    private void SavePictureFromStore(String picturePath, String imageType, String typeid){
	    	String pathImg = "";
	    	String IMAGE_CAPTURE_NAME = "";
	    	// The name has a resolution of one second, so two pictures of one selection saved
	    	// within the same second get the same name and the later file replaces the earlier
	    	// one.
	    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        	IMAGE_CAPTURE_NAME = "GAL_" + timeStamp + "_"+ typeid + ".png";
        	Log.d("DEBUG", "pathpicGallery : " + IMAGE_CAPTURE_NAME);
        	Log.d("BeginSave", picturePath);
	    	try {
	    		int img_width = 640;
	            int img_height = 480;
	            // Here imageType is compared ignoring case, so "c" also selects the document
	            // folder.
	            if(imageType.equalsIgnoreCase("C")){
	        		pathImg  = PATH_IMAGE_QKEY+"/"+PATH_IMAGE_QKEY_DOC+"/"+IMAGE_CAPTURE_NAME;
	        	}else{
	        		pathImg  = PATH_IMAGE_QKEY_PIG_JOB+"/"+IMAGE_CAPTURE_NAME;
	        	}
	        	
	        	File f = new File(picturePath);
            	ExifInterface exif = new ExifInterface(f.getPath());
            	
            	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            	int angle = 0;
            	
            	if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
            	Matrix mat = new Matrix();
                mat.postRotate(angle);
                FileInputStream in = new FileInputStream(f);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, null);
                in.close();
                Bitmap correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
                Bitmap resized = null;
                
                // The same rule as for camera photos: only a source wider than 640 or taller than
                // 480 is scaled, and a smaller one is written only rotated and recompressed.
                if(bmp.getWidth() > img_width || bmp.getHeight() > img_height){
                	//if image not in size 
                	if(angle == 90 || angle == 270){
                		resized = Bitmap.createScaledBitmap(correctBmp, img_height, img_width, true);
                	}else{
                		resized = Bitmap.createScaledBitmap(correctBmp, img_width, img_height, true);
                	}
                	
                	FileOutputStream mFileOutStreamResize = new FileOutputStream(pathImg);
                	resized.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutStreamResize);
    				mFileOutStreamResize.flush();
    				mFileOutStreamResize.close();
    				
                }else{
                	FileOutputStream mFileOutStreamResize = new FileOutputStream(pathImg);
                	correctBmp.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutStreamResize);
    				mFileOutStreamResize.flush();
    				mFileOutStreamResize.close();
                }
	            Log.d("SavePicture", pathImg);        
	        } catch (Exception e)
	        {
	            // Nothing was saved, so the row's current picture is kept.
	            delImage = "";
	            Log.d("SavePicture", "" + e);
	            Toast.makeText(getApplicationContext(), picturePath + "\n" + e, Toast.LENGTH_LONG).show();
	        }
	    }
	    
	    // Non-cancelable alert with a single button that only closes it; used for reply texts that
	    // do not parse.
	    private void buildAlertWarning(String ErrorMsg){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.notifications));
			builder.setMessage(ErrorMsg)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	    
	    // The confirm button deletes the photo on the server and then removes the local file, and
	    // removeImage restarts the activity; the cancel button only closes the dialog.
	    private void buildAlertDelete(final String pathImage, final String imageName){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.notifications));
			builder.setMessage(getResources().getString(R.string.confirm_del_photo))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.want),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteImageInServer(imageName);
							removeImage(pathImage);
						}
					})
					.setNegativeButton(getResources().getString(R.string.dont_want), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}


		// Binds one row per entry of listName; picType selects the folder the row searches for its
		// photo and the folder its camera saves to.
		class ListAdapterData extends BaseAdapter {   
	    	private String picType = "";
	    	private String type = "";
	        public ListAdapterData(String type){
	        	this.picType = type;
	        }

	       
	        /**
	         * Row count follows listName, so it is 0 until addListITEM has found types of the
	         * requested kind.
	         */
	        public int getCount() {
	            return listName.size();
	        }

	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	      
	    	public View getView(final int position, View convertView, ViewGroup parent) {
	            // A new row view is inflated for every call and convertView is ignored, so the
	            // listeners below always capture this row's own photo.
	            View view = LayoutInflater.from(CloseJobGalleryListActivity.this).inflate(R.layout.picture_list, null);
	            
	            String imgserver = "";
	            try {
	                final TextView TypePicture = (TextView) view.findViewById(R.id.typepic);
	                ImageView PicIsRequire = (ImageView) view.findViewById(R.id.star_imageView);
	                ImageView imglocation = (ImageView)view.findViewById(R.id.list_image_marker); 
	                
	                String inputname = listName.get(position);
	                String inputcode = listCode.get(position);
	                String inputrequire = listIsRequire.get(position);
	                String PATH_IMAGE_QKEY_PIG = "";
	                String picname = "";
	                // The star view's visibility is changed only when the type is required ("Y");
	                // otherwise it keeps the state set in the layout.
	                if(inputrequire.equalsIgnoreCase("Y")){
	                	PicIsRequire.setVisibility(View.VISIBLE);
	                }
	                
	                
	                TypePicture.setText(inputname);
	                
	                // Rows search the same folder that onCreate chose for the upload-all button.
	                if(picType.equals("C")){
	                	PATH_IMAGE_QKEY_PIG = PATH_IMAGE_QKEY_PIG_DOC;
	                }
	                else{
	                	PATH_IMAGE_QKEY_PIG = PATH_IMAGE_QKEY_PIG_JOB;
	                }
	                
	                Log.d("DEBUG", "pathShow : "+PATH_IMAGE_QKEY_PIG);
		        	File f = new File(PATH_IMAGE_QKEY_PIG);
		    		// The folder is listed again for every row, so a photo saved a moment ago
		    		// appears after the restart without any cache.
		    		File[] file = f.listFiles();
		    		Log.d("Files", "Size: "+ file.length);
		    		
		    		
		    		for (int i=0; i < file.length; i++)
		    		{
		    		    Log.d("Files", "FileName:" + file[i].getName());
		    		    // The type code is read from index 20 up to ".png". Example:
		    		    // "IMG_yyyyMMdd_HHmmss_07.png" gives "07". Both name prefixes are 20
		    		    // characters long, because "IMG_" and "GAL_" are both four characters.
		    		    String namepicture = file[i].getName();
		    		    // type code follows the "IMG_yyyyMMdd_HHmmss_" / "GAL_yyyyMMdd_HHmmss_" prefix
		    		    String tpic = namepicture.substring(20, namepicture.indexOf(".png"));	
		    		    Log.d("Files", "tpic:" + tpic);
		    		    // When several files carry this row's code, the loop keeps the last one
		    		    // listed as the row's photo, and each match is drawn into the same view in
		    		    // turn.
		    		    if(tpic.equals(inputcode)){
		    		    	String imgserver_b = "file://"+ PATH_IMAGE_QKEY_PIG + "/"+namepicture;
		    		    	if(imgserver_b!=null){ 
		    		    		picname = namepicture;
			    		    	imgserver = PATH_IMAGE_QKEY_PIG + "/"+namepicture;
			    		    			    		    	
			    		    	// The loader is configured inside the loop before each display, so
			    		    	// the row does not depend on configuration done elsewhere.
			    		    	ImageLoader imageLoader = ImageLoader.getInstance();
								imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				    		    
		                    	imglocation.setTag(imgserver_b);
	                            imageLoader.displayImage(imgserver_b, imglocation);
		    		    	}
		    		    }
		    		}
		    		
		    		// Final copies let the listeners use the matched photo; both are empty when no
		    		// file matched, which the preview, upload and delete buttons check.
		    		final String imgPath = imgserver;
		    		final String imgName = picname;
		    		imglocation.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only a row with a matched photo opens PreviewImage, which gets the
							// plain file path under "imgPath".
							if(!imgName.equals("")){
								Intent intent = new Intent(CloseJobGalleryListActivity.this, PreviewImage.class);
								intent.putExtra("imgPath", imgPath);
								startActivity(intent); 
							}
						}
					});


	                // Opens the camera for this row's type, with the output file already named so
	                // that the photo is filed under the row's code.
	                Button btnCamera = (Button) view.findViewById(R.id.camera);
	                btnCamera.setOnClickListener(new OnClickListener() {
	                    //When the user clicked the camera
	                    @Override
	                    public void onClick(View v) {	
	                    	// Remembering the current picture makes the later result replace it
	                    	// instead of adding a second file for the same type code; a row
	                    	// without one clears what an earlier row left.
	                    	delImage = imgName;
	                    	delPathImage = imgPath;
	                    	
	                    	/* 	Launch the camera app to let the user take the picture.  */
	                        String tpic = TypePicture.getText().toString();
	                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	                        // The code is found through the row's display name, so when two types
	                        // share a name the first one's code is used for both rows.
	                        int index = listName.indexOf(tpic);
	                        String tcode = listCode.get(index);
	                        typePicCode = tcode;
	                        
	                        String PATH_IMAGE_QKEY_PIG = "";
	                        if(picType.equals("C")){
	                        	TYPE_IMAGE = TYPE_IMAGE_DOC;
	                        	PATH_IMAGE_QKEY_PIG = PATH_IMAGE_QKEY_PIG_DOC;
	                        }
	                        else{
	                        	TYPE_IMAGE = TYPE_IMAGE_JOB;
	                        	PATH_IMAGE_QKEY_PIG = PATH_IMAGE_QKEY_PIG_JOB;
	                        }

	                        // Same pattern as the gallery names, with a four-character prefix, so
	                        // the code again starts at index 20.
	                        final String IMAGE_CAPTURE_NAME = "IMG_" + timeStamp + "_"+ typePicCode + ".png";
	        	    		Log.d("DEBUG", "pathpicCamera : " + IMAGE_CAPTURE_NAME);
	        	    		Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        	            // The camera writes its full-size result to this file, and
	        	            // onActivityResult reads the same file back through
	        	            // IMAGE_CAPTURE_NAME_RESIZE and TYPE_IMAGE.
	        	            pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PATH_IMAGE_QKEY_PIG, IMAGE_CAPTURE_NAME)));         
	        	            IMAGE_CAPTURE_NAME_RESIZE = IMAGE_CAPTURE_NAME;
	        	            startActivityForResult(pictureActionIntent, TAKE_PICTURE);
	                        
	                    }
	                });
	                
	                // Records the row's current photo and type code as the camera button does,
	                // then waits for CustomGallerySelect under RESULT_LOAD_IMAGE; a failure here
	                // is only printed.
	                Button btnGallery = (Button) view.findViewById(R.id.picture);
	                btnGallery.setOnClickListener(new OnClickListener() {
	                    //When the user clicked the gallery
	                    @Override
	                    public void onClick(View v) {	                    	
	                    	try {
		                    	delImage = imgName;
		                    	delPathImage = imgPath;
		                    	
		                    	String tpic = TypePicture.getText().toString();
		                        int index = listName.indexOf(tpic);
		                        String tcode = listCode.get(index);
		                        typePicCode = tcode;
		                        
		                     Intent myIntent = new Intent(getBaseContext(), CustomGallerySelect.class);
		                     startActivityForResult(myIntent, RESULT_LOAD_IMAGE);
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    	}
	                    	
	                    }
	                });
	                
	                // Single-row upload: is_upload stays false, so imgPath is used as a plain file
	                // path and no follow-up upload is started after the reply.
	                Button btnSendPic = (Button) view.findViewById(R.id.btnSyn);
	                btnSendPic.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							//upload this picture
							if(!imgName.equals("")){
								upMessage = "1/1 (" + imgName + ")";
								startConnectionUpload(imgPath, imgName);
							}else{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_send_image),Toast.LENGTH_SHORT).show();
							}
						}
					});
	                
	                // Deletion is confirmed through a dialog before anything is removed; a row
	                // without a photo only shows a toast.
	                Button btnDelPic = (Button) view.findViewById(R.id.btnDelete);
	                btnDelPic.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							if(!imgName.equals("")){
								buildAlertDelete(imgPath, imgName);
							}else{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_del_image),Toast.LENGTH_SHORT).show();
							}
						}
					});
	                
	            } catch (Exception e) {
	            }
	            return view;
	        }
	    }

		// Starts a GET through Connection with this activity as listener and "start" as the label,
		// without a progress dialog.
		private void startGET(String URL){
	        try {
	            Connection operate = new Connection(URL, null, Connection.TYPE_CONNECTION_GET);
	            operate.listener = this;
	            operate.beforeExcute("start");    
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    // Two-argument POST with the label "start" and no progress dialog; the uploads and deletes
	    // use the three-argument form further down.
	    private void startPOST(String URL, List<NameValuePair> nameValuePairs){
	        try {
	            Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
	            operate.listener = this;
	            operate.beforeExcute("start");    
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    // Shows a non-cancelable progress dialog and returns it; the caller has to keep it so that
	    // a reply or failure can cancel it.
	    public ProgressDialog drawProgressDialogs(Context context) {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(getResources().getString(R.string.loading)+"...");
			dialog.show();
			return dialog;
		}

	    private String ConvertImagetoBase64(String filePath){
	    	 InputStream is = null;
	    	 String strbase;
	    	 // If the URL cannot be opened, is stays null and the decode gives no bitmap; the
	    	 // exception from compress then reaches startConnectionUpload's catch.
	    	 if(is_upload){
	    		try {
					is = new URL(filePath).openStream();
				} catch (MalformedURLException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
	    	 	Bitmap bitmapOrg = BitmapFactory.decodeStream(is);
	    	 	if(is != null){
	    	 		try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    	 	}
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] base = bao.toByteArray();
				strbase = Base64.encodeToString(base, Base64.DEFAULT);
	    	 }else{
	    		Bitmap bitmapOrg = BitmapFactory.decodeFile(filePath);
		             ByteArrayOutputStream bao = new ByteArrayOutputStream();
		                             
		                     //Compress the image
		                     bitmapOrg.compress(Bitmap.CompressFormat.JPEG,100, bao);
		                     byte[] bb = bao.toByteArray();
		       	    		
		       	   //converting the bytes to base 64
		       	   strbase = Base64.encodeToString(bb, Base64.DEFAULT);
		       	   
	    	 }
	       	   
	       	   return strbase;
	    }
	    
	    // Deletes the local file if it exists and then restarts the activity either way, so a
	    // missing file still refreshes the list.
	    private void removeImage(String filePath){
	    	try {
	    		File file = new File(filePath);
			    if (file.exists()) {
			    	file.delete();
			    }
			    
			    Intent intentRefresf = getIntent();
				finish();
				startActivity(intentRefresf);
	    	}catch(Exception e){
	    		
	    	}  		
	    }
	    
	    // POSTs a "delpic" request with the user, token and QKey from the stored preferences and
	    // the intent; callers pass only the photo's file name, which is sent as picname.
	    private void deleteImageInServer(String filePath){
	    	getDelPic = true;
	    	String service_id = ManageData.retrievePre(getApplicationContext(), "user");
			String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
			String getQKey = getIntent().getStringExtra("QKey");
			String getImgtype = getIntent().getStringExtra("imgtype");			
			// Any picture type other than "C" is sent to the server as "B".
			if(!getImgtype.equalsIgnoreCase("C")){
            	getImgtype = "B";
            }
			
			
			String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
          	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          	nameValuePairs.add(new BasicNameValuePair("req", "delpic"));
          	nameValuePairs.add(new BasicNameValuePair("qkey", getQKey));
          	nameValuePairs.add(new BasicNameValuePair("user", service_id));
          	nameValuePairs.add(new BasicNameValuePair("picname", filePath));
          	nameValuePairs.add(new BasicNameValuePair("token", token_id));
          	nameValuePairs.add(new BasicNameValuePair("imgtype", getImgtype));
            nameValuePairs.add(new BasicNameValuePair("lang", lang));
			startPOST(URL, nameValuePairs, "delpic");
	    }
	    
	    
	    // Builds the "uppic" POST for one picture: user, token, QKey, dropid, the type mapped to
	    // "C" or "B", the file name and the Base64 image as mapbinary.
	    private void startConnectionUpload(String imgPath, String imgName){
	    	 /* Read Image from Directory*/
        	getUpPic = true;
        	
	    	 String service_id = ManageData.retrievePre(getApplicationContext(), "user");
			 String token_id = ManageData.retrievePre(getApplicationContext(), "TokenId");
			 String getQKey = getIntent().getStringExtra("QKey");
			 String getImgtype = getIntent().getStringExtra("imgtype");


	    	 // trim drops the trailing newline that DEFAULT Base64 output ends with. A picture that
	    	 // cannot be read is reported and skipped; a batch goes on with the next file.
	    	 String imageUpload;
	    	 try {
	    		 imageUpload = ConvertImagetoBase64(imgPath).trim();
	    	 } catch (Exception e) {
	    		 Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_send_image) + " (" + imgName + ")", Toast.LENGTH_SHORT).show();
	    		 uploadFile();
	    		 return;
	    	 }
	    	 if(!getImgtype.equalsIgnoreCase("C")){
	             getImgtype = "B";
	         }
	    	 
	    	 String URL = ManageData.retrievePre(getApplicationContext(), "saveservice");
	         ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	         nameValuePairs.add(new BasicNameValuePair("req", "uppic"));
	         nameValuePairs.add(new BasicNameValuePair("User", service_id));
	         nameValuePairs.add(new BasicNameValuePair("token", token_id));
	         nameValuePairs.add(new BasicNameValuePair("qkey", getQKey));
	         // dropid is sent exactly as it came in the intent extra and is not read anywhere
	         // else.
	         nameValuePairs.add(new BasicNameValuePair("dropid", dropid));
	         nameValuePairs.add(new BasicNameValuePair("imgtype", getImgtype));
	         nameValuePairs.add(new BasicNameValuePair("picname", imgName));
	         nameValuePairs.add(new BasicNameValuePair("mapbinary", imageUpload));
	         
	         startPOST(URL, nameValuePairs, "uppic");
	    }
	    
	    
	    // The progress dialog is closed before the reply is read, and in a batch each reply,
	    // success or not, triggers the next file through uploadFile.
	    @Override
    	public void connectionFinish(JSONTokener token, String param, String data) {	
    		if(dialog != null){
    			dialog.cancel();
    		}
    		if(param == "delpic"){
	    		readJsonDelete(data);
	    	}
	    	
	    	if(param == "uppic"){
        		readJson(data);    		
    		}
	    	
	    	// Without this call a batch would stop after its first file, because uploadFile sends
	    	// only one file per call.
	    	if(is_upload){
	    		uploadFile();
	    	}
	    }

	    // A failed connection does not call uploadFile, so a batch stops at the failed file while
	    // is_upload stays true until the activity is recreated.
	    @Override
	    public void connectionFail(String param) {
	    	if(dialog != null){
    			dialog.cancel();
    		}
	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.id_msg_internet_offline),Toast.LENGTH_SHORT).show();
	    }

	    // Parses the upload reply's "RespStatus": a Result of "N" shows the server's ErrorMsg,
	    // anything else shows the success text with upMessage; an unparsable reply is shown in
	    // full in a warning dialog.
	    private void readJson(String data){
	    	if(dialog != null){
    			dialog.cancel();
    		}
    		try {
    			JSONObject jsonBooking = new JSONObject(data);
    			JSONObject jsonObjRespStatus = jsonBooking.getJSONObject("RespStatus");
    			String Result = jsonObjRespStatus.getString("Result");
    			String ErrorMsg = jsonObjRespStatus.getString("ErrorMsg");
    			if(Result.equalsIgnoreCase("N")){
    				Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.upload_success)+upMessage, Toast.LENGTH_SHORT).show();
    			}
			} catch (JSONException e) {
				buildAlertWarning(data+"\n\n"+e);
			} catch (Exception e) {
				buildAlertWarning("Exception  " + e);
			}
		}
	    
	    
	    // Reads the delete reply the same way as readJson, with a different success text.
	    private void readJsonDelete(String data){
	    	if(dialog != null){
    			dialog.cancel();
    		}
    		try {
    			JSONObject jsonBooking = new JSONObject(data);
    			JSONObject jsonObjRespStatus = jsonBooking.getJSONObject("RespStatus");
    			String Result = jsonObjRespStatus.getString("Result");
    			String ErrorMsg = jsonObjRespStatus.getString("ErrorMsg");
    			if(Result.equalsIgnoreCase("N")){
    				Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.del_image), Toast.LENGTH_SHORT).show();
    			}
    			// After a parsed reply, success or "N", the activity finishes; a reply that does
    			// not parse leaves it open behind the warning.
    			finish();
			} catch (JSONException e) {
				buildAlertWarning(data+"\n\n"+e);
			} catch (Exception e) {
				buildAlertWarning("Exception  " + e);
			}
		}


		// Three-argument POST used by the uploads and deletes: it keeps the progress dialog in the
		// dialog field for the callbacks to cancel and passes param as the label that
		// connectionFinish checks.
		private void startPOST(String URL, List<NameValuePair> nameValuePairs, String param){
	    	try {
	            // The field is overwritten on every call, so only the most recent dialog can be
	            // cancelled by the callbacks.
	            dialog = drawProgressDialogs(this);
	            Connection operate = new Connection(URL, nameValuePairs, Connection.TYPE_CONNECTION_POST);
	            operate.listener = this;
	            operate.beforeExcute(param);  
	        } catch (Exception e) {
	        	Log.d("DEBUG", "e ====="+e);
	            e.printStackTrace();  
	        }  
		}
}
