/*
 * Builds a camera intent that writes the photo to a new timestamped JPEG under WebViewUploadImage
 * on external storage, and turns file paths into file URIs.
 */
package com.galsazo.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.galsazo.activity.MyData;

import java.io.File;

public class ImageCapture {
    public static Intent createCaptureIntent() {
    	//定义拍照Action
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	//这里一定要指定存储路径，若不指定，则拍照的Bitmap只能在onActivityResult()通过getExtras()获取，占用内存
    	String imagePath = newImagePath();
    	// The directory must exist before the camera app writes into it; mkdirs changes nothing if
    	// it already exists.
    	new File(getImageDirectory()).mkdirs();
    	// the camera app gets a content URI from the app's FileProvider; a file URI may not leave the app
    	MyData app = MyData.getInstance();
    	// The authority must match a FileProvider declared for this package, and the file must lie
    	// under that provider's configured paths, or getUriForFile throws
    	// IllegalArgumentException.
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", new File(imagePath)));
    	// Lets the receiving camera app write to the content URI.
    	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
    
    public static Uri fileToUri(String filePath) {
    	return Uri.fromFile(new File(filePath));
    }
    
    public static String getImageDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/WebViewUploadImage";
	}
    
    private static String newImagePath() {
    	return getImageDirectory() + "/" + System.currentTimeMillis() + ".jpg";
    }
}
