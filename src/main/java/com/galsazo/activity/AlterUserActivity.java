/*
 * Edits the user's profile. onCreate reads a serialized list of Location records from the
 * launching intent, and fillUserInfo copies the first record into the name, phone, address,
 * avatar, sex and age widgets. Tapping the avatar row hides the keyboard and opens a bottom popup
 * that offers the camera or the album. Each choice checks its runtime permission first, and once
 * it is granted opens the capture or picker activity; onActivityResult then shows the returned
 * image and uploads it. The radio groups keep a sex code and a representative age in fields, and
 * the save button sends these through SaveUserInfoTask once validateInput passes.
 */
package com.galsazo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galsazo.R;
import com.galsazo.http.HttpRequests;
import com.galsazo.http.SaveUserInfoTask;
import com.galsazo.model.Location;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ImageCapture;
import com.galsazo.util.ImageLoader;
import com.galsazo.util.ActivityCollector;
import com.foamtrace.photopicker.ImageCaptureManager;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.PhotoPickerActivity;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlterUserActivity extends BasActivity implements View.OnClickListener, View.OnFocusChangeListener,RadioGroup.OnCheckedChangeListener{
    private EditText userNameInput,buyAddressInput;
    private TextView phoneInput;
    private ImageLoader imageLoader;
    private ImageView avatarImage;
    /**
     * Assigned from ImageCapture.createCaptureIntent when the camera permission is granted in
     * onRequestPermissionsResult.
     */
    private Intent cameraOutputIntent;      //定义当前相机输出文件的Intent
    private PopupWindow popupWindow;
    private RadioGroup sexGroup,ageGroup;
    /**
     * Holds a representative age for the chosen bucket (29, 31 or 51), not the user's exact age;
     * it stays 0 if no age button is ever checked.
     */
    private int selectedAge;
    /**
     * "1" means male and "0" means female, as set by onCheckedChanged and read by fillUserInfo;
     * the default is male.
     */
    private String sex = "1";
    private RadioButton maleButton,femaleButton,ageUnder30Button,age30To50Button,ageOver50Button;
    /**
     * Replaced in onCreate by the intent's "locations" extra; only the element at index 0 is ever
     * read or written.
     */
    private List<Location> locations = new ArrayList<>();
    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult; the storage
     * permission uses 3 instead.
     */
    private int cameraRequestCode = 2;
    /**
     * Created lazily in openCamera and kept, so that onActivityResult can ask the same instance
     * for the path of the photo it just took.
     */
    private ImageCaptureManager cameraCapture;
    /**
     * The Application object, cast in onCreate; it supplies the server URL, stored strings such as
     * userId and imagUrl, and the edit-hint toggle.
     */
    private MyData myData;

    /**
     * Dims or restores the whole activity window. showPopup passes 0.4 when the popup opens and
     * the dismiss listener passes 1.0, so the window returns to full opacity however the popup
     * closes.
     */
    private void setWindowAlpha(Float alpha) {
        WindowManager.LayoutParams lp =getWindow().getAttributes();
        lp.alpha =alpha;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }


    /**
     * The picker runs in single-select mode, so only the first path is used; an empty list would
     * throw here.
     */
    private void onImagesSelected(ArrayList<String> list) {
        String imagePath = list.get(0);
        showAvatarAndUpload(imagePath);
    }

    /**
     * 显示图片并且上传
     * @param imagePath
     */
    private void showAvatarAndUpload(String imagePath) {
        // Loads the local file into the avatar view, center-cropped at 400x400, with the default
        // avatar shown while it loads or if it fails; the upload then starts separately from the
        // display.
        Uri uri = ImageCapture.fileToUri(imagePath);
        Glide.with(this).load(uri).placeholder(R.mipmap.touxiang).error(R.mipmap.touxiang).crossFade().centerCrop().override(400, 400).into(avatarImage);
        uploadAvatar(imagePath);
    }

    /**
     * Must run before fillUserInfo, because checking radio buttons there fires the group listeners
     * registered here, which seed sex and selectedAge from the stored record.
     */
    private void initViews() {
        userNameInput = (EditText) findViewById(R.id.a_user_name);
        phoneInput = (TextView) findViewById(R.id.a_phone);
        buyAddressInput = (EditText) findViewById(R.id.a_gouwu);
        avatarImage = (ImageView) findViewById(R.id.a_image);
        sexGroup = (RadioGroup) findViewById(R.id.a_sex_arr);
        ageGroup = (RadioGroup) findViewById(R.id.a_age_arr);
        maleButton = (RadioButton) findViewById(R.id.a_nan);
        femaleButton = (RadioButton) findViewById(R.id.a_nv);
        ageUnder30Button = (RadioButton) findViewById(R.id.a_30);
        age30To50Button = (RadioButton) findViewById(R.id.a_30_50);
        ageOver50Button = (RadioButton) findViewById(R.id.a_50);
        findViewById(R.id.a_save).setOnClickListener(this);
        findViewById(R.id.a_imag_linear).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_context)).setText("");
        ageGroup.setOnCheckedChangeListener(this);
        sexGroup.setOnCheckedChangeListener(this);
        userNameInput.setOnFocusChangeListener(this);
        buyAddressInput.setOnFocusChangeListener(this);
    }

    /**
     * 填充用户信息
     */
    public void fillUserInfo(){
        // A null or empty list leaves the form blank and keeps the defaults, sex "1" and age 0.
        if(locations != null && locations.size() > 0) {
            userNameInput.setText(locations.get(0).getNickName());
            phoneInput.setText(locations.get(0).getPhoneNumber());
            buyAddressInput.setText(locations.get(0).getBuyAddress());
            // A null URL becomes an empty string, so Glide falls back to the error placeholder.
            String url = locations.get(0).getUrl() != null ? locations.get(0).getUrl() : "";
            Glide.with(this).load(url).placeholder(R.mipmap.touxiang).error(R.mipmap.touxiang).crossFade().centerCrop().override(400, 400).into(avatarImage);
            // Any value other than "1", including null, selects the female button.
            RadioButton goalButton = locations.get(0).getSex() != null && locations.get(0).getSex().equals("1") ? maleButton : femaleButton;
            goalButton.setChecked(true);
            // The buckets are over 50, 30 to 50 inclusive, and under 30. For example, a stored age
            // of 30 checks the middle button, and onCheckedChanged then sets selectedAge to 31.
            if(locations.get(0).getAge() > 50) {
                ageOver50Button.setChecked(true);
            }else if(locations.get(0).getAge() >= 30 && locations.get(0).getAge() <= 50){
                age30To50Button.setChecked(true);
            }else if(locations.get(0).getAge() < 30){
                ageUnder30Button.setChecked(true);
            }
        }
    }

    /**
     * 上传头像
     */
    public void uploadAvatar(String imagePath){
        // Posts the chosen file to the api/files endpoint through HttpRequests, using the shared
        // application data.
        HttpRequests.uploadAvatar("api/files",new File(imagePath),myData,false);
    }


    /**
     * 打开相册
     */
    public void openPhotoPicker(){
        // The picker offers only JPEG or PNG images of at least 400 by 400 pixels, with minSize
        // set to 250000.
        ImageConfig config = new ImageConfig();
        config.minHeight=400;
        config.minWidth=400;
        config.mimeType = new String[]{"image/jpeg", "image/png"};
        config.minSize = 250000;

        PhotoPickerIntent photoPicker = new PhotoPickerIntent(this);
        photoPicker.setSelectModel(SelectModel.SINGLE);
        photoPicker.setShowCarema(true);
        photoPicker.setImageConfig(config);
        // onActivityResult matches request code 0. The popup is dismissed right after launch, so
        // it is gone when the user returns.
        startActivityForResult(photoPicker, 0);
        // This relies on popupWindow existing, which it does because this path is reached from the
        // popup's album button or from the permission it asked for.
        dismissPopup();
    }

    /**
     * 打开相机
     */
    public void openCamera(){
        try {
            // Created once and reused, so the path recorded by dispatchTakePictureIntent is still
            // there when onActivityResult reads it under request code 1.
            if(cameraCapture == null){
                cameraCapture = new ImageCaptureManager(this);
            }
            Intent cameraIntentForResult = cameraCapture.dispatchTakePictureIntent();
            startActivityForResult(cameraIntentForResult,1);
        } catch (IOException e) {
            // Reached when dispatchTakePictureIntent throws IOException; the user sees the
            // no-camera message and nothing is launched.
            Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 保存用户信息
     */
    public void saveUserInfo(){
        // The avatar URL is the server URL, then "api/images/", then the saved userId, "/", and
        // the saved imagUrl string.
        String url = myData.getServerUrl() + "api/images/" + myData.getString("userId") + "/" + myData.getString("imagUrl");
        // Precondition: locations must hold at least one record, because, unlike fillUserInfo,
        // this method has no guard.
        locations.get(0).setUrl(url);
        locations.get(0).setNickName(userNameInput.getText().toString());
        locations.get(0).setPhoneNumber(phoneInput.getText().toString());
        locations.get(0).setBuyAddress(buyAddressInput.getText().toString());
        locations.get(0).setAge(selectedAge);
        locations.get(0).setSex(sex);
        // Returns the whole list, with its first element edited, as the "result" extra; the caller
        // receives it when this activity finishes.
        setResult(RESULT_OK, new Intent().putExtra("result", (Serializable)locations));
    }

    /**
     * 关闭照相窗口
     */
    public void dismissPopup(){
        // Requires showPopup to have created popupWindow first.
        popupWindow.dismiss();
    }

    /**
     * 验证数据
     * @return
     */
    public boolean validateInput() {
        // Checks the name and then the phone; the first empty field decides the toast, and true is
        // returned only when both have text.
        int strId = R.string.usernamenull;
        if(TextUtils.isEmpty(userNameInput.getText().toString())){
            strId = R.string.usernamenull;
        }else if(TextUtils.isEmpty(phoneInput.getText().toString())) {
            strId = R.string.inputphonenum;
        }else{
            return true;
        }
        ToastUtil.show(getString(strId));
        return false;
    }


    public void showPopup(){
        // The popup view is inflated and wired only on the first call; later calls reuse it and
        // only reapply the settings and show it.
        if(popupWindow == null){
            LayoutInflater inflater = getLayoutInflater();//调用Activity的getLayoutInflater()
            View view = inflater.inflate(R.layout.camera_layout, null, false);
            view.findViewById(R.id.exit).setOnClickListener(this);
            view.findViewById(R.id.xiangji).setOnClickListener(this);
            view.findViewById(R.id.xiangce).setOnClickListener(this);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //设置pop获取焦点，如果为false点击返回按钮会退出当前Activity，如果pop中有Editor的话，focusable必须要为true
        popupWindow.setFocusable(true);
        //设置popWindow弹出窗体可点击，这句话必须添加，并且是true
        popupWindow.setOutsideTouchable(true);
        //设置动画
        popupWindow.setAnimationStyle(R.style.popwinAnim);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Restores full window alpha on every way the popup can close: the exit button, an outside
        // touch, the back key, or dismissPopup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });

        View rootview = getLayoutInflater().inflate(R.layout.activity_alter, null);
        // Shows the popup at the bottom edge with no offset, then dims the activity behind it.
        popupWindow.showAtLocation(rootview, Gravity.BOTTOM,0,0);
        setWindowAlpha(0.4f);
    }


    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                // Case 0 is the album picker, which returns its selected paths under
                // PhotoPickerActivity.EXTRA_RESULT.
                ArrayList<String> resultList = data.getStringArrayListExtra(PhotoPickerActivity.EXTRA_RESULT);
                onImagesSelected(resultList);
                break;
            case 1:
                // Case 1 is the camera. The photo path lives in cameraCapture; when a path exists,
                // the photo is added to the gallery, then shown and uploaded.
                if(cameraCapture.getCurrentPhotoPath() != null){
                    cameraCapture.galleryAddPic();
                    showAvatarAndUpload(cameraCapture.getCurrentPhotoPath());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // One listener serves both radio groups because their button ids are distinct. Each age id
        // stores a value inside its bucket, which fillUserInfo maps back to the same button.
        switch(checkedId){
            case R.id.a_nan:
                sex = "1";
                break;
            case R.id.a_nv:
                sex = "0";
                break;
            case R.id.a_30:
                selectedAge = 29;
                break;
            case R.id.a_30_50:
                selectedAge = 31;
                break;
            case R.id.a_50:
                selectedAge = 51;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Holds the permission request code chosen in the branches below.
        int code = 0;
        switch (view.getId()){
           case R.id.a_imag_linear:
               hideKeyboard();
               showPopup();
               break;
            case R.id.a_save:
                if(validateInput()) {
                    // Saving goes through SaveUserInfoTask; the avatar name passed is the imagUrl
                    // string kept in myData.
                    new SaveUserInfoTask(sex, selectedAge, this, myData, userNameInput.getText().toString(), phoneInput.getText().toString(), "", buyAddressInput.getText().toString(),myData.getString("imagUrl")).execute();
                }
                break;
            case R.id.exit:
                dismissPopup();
                break;
            case R.id.xiangji:
                // The popup closes before the permission prompt or the camera launch, because
                // openCamera does not dismiss it itself.
                dismissPopup();
                // On API 23 and later the camera permission is requested at runtime, and
                // onRequestPermissionsResult continues to openCamera on grant; older versions go
                // straight to the camera.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(AlterUserActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    code = cameraRequestCode;
                    android.support.v4.app.ActivityCompat.requestPermissions(AlterUserActivity.this,new String[]{Manifest.permission.CAMERA},code);
                }else {
                    openCamera();
                }
                break;
            case R.id.xiangce:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(AlterUserActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Code 3 routes a storage grant to openPhotoPicker, which also closes the
                    // popup.
                    code = 3;
                    android.support.v4.app.ActivityCompat.requestPermissions(AlterUserActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},code);
                }else {
                    openPhotoPicker();
                }
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter);
        // The caller supplies "locations" as a serialized list of Location; a missing extra leaves
        // null, which fillUserInfo tolerates.
        locations = (List<Location>) getIntent().getSerializableExtra("locations");
        myData = (MyData) getApplication();
        ActivityCollector.addActivity(this);
        imageLoader = ImageLoader.getInstance(this);
        // initViews must come before fillUserInfo so that the widgets and listeners exist when the
        // record is copied in.
        initViews();
        fillUserInfo();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Passes the view and whether it gained focus to myData.toggleEditHint.
        myData.toggleEditHint(view,b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == cameraRequestCode) {
            // On a camera grant, the capture intent is refreshed and the camera opens; a denial
            // shows a toast. The return skips the superclass call for this code.
            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                // 设定相机拍摄所输出文件的路径
                cameraOutputIntent = ImageCapture.createCaptureIntent();
                openCamera();
            }else{
                ToastUtil.show("您拒绝使用相机,无法使用该功能");
            }
            return;
        }else if(requestCode == 3){
            // On a storage grant, the flow continues to the album picker; unlike the camera
            // branch, this one falls through to the superclass call.
            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                openPhotoPicker();
            }else{
                ToastUtil.show("您拒绝使用相册,无法使用该功能");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
