/*
 * This stub reads only the image config extra: it never reads the select-mode or show-camera
 * extras that PhotoPickerIntent sets, so it shows no camera cell and has no multi-select, and each
 * tap ends the activity with exactly one path, unlike the foamtrace picker, which can show a
 * camera cell and let several pictures be picked before it returns.
 */
package com.foamtrace.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the foamtrace photo picker's PhotoPickerActivity: lists the pictures found in the
 * phone's Pictures and DCIM folders (newest first, filtered by the ImageConfig's mimeType and
 * minSize) in a grid built in code; a tap returns RESULT_OK with the chosen path as a one-item
 * ArrayList under EXTRA_RESULT.
 */
public class PhotoPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    /** Result extra: ArrayList&lt;String&gt; of the chosen paths. */
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_IMAGE_CONFIG = "image_config";

    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageConfig config = (ImageConfig) getIntent().getSerializableExtra(EXTRA_IMAGE_CONFIG);
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), config, files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), config, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }

        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = (ImageView) convertView;
                if (image == null) {
                    image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                }
                Glide.with(PhotoPickerActivity.this).load(new File(getItem(position))).centerCrop().into(image);
                return image;
            }
        });
        grid.setOnItemClickListener(this);
        content.addView(grid);
        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        content.addView(empty);
        grid.setEmptyView(empty);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> result = new ArrayList<>();
        result.add(paths.get(position));
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }

    /** Adds the image files under dir, recursively, that pass the config's type and size filter. */
    private static void collect(File dir, ImageConfig config, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, config, out);
            } else if (accepts(child, config)) {
                out.add(child);
            }
        }
    }

    private static boolean accepts(File file, ImageConfig config) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null || !type.startsWith("image/")) {
            return false;
        }
        if (config == null) {
            return true;
        }
        if (config.mimeType != null && !Arrays.asList(config.mimeType).contains(type)) {
            return false;
        }
        return file.length() >= config.minSize;
    }
}
