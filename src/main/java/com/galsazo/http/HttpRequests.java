/*
 * Static helpers that send signed requests through xUtils and route each reply to a caller's
 * callback. sendRequest builds RequestParams from the server URL plus a path, signs the
 * parameters, can show a progress dialog, and posts or gets with a callback from createCallback
 * (ResultCallback plus request code) or createSimpleCallback (MessageCallback). Those callbacks
 * parse a non-empty body into Json and pass it on. They pass the empty string for an empty body or
 * any non-null error, and close the dialog in onFinished when asked. uploadAvatar sends one
 * multipart file, and loadImage binds an image URL to a view. The HttpManager, Gson and latest
 * progress dialog live in static fields shared by every call.
 */
package com.galsazo.http;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.galsazo.activity.MyData;
import com.galsazo.model.Json;
import com.galsazo.util.BdwTable;
import com.galsazo.util.JsonFileWriter;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.RequestUtils;
import com.galsazo.util.ResultCallback;
import com.galsazo.myView.ToastUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpRequests {
    /**
     * Taken from x.http() on the first sendRequest and reused afterwards.
     */
    private static HttpManager httpManager;
    /**
     * Created on the first non-empty response and shared by both kinds of callback.
     */
    private static Gson gson;
    /**
     * Holds the dialog from the latest sendRequest with isLoad true; a call with isLoad false
     * still passes this field, but its callback never dismisses it because dismissDialog is false.
     */
    private static Dialog progressDialog;


    /**
     * requestCode is returned with every result so one ResultCallback can tell several requests
     * apart; it receives a parsed Json for a non-empty body and the empty string otherwise.
     */
    public static Callback.CommonCallback<String> createCallback(final ResultCallback callback,
                                                                 final int requestCode, final Dialog dialog,
                                                                 final boolean dismissDialog) {
        return new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

                // Every throwable type (HTTP, timeout, connection or other) leads to the same
                // empty-string result that an empty body produces.
                if (throwable != null) {
                    if (throwable instanceof HttpException) {
                        callback.onResult("", requestCode);
                    } else if (throwable instanceof SocketTimeoutException) {
                        callback.onResult("", requestCode);
                    } else if (throwable instanceof ConnectException) {
                        callback.onResult("", requestCode);

                    } else {
                        callback.onResult("", requestCode);
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e("onCancelled: ", "onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("onFinished: ", "onFinished");
                // xUtils calls onFinished after success, error or cancel alike, so when
                // dismissDialog is true the dialog closes in each case.
                if (dismissDialog) {
                    dialog.dismiss();
                }


            }

            private void handleResponse(String response) {
                Log.e("onSuccess: ", response);
                if (!response.equals("")&&response!=null) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    // The whole body is parsed as one Json object before it is handed to the
                    // callback.
                    Json json = gson.fromJson(response, Json.class);
                    if (callback != null) {
                        callback.onResult(json, requestCode);
                    }
                } else {
                    callback.onResult("", requestCode);
                }
            }
        };
    }

    /**
     * Follows the same flow as createCallback without a request code: the MessageCallback receives
     * the parsed Json or the empty string.
     */
    public static Callback.CommonCallback<String> createSimpleCallback(final MessageCallback callback,
                                                                       final Dialog dialog,
                                                                       final boolean dismissDialog) {
        return new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

                if (throwable != null) {
                    if (throwable instanceof HttpException) {
                        callback.onMessage("");
                    } else if (throwable instanceof SocketTimeoutException) {
                        callback.onMessage("");
                    } else if (throwable instanceof ConnectException) {
                        callback.onMessage("");

                    } else {
                        callback.onMessage("");
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                Log.e("onCancelled: ", "onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("onFinished: ", "onFinished");
                if (dismissDialog) {
                    dialog.dismiss();
                }


            }

            private void handleResponse(String response) {
                Log.e("onSuccess: ", response);
                if (!response.equals("")&&response!=null) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    Json json = gson.fromJson(response, Json.class);
                    if (callback != null) {
                        callback.onMessage(json);
                    }
                } else {
                    callback.onMessage("");
                }
            }
        };
    }

    /**
     * The view is filled by the bind call itself using the user's image options; the callbacks
     * below only log.
     */
    public static void loadImage(ImageView view, String imageUrlPath,MyData userData) {
        x.image()
                .bind(view, imageUrlPath,userData.getImageOptions(), new Callback.CommonCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        handleDrawable(drawable);
                    }

                    private void handleDrawable(Drawable drawable) {
                        LogUtil.e("");
                    }

                    //加载图片过程error的回调方法
                    @Override

                    public void onError(Throwable throwable, boolean isOnCallback) {
                        LogUtil.e("" + throwable.getMessage());
                    }

                    //用户主动关闭异步操作的回调方法
                    @Override

                    public void onCancelled(Callback.CancelledException e) {
                        LogUtil.e("");

                    }

                    //异步操作结束以后的的回调方法(无论图片加载是error还是success)
                    @Override

                    public void onFinished() {
                        LogUtil.e("");
                    }
                });
    }

    //单文件上传请求
    public static void uploadAvatar(String path, final File imgFile, final MyData userData, final boolean isDataUpload) {
        // path is appended to the server URL. The file is sent under the form name dataFile when
        // isDataUpload is true and under photo otherwise, and RequestUtils signs it.
        String uriAPI = userData.getServerUrl() + path;
        RequestParams params = new RequestParams(uriAPI);
        params.setMultipart(true);
        Map<String, File> maps = new HashMap<>();
        maps.put(isDataUpload ? "dataFile" : "photo", imgFile);
        RequestUtils.addSignedFileParams(params, userData, maps);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override

            public void onSuccess(String result) {
                handleResponse(result);
            }

            private void handleResponse(String result) {
                if (isDataUpload) {
                    // the records are dropped only once the server has stored them
                    Json reply = new Gson().fromJson(result, Json.class);
                    if (reply == null || reply.getCode() != 0) {
                        return;
                    }

                    // The JSON file is deleted before the table rows; if the table delete throws,
                    // the file is already gone and the exception is only printed.
                    new JsonFileWriter().deleteFile();

                    DbManager dbManager = userData.getDbManager();
                    try {
                        dbManager.delete(BdwTable.class);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Only avatar uploads show a success toast; data uploads give no message.
                    ToastUtil.showToast("头像上传成功");
                }
            }

            //请求error的回调方法
            @Override

            public void onError(Throwable throwable, boolean isOnCallback) {
                // Data upload failures are silent; only avatar uploads toast on error.
                if (!isDataUpload)
                    ToastUtil.showToast("头像上传失败");
            }

            //用户主动关闭异步操作的回调方法
            @Override

            public void onCancelled(Callback.CancelledException e) {
            }

            //异步操作结束以后的的回调方法(无论请求是error还是success)
            @Override

            public void onFinished() {
            }
        });
    }

    /**
     * requestMethod is compared case-sensitively, so any string other than exactly post or get,
     * such as POST, sends nothing.
     */
    public static void sendRequest(boolean isLoad,Activity context, String requestMethod, Map<String, String> params,
                                   MyData userData, String urlPath, ResultCallback callback, int requestCode) {
        RequestParams requestParams = new RequestParams(userData.getServerUrl() + urlPath);
        requestParams.clearParams();
        requestParams.setConnectTimeout(1000 * 10);
        // addSignedParams adds params and their signature to requestParams, so params must be
        // complete before this call.
        RequestUtils.addSignedParams(requestParams, userData, params);
        if (httpManager == null) {
            httpManager = x.http();
        }
        // The dialog is shown before the request starts and closed by the callback's onFinished.
        if (isLoad){
            progressDialog = userData.showMessageDialog(context, null);
        }
        if (requestMethod.equals("post")) {
            httpManager.post(requestParams, createCallback(callback, requestCode, progressDialog,isLoad));
        } else if (requestMethod.equals("get")) {
            httpManager.get(requestParams, createCallback(callback, requestCode, progressDialog,isLoad));
        }

    }

    /**
     * Overload for callers that take a MessageCallback; it follows the same steps and ends in
     * createSimpleCallback.
     */
    public static void sendRequest(boolean isLoad,Activity context, String requestMethod, Map<String, String> params,
                                   MyData userData, String urlPath, MessageCallback callback) {
        RequestParams requestParams = new RequestParams(userData.getServerUrl() + urlPath);
        requestParams.clearParams();
        requestParams.setConnectTimeout(1000 * 10);
        RequestUtils.addSignedParams(requestParams, userData, params);
        if (httpManager == null) {
            httpManager = x.http();
        }
        if (isLoad){
            progressDialog = userData.showMessageDialog(context, null);
        }
        if (requestMethod.equals("post")) {
            httpManager.post(requestParams, createSimpleCallback(callback, progressDialog,isLoad));
        } else if (requestMethod.equals("get")) {
            httpManager.get(requestParams, createSimpleCallback(callback, progressDialog,isLoad));
        }

    }

}
