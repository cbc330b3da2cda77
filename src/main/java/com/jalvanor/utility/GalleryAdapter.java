package com.jalvanor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

/**
 * Shows the files of one folder in a Gallery, decoding each picture from disk on every getView
 * call.
 */
public class GalleryAdapter extends BaseAdapter
{	
	@SuppressWarnings("unused")
	private static final String tag = "AmariDestinationItemsAdapter";	
	Context context;
	String path_image ;
	String [] list ;
	
	public static String[] listpicture;
	public boolean fullimage;
	
	
	
	static HashMap<String,Bitmap> map = new HashMap<String,Bitmap>();
	
	/**
	 * path is concatenated directly with the file names, so it must end with a separator. A
	 * missing folder lists nothing.
	 */
	public GalleryAdapter(Context tmpContext,String path) 
	{
		context = tmpContext;
		
		try
		{
			path_image = path;
			File dir = new File(path);
			list = dir.list();
			if(list == null) list = new String[0];
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * The height parameter comes before the width. Each side is scaled independently, so the
	 * aspect ratio is not kept.
	 */
	public  Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		
		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}
	public int getCount() 
	{
		Log.v("debug","len"+list.length);
		return list.length;
	}
	public Object getItem(int arg0)
	{
		return path_image+list[arg0];
	}	 

	
	public Object[] getItems()
	{
		// l is a copy, so getItem and getView keep the bare names.
		String[] l= list.clone();
		for(int i =0;i < l.length ;i++)
		{
			l[i] = path_image+list[i] ;
			
		}
		return l;
	}
	
	public long getItemId(int arg0) 
	{
		return arg0;
	}
	
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) 
	{
		
		 ImageView imageView = null ;
		
		
		 try{
			 
			if(arg1 == null)
			{
				
				imageView =  new ImageView(context);
				
			}else{
				
				imageView = (ImageView) arg1;
			}
			
				 Bitmap tmpBit = BitmapFactory.decodeFile(path_image+list[arg0]);
				 listpicture = list;
				 // The result is 480 wide by 640 high.
				 tmpBit = getResizedBitmap(tmpBit, 640, 480);
				 
				 Bitmap bitmap = Bitmap.createScaledBitmap(tmpBit, tmpBit.getWidth(), tmpBit.getHeight(), true);
				 
				 imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				 imageView.setImageBitmap(bitmap);
				 imageView.setBackgroundColor(Color.BLACK);
				 imageView.setLayoutParams(new Gallery.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
				 
				 // Thumbnails are 150 by 200, replacing the fill-parent size set just above.
				 if(!fullimage)
				 {
					 imageView.setLayoutParams(new Gallery.LayoutParams(150, 200));
		    
				 }
		
		} catch (Exception e) {

			// On a decode failure the view is still returned, empty, so a recycled view does not
			// keep its previous image.
			e.printStackTrace();
			imageView.setImageBitmap(null);
		
		}
		
		
		return imageView;
	}
	
}
