/*
 * Appends text lines, each followed by CRLF, to bdw/bdw.json on external storage, shows a toast
 * instead when storage is not mounted, and can delete that file.
 */
package com.galsazo.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JsonFileWriter {
	private File jsonFile;
	private String filePath;
	public JsonFileWriter() {
		// filePath stays null if storage is unmounted at this point; saveLine sets it again
		// whenever its mount check passes, and deleteFile builds its File from it.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
			filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "bdw" + File.separator + "bdw.json";
        }
	}
	
	public void saveLine(Context context, String line) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
            Toast.makeText(context, "数据存储失败，SD存储卡不存在！", Toast.LENGTH_LONG).show();
        } else {
        	filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "bdw" + File.separator + "bdw.json";
			jsonFile = new File(filePath);
			if (!jsonFile.getParentFile().exists()) {
				jsonFile.getParentFile().mkdirs();
			}
			try {
				// Mode rwd writes file content synchronously to the device; seeking to the current
				// length turns each write into an append.
				RandomAccessFile raf = new RandomAccessFile(jsonFile, "rwd");
				raf.seek(jsonFile.length());
				// getBytes uses the platform default charset.
				raf.write((line + "\r\n").getBytes());
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        } 
	}
	
	public boolean deleteFile() {
		File file = new File(filePath);
		// Returns false when nothing exists at the path or the path is a directory.
		if (file.exists() && file.isFile()) {
			file.delete();
			return true;
		}
		return false;
	}
}
