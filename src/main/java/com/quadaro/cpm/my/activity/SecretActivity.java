/*
 * Shows a web page in a WebView, with the page chosen by the intent's "pageflag" extra, and passes
 * the stored login details to it in the query string. initView first calls getDate, which copies
 * the saved user fields from SharedPreferences into user. It then binds the toolbar text and the
 * WebView, and loadWeb builds the address from that state. The back key walks the page history
 * before falling back to normal back handling.
 */
package com.quadaro.cpm.my.activity;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.login.bean.Cpm_User;

public class SecretActivity extends BaseActivity {
    private WebView webView;
    private Cpm_User user = new Cpm_User();
    private TextView mTvTooltext;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_secret;
    }

    @Override
    protected void initView() throws Exception {
        // The order matters: getDate must fill user before loadWeb reads its token and cellphone,
        // and both views must be bound before loadWeb writes to them. Any exception is only
        // printed, so the screen keeps whatever was set up before the failure.
        try {
            getDate();
            // 加载html
            setTitle("");

            mTvTooltext = findViewById(R.id.toolbar_tv);
            mTvTooltext.setText("");
            webView = findViewById(R.id.wv_webview);
            loadWeb();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载网页
     */
    public void loadWeb() {
        // "yszc" and "yhxy" each pick a server page and a toolbar title. Any other or missing flag
        // keeps the default address, and the toolbar text stays as the empty string set in
        // initView.
        String pageflag = getIntent().getStringExtra("pageflag");
        String address = "https://www.baidu.com/";
        if ("yszc".equals(pageflag)) {
            address = "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/secret.html";
            mTvTooltext.setText("隐私政策");
        } else if ("yhxy".equals(pageflag)) {
            address = "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/protocol.html";
            mTvTooltext.setText("用户协议");
        }
        // Math.random() lies in [0,1), so random falls in 1..100000; for example 0.5 gives 50001.
        // It is appended to the query, which makes the URL differ from one load to the next.
        int random = (int) (Math.random() * 100000 + 1);
        // If a preference was missing, getDate stored "", so the query carries an empty value
        // rather than the text "null".
        address = address + "?appflag=android&token=" + user.getVerify_token() +
                "&logincellphonelogincellphone=" + user.getCellphone() + "&random=" + random;
        //打开外部链接不经过系统浏览器
        webView.setWebViewClient(new WebViewClient());
        //映射网页的链接
        webView.loadUrl(address);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the WebView's history. Only when there is no earlier page
        // does the default key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            //网页可后退时返回上一页
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Missing string preferences become "" and a missing userno becomes 0, so no field of user is
     * left null. Each string key is read twice: once for the null test and once for the value.
     */
    private void getDate() throws Exception {
        try {
            SharedPreferences preferences = SecretActivity.this.getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
            // 读取数据
            int userno = preferences.getInt(getString(R.string.userno), 0);
            String username = preferences.getString(getString(R.string.username), null) == null ? "" : preferences.getString(getString(R.string.username), null);
            String idcode = preferences.getString(getString(R.string.idcode), null) == null ? "" : preferences.getString(getString(R.string.idcode), null);
            String sex = preferences.getString(getString(R.string.sex), null) == null ? "" : preferences.getString(getString(R.string.sex), null);
            String cellphone = preferences.getString(getString(R.string.cellphone), null) == null ? "" : preferences.getString(getString(R.string.cellphone), null);
            String brief = preferences.getString(getString(R.string.brief), null) == null ? "" : preferences.getString(getString(R.string.brief), null);
            String verify_token = preferences.getString(getString(R.string.verify_token), null) == null ? "" : preferences.getString(getString(R.string.verify_token), null);
            String token_valid_time = preferences.getString(getString(R.string.token_valid_time), null) == null ? "" : preferences.getString(getString(R.string.token_valid_time), null);
            user.setUserno(userno);
            user.setUsername(username);
            user.setCellphone(cellphone);
            user.setIdcode(idcode);
            user.setSex(sex);
            user.setBrief(brief);
            user.setVerify_token(verify_token);
            user.setToken_valid_time(token_valid_time);
        } catch (Exception e) {
            // Callers receive a plain Exception that carries only the original message.
            throw new Exception(e.getMessage());
        }
    }


}
