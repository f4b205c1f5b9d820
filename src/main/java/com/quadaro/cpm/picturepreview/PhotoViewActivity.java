/*
 * Shows a swipeable pager of pictures described by the intent's "json" extra, and first downloads
 * any that are not yet on local storage. getDate turns the extra into Urls, one local path per
 * picture, and fileBeanList, which holds just the pictures whose file is absent. It also opens a
 * progress dialog sized to that list. initView then either builds the pager at once or sends one
 * request per absent file over a websocket. mainHandler receives each reply on the main thread,
 * decodes its Base64 content into the target file and advances progress. When progress reaches the
 * list size, the dialog closes and the pager is built at currentPosition, with the counter label
 * following page changes.
 */
package com.quadaro.cpm.picturepreview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.Base64Decoder;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.bean.FileBean;
import com.quadaro.cpm.websocket.JWebSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "PhotoViewActivity";
    private PhotoViewPager mViewPager;
    private TextView mTvImageCount;
    private MyImageAdapter adapter;
    /**
     * Local file paths in the order of the request's files array, including files that already
     * existed; the adapter pages through these paths.
     */
    private List<String> Urls;
    private int currentPosition;
    /**
     * Only the entries whose file was missing when getDate ran; its size is the number of
     * successful replies the handler waits for.
     */
    private List<FileBean> fileBeanList;
    private JWebSocketClient client;
    private Handler mainHandler;
    private ProgressDialog progressDialog = null;
    /**
     * Counts replies written to disk. The pager is built when it equals fileBeanList.size().
     */
    private int progress = 0;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_view;
    }

    @Override
    protected void initView() {
        try {
            mViewPager = findViewById(R.id.view_pager_photo);
            mTvImageCount = findViewById(R.id.tv_image_count);
            //取数据
            getDate();
            // Absent files go through the websocket path. When nothing is missing, the pager is
            // built straight away from the local paths.
            if (fileBeanList != null && fileBeanList.size() > 0) {
                // Bound to the main looper, so the view updates inside handleMessage run on the UI
                // thread. A message with what == 1 carries a JSON reply string in obj.
                mainHandler = new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // 在这里可以进行UI操作
                        try {
                            if (msg.what == 1) { //收到消息
                                CLog.d(TAG, msg);
                                String resultStr = msg.obj.toString();
                                JsonObject jsonobject = UitlBase.jsonToObject(resultStr, JsonObject.class);
                                String type = jsonobject.get("type").getAsString();
                                String dealkind = jsonobject.get("dealkind").getAsString();
                                String retcode = jsonobject.get("retcode").getAsString();
                                String retmsg = jsonobject.get("retmsg").getAsString();
                                // A nonzero retcode shows retmsg and returns without counting the
                                // file, so the dialog keeps waiting for it.
                                if (!"0".equals(retcode)) {
                                    showMsg(retmsg);
                                    return;
                                }
                                if ("tzgg_getfile".equals(dealkind)) {
                                    JsonObject data = UitlBase.jsonToObject(jsonobject.get("data").getAsString(), JsonObject.class);
                                    String filename = data.get("filename").getAsString();
                                    String filedetail = data.get("filedetail").getAsString();
                                    String filesuffix = data.get("filesuffix").getAsString();
                                    String filesize = data.get("filesize").getAsString();
                                    String fileno = data.get("fileno").getAsString();
                                    // The name is built the same way as in getDate (for example
                                    // fileno "12", filename "a", suffix "png" gives "12a.png"), so
                                    // it matches a path in Urls when the reply repeats the
                                    // request's fields.
                                    String filePath = UitlBase.getDowloadPictureMkdirs(dealkind);
                                    String fileName = fileno + filename + "." + filesuffix;
                                    String dirPath = filePath;
                                    filePath = filePath + "/" + fileName;
                                    File tempFile = new File(filePath);
                                    // Names that resolve outside the download directory throw an
                                    // IOException, which the catch at the end of handleMessage
                                    // reports.
                                    checkInDirectory(dirPath, tempFile);
                                    if (!tempFile.exists()) {
                                        tempFile.createNewFile();
                                    }
                                    byte[] tempSrc = Base64Decoder.decodeToBytes(filedetail);
                                    // 文件流
                                    try (OutputStream out = new FileOutputStream(tempFile, true)) {
                                        out.write(tempSrc); // 存入文件
                                    }
                                    progress++;
                                    progressDialog.setProgress(progress);
                                    // Example: with 3 missing files the dialog max is 3, and the
                                    // third successful reply makes progress 3, which closes the
                                    // dialog and shows the pager.
                                    if (progress == fileBeanList.size()) {
                                        progressDialog.dismiss();
                                        // The adapter is created only now because its pages read
                                        // the files at the Urls paths. The counter is 1-based, so
                                        // position 0 of 4 pictures shows "1/4".
                                        adapter = new MyImageAdapter(Urls, PhotoViewActivity.this);
                                        mViewPager.setAdapter(adapter);
                                        mViewPager.setCurrentItem(currentPosition, false);
                                        mTvImageCount.setText((currentPosition + 1) + "/" + Urls.size());
                                        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                            @Override
                                            public void onPageSelected(int position) {
                                                super.onPageSelected(position);
                                                currentPosition = position;
                                                mTvImageCount.setText((currentPosition + 1) + "/" + Urls.size());
                                            }
                                        });
                                    }
                                } else if ("wywx_getfile".equals(dealkind)) {
                                    JsonObject data = UitlBase.jsonToObject(jsonobject.get("data").getAsString(), JsonObject.class);
                                    String filedetail = data.get("filedetail").getAsString();
                                    String fileno = data.get("fileno").getAsString();
                                    String filePath = UitlBase.getDowloadPictureMkdirs(dealkind);
                                    String fileName = fileno + ".jpeg";
                                    String dirPath = filePath;
                                    filePath = filePath + "/" + fileName;
                                    File tempFile = new File(filePath);
                                    checkInDirectory(dirPath, tempFile);
                                    if (!tempFile.exists()) {
                                        tempFile.createNewFile();
                                    }
                                    byte[] tempSrc = Base64Decoder.decodeToBytes(filedetail);
                                    // 文件流
                                    try (OutputStream out = new FileOutputStream(tempFile, true)) {
                                        out.write(tempSrc); // 存入文件
                                    }
                                    progress++;
                                    progressDialog.setProgress(progress);
                                    if (progress == fileBeanList.size()) {
                                        progressDialog.dismiss();
                                        adapter = new MyImageAdapter(Urls, PhotoViewActivity.this);
                                        mViewPager.setAdapter(adapter);
                                        mViewPager.setCurrentItem(currentPosition, false);
                                        mTvImageCount.setText((currentPosition + 1) + "/" + Urls.size());
                                        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                            @Override
                                            public void onPageSelected(int position) {
                                                super.onPageSelected(position);
                                                currentPosition = position;
                                                mTvImageCount.setText((currentPosition+1)  + "/" + Urls.size());
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A missing JSON key, a decode error or an IO error closes the dialog
                            // and shows the message. Later replies still reach this handler.
                            CLog.e(TAG, "handleMessage  Exception：" + ex.getMessage());
                            progressDialog.dismiss();
                            showMsg(ex.getMessage());
                        }
                    }
                };
                // Opens the connection and sends the queued requests. Replies come back through
                // mainHandler.
                initSocketClient(mainHandler, "ws://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/websocket/appclient/123456");
            } else {
                // Nothing to download, so the pager is built at once with the same counter and
                // page listener as the download path.
                adapter = new MyImageAdapter(Urls, PhotoViewActivity.this);
                mViewPager.setAdapter(adapter);
                mViewPager.setCurrentItem(currentPosition, false);
                mTvImageCount.setText((currentPosition + 1) + "/" + Urls.size());
                mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        currentPosition = position;
                        mTvImageCount.setText((currentPosition + 1) + "/" + Urls.size());
                    }
                });
            }
        } catch (Exception ex) {
            // Any setup failure, such as unparsable JSON or storage not being mounted, closes the
            // activity and shows the message.
            finish();
            showMsg(ex.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Comparing canonical paths resolves ".." segments before the prefix test. The separator is
     * appended so that, for base "/dl", a file under "/dl2" does not pass.
     */
    private static void checkInDirectory(String dirPath, File file) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("文件名不合法: " + file.getName());
        }
    }

    /**
     * Reads the type, dealkind, s_dest_code, logincellphone and jmqid keys through
     * get().getAsString(), so a missing key throws and initView finishes the activity.
     */
    private void getDate() throws Exception {
        try {
            String mjson = getIntent().getStringExtra("json");
            CLog.d(TAG, mjson);
            JsonObject jsonobject = UitlBase.jsonToObject(mjson, JsonObject.class);
            String type = jsonobject.get("type").getAsString();
            String dealkind = jsonobject.get("dealkind").getAsString();
            String s_dest_code = jsonobject.get("s_dest_code").getAsString();
            String logincellphone = jsonobject.get("logincellphone").getAsString();
            String jmqid = jsonobject.get("jmqid").getAsString();
            if ("tzgg_getfile".equals(dealkind)) {
                // For tzgg_getfile, "files" is already a JSON array inside the extra.
                JsonArray files = jsonobject.get("files").getAsJsonArray();
                Urls = new ArrayList<>();
                String filePath = UitlBase.getDowloadPictureMkdirs(dealkind);
                fileBeanList = new ArrayList<>();
                for (JsonElement jsonElement : files) {
                    FileBean fileBean = UitlBase.ObjectToObject(jsonElement, FileBean.class);
                    String fileName = fileBean.getFileno() + fileBean.getFilename() + "." + fileBean.getFilesuffix();
                    String filePath1 = filePath + "/" + fileName;
                    File tempFile = new File(filePath1);
                    // Only absent files are queued. Each is stamped with dealkind, type and
                    // s_dest_code so that its serialized form serves as the request. Existing
                    // files are still added to Urls so that they appear in the pager.
                    if (!tempFile.exists()) {
                        fileBean.setDealkind(dealkind);
                        fileBean.setType(type);
                        fileBean.setS_dest_code(s_dest_code);
                        fileBeanList.add(fileBean);
                    }
                    Urls.add(filePath1);
                }
            } else if ("wywx_getfile".equals(dealkind)) {
                // For wywx_getfile, "files" is a string that holds JSON, so it is parsed a second
                // time to obtain the array.
                JsonArray files = new JsonParser().parse(jsonobject.get("files").getAsString()).getAsJsonArray();
                Urls = new ArrayList<>();
                String filePath = UitlBase.getDowloadPictureMkdirs(dealkind);
                fileBeanList = new ArrayList<>();
                for (JsonElement jsonElement : files) {
                    FileBean pictureFile = UitlBase.ObjectToObject(jsonElement, FileBean.class);
                    String fileName = pictureFile.getFileno() + ".jpeg";
                    String filePath1 = filePath + "/" + fileName;
                    File tempFile = new File(filePath1);
                    if (!tempFile.exists()) {
                        pictureFile.setDealkind(dealkind);
                        pictureFile.setType(type);
                        pictureFile.setS_dest_code(s_dest_code);
                        fileBeanList.add(pictureFile);
                    }
                    Urls.add(filePath1);
                }
            }
            // With nothing missing, no dialog is created and storage is not checked.
            if (fileBeanList == null || fileBeanList.size() == 0) {
                return;
            }
            // Downloads need mounted external storage; otherwise the exception propagates and
            // initView closes the activity.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                throw new Exception("SD卡不存在!");
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("下载中，请稍后......");
            // 设置进度条显示的样式
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            // The user can cancel with back, but the cancel listener does nothing, so requests
            // already sent still deliver replies to the handler.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            // The max equals the number of requests, so the bar is full exactly when progress
            // matches fileBeanList.size().
            progressDialog.setMax(fileBeanList.size());
            progressDialog.show();
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Requests are sent only if the client obtained from JWebSocketClient.instance is open at this
     * moment, one JSON message per queued FileBean. Otherwise a message is shown and dismiss is
     * called.
     */
    public void initSocketClient(Handler handler, String url) throws Exception {
        try {
            client = JWebSocketClient.instance(handler, url);
            if (client != null && client.isOpen()) {
                for (FileBean fileBean : fileBeanList) {
                    client.send(UitlBase.objectToJson(fileBean));
                    CLog.d(TAG, UitlBase.objectToJson(fileBean));
                }
            } else {
                showMsg("服务连接不上,请稍后重试");
                this.dismiss();
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the websocket if it is still open when the activity is destroyed.
        if (client != null && client.isOpen()) {
            client.closeWs();
        }
    }
}
