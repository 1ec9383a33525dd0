/*
 * Loads bitmaps from URLs into ImageViews behind three caches: a 20-entry least-recently-used
 * memory map, soft references to bitmaps evicted from that map, and PNG files in the app cache
 * directory named by PasswordEncoder.encode of the URL. On a miss, display shows a placeholder and
 * starts a BitmapLoadTask, which stores its result in memory and on disk and sets it on the view.
 * Each ImageView's tag holds its current task, so a later display call can cancel it. getInstance
 * must run before any disk read or write, because both disk helpers use the context it stores.
 */
package com.galsazo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.galsazo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

	/**
	 * Access order is on (third argument true), so each get or put moves the key to the end and
	 * the eldest entry is the least recently used one.
	 */
	private static LinkedHashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(
			20, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Past 20 entries the eldest is copied to the soft cache and to disk, then evicted.
			if (size() > 20) {
				softCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				saveToDisk(eldest.getKey(), eldest.getValue());
			}
			return size() > 20;
		}

	};

	/**
	 * A ConcurrentHashMap, because it is read outside the memoryCache lock; the garbage collector
	 * may clear a referenced bitmap, so a lookup can yield null.
	 */
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>();
	/**
	 * Static so that the static saveToDisk, called from the eviction hook, can reach the cache
	 * directory; it is set once, by the first getInstance call.
	 */
	private static Context appContext;
	private static ImageLoader instance;

	/**
	 * An inner, non-static class, so doInBackground can call the loader's downloadBitmap.
	 */
	class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView target;
		private String url;

		public BitmapLoadTask(ImageView target) {
			this.target = target;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Recorded only once the task starts running; until then cancelPendingTask sees null.
			url = params[0];
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			super.onPostExecute(bitmap);

			if (isCancelled()) {
				bitmap = null;
			}

			if (bitmap != null) {
				// 存入内存缓存和磁盘缓存
				putInMemory(url, bitmap);
				saveToDisk(url, bitmap);
				// 显示图片
				target.setImageBitmap(bitmap);
			}
		}

	}

	private ImageLoader() {

	}

	private ImageLoader(Context context) {
		appContext = context;
	}

	/**
	 * Lazy singleton with no locking; the context from the first call is kept and later contexts
	 * are ignored.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * Returns null when opening or reading the URL throws IOException, or when the bytes do not
	 * decode to an image; the stream is closed in either case.
	 */
	private Bitmap downloadBitmap(String url) {
		InputStream in = null;
		Bitmap bitmap = null;

		try {
			in = UrlStreams.openStream(url);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/*
	 * 1. 从内存中查找缓存 2. 没有找到，从磁盘中查找缓存 3. 没有找到，从SoftReference中获取缓存
	 */
	private Bitmap getCachedBitmap(String url) {

		synchronized (memoryCache) {
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null) {
				// 将找到的结果移到尾部（LRU）
				memoryCache.remove(bitmap);
				memoryCache.put(url, bitmap);
				return bitmap;
			}
		}

		/* 没有找到, 就从文件中进行查找 */
		Bitmap bitmap = readFromDisk(url);
		if (bitmap != null) {
			// 找到就把图片放进内存
			memoryCache.put(url, bitmap);
			return bitmap;
		}

		/* 也没有在文件中找到, 就尝试从SoftReference中获取 */
		SoftReference<Bitmap> softReference = softCache.get(url);
		if (softReference != null) {
			bitmap = softReference.get();
			if (bitmap != null) {
				// 找到就把图片放进内存
				memoryCache.put(url, bitmap);
				return bitmap;
			}
		} else {
			softCache.remove(url);
		}

		return null;
	}

	/**
	 * 将图片保存到缓存目录
	 */
	private static void saveToDisk(String url, Bitmap bitmap) {

		// The encoded URL serves as the file name, so readFromDisk finds the file by encoding the
		// same URL.
		String fileName = PasswordEncoder.encode(url);
		String path = appContext.getCacheDir().getAbsolutePath()
				+ File.separator + fileName;
		Log.i("path", path);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// PNG is lossless, so the quality value of 100 has no effect; a path that cannot be
			// opened is printed and nothing is written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void cancelPendingTask(String url, ImageView imageView) {

		// The view's own running task, kept in its tag by display.
		BitmapLoadTask bitmapLoadTask = (BitmapLoadTask) imageView.getTag();

		if (bitmapLoadTask != null) {
			String bitmapUrl = bitmapLoadTask.url;
			// A task for the same URL keeps running so its result still lands; a task still queued
			// has no URL yet and is cancelled.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				// 取消任务
				bitmapLoadTask.cancel(true);
			}
		}

	}
	

	/**
	 * 从缓存文件读图片
	 */
	private Bitmap readFromDisk(String url) {

		String fileName = PasswordEncoder.encode(url);

		// A null encoding gives no file name, so the disk tier is skipped.
		if (fileName == null) {
			return null;
		}

		String path = appContext.getCacheDir().getAbsolutePath()
				+ File.separator + fileName;
		FileInputStream in = null;
		Bitmap bitmap = null;

		// A missing file throws FileNotFoundException, which is printed and yields null, sending
		// the lookup on to the soft cache.
		try {
			in = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	private void putInMemory(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (memoryCache) {
				memoryCache.put(url, bitmap);
			}
		}
	}

	/**
	 * Shows the placeholder at once and then starts a download on a miss; a view's earlier
	 * download for another image is cancelled, so a recycled view gets no late result.
	 */
	public void display(String url, ImageView imageView) {

		Bitmap cachedBitmap = getCachedBitmap(url);

		if (cachedBitmap != null) {
			// 有此缓存，就取消此ImageView原来的“显示”任务
			cancelPendingTask(url, imageView);
			// 显示Bitmap
			imageView.setImageBitmap(cachedBitmap);
		} else {
			// 如果没有此图片的缓存，就新开一个异步任务加载
			imageView.setImageResource(R.mipmap.touxiang);
			// Cancel before the tag is replaced, because the old task can be found only through
			// the tag.
			cancelPendingTask(url, imageView);
			BitmapLoadTask task = new BitmapLoadTask(imageView);
			// The tag ties this view to its newest task for the next cancelPendingTask call.
			imageView.setTag(task);
			task.execute(url);

		}
	}
}
