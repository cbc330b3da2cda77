package com.jalvanor.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PreviewImage extends Activity {

	private ImageView img_large;
	private String imagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.previewimg_activity);

		imagePath = getIntent().getStringExtra("imgPath");
		img_large = (ImageView) findViewById(R.id.preview_image);
		String imgFile = "file://" + imagePath;

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		img_large.setTag(imgFile);
		imageLoader.displayImage(imgFile, img_large);

	}

}
