/*
 * Registration screen that checks a typed phone number with the server, requests an SMS code, and
 * submits the sign-up form. Typing an 11-character number calls checkPhone, and its reply sets
 * bPhone. check reads bPhone before any SMS or register request, so both actions stay blocked
 * until the current number has been accepted. Every request builds a query string with setDate and
 * posts it to the same register action through HttpManager; only the dealkind differs. A
 * successful SMS reply starts a one-second countdown on the code button, and a successful
 * registration stores the returned user in shared preferences and opens the home page.
 */
package com.quadaro.cpm.register.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.ReturnResult;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.bean.Cpm_User;

import java.util.Timer;
import java.util.TimerTask;

/**
 *	@description 说明:注册视图
 */
public class RegisterActivity extends BaseActivity{
	
	private EditText et_username, et_idcode, et_verificationcode, et_phone;
	private ImageView img_phone;
	private Button btn_verification, btn_register;
	/**
	 * Becomes true only when the server accepts the number in the field; every edit of the phone
	 * field resets it to false.
	 */
	private boolean bPhone = false;
	
	/** 计时器 */
	private Timer timer;
	private TimerTask task;
	/**
	 * Seconds left in the resend countdown; stopTimer puts it back to 60, so each new countdown
	 * starts from a full minute.
	 */
	private int recLen = 60; 

	@Override
	protected void initView() throws Exception {
		setTitle("注册账号");
		//[2]获取控件
		et_username = findViewById(R.id.et_username);
		et_idcode = findViewById(R.id.et_idcode);
		et_verificationcode = findViewById(R.id.et_verificationcode);
		et_phone = findViewById(R.id.et_phone);
		img_phone = findViewById(R.id.img_phone);
		btn_verification = findViewById(R.id.btn_verification);
		btn_register = findViewById(R.id.btn_register);
		
		// On every change the icon and flag are reset first, so a number edited after approval
		// must be checked again. Only a length of exactly 11 characters sends a check, and an
		// exception from sending is shown to the user rather than thrown.
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				img_phone.setImageResource(R.mipmap.public_error);
				bPhone = false;
				if(s.length() == 11){
					try {
						checkPhone();
					} catch (Exception e) {
						CLog.e(TAG, e.getMessage());
						showMsg(e.getMessage());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * @Title: checkPhone
	 * @Description: 手机号码输入检测
	 * @throws
	 */
	public void checkPhone() throws Exception {
		try {

			// [1]获取注册要提交的数据
			String params = setDate("checkphone");
			// Captured before sending, so the callback can tell whether the reply still belongs to
			// what is now in the field.
			final String phone = et_phone.getText().toString();
			// [2]提交至服务器
			HttpManager httpManager = new HttpManager(TAG,
					new HttpManager.CallBack() {
						@Override
						public void CallBack(String result) {
							if (!phone.equals(et_phone.getText().toString())) {
								return;//号码已改，此应答作废
							}
							if (result != null && !"".equals(result)) {
								try {
									ReturnResult returnResult = UitlBase.jsonToObject(result, ReturnResult.class);
									// A retcode of 0 is the only accepted answer; any other code
									// leaves bPhone false and shows the server's message, and a
									// parse failure shows the exception text.
									if(returnResult.getRetcode() == 0){
										img_phone.setImageResource(R.mipmap.public_yes);
										bPhone = true;
									}else{
										bPhone = false;
										showMsg(returnResult.getRetmsg());
									}
								} catch (Exception e) {
									showMsg(e.getMessage());
								}
							} else {
								btn_verification.setEnabled(true);
								showMsg("服务器繁忙，请稍后重试！");
							}
						}
					});
			String[] action = new String[1];
			httpManager.setAction("SHERP_SQCLOUDWEB/register/RegisterAction.action?");
			action[0] = params;
			httpManager.execute(action);

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * @Title: setDate
	 * @Description: 获取要提交至服务器的参数
	 * @return params 要提交的数据
	 * @throws
	 */
	private String setDate(String deal_type) throws Exception{
		// All three kinds start with type=register, the dealkind and the cellphone; only
		// "register" adds idcode, username and verify_code. An unknown kind returns an empty
		// string. Example: "checkphone" with 12345678901 typed gives
		// "type=register&dealkind=checkphone&cellphone=12345678901".
		StringBuffer params = new StringBuffer();
		try {

			if("checkphone".equals(deal_type)){
				params.append("type=register");
				params.append("&dealkind=" + deal_type);
				params.append("&cellphone=" + et_phone.getText().toString());
			}else if("getsmscode".equals(deal_type)){
				params.append("type=register");
				params.append("&dealkind=" + deal_type);
				params.append("&cellphone=" + et_phone.getText().toString());
			}else if("register".equals(deal_type)){
				params.append("type=register");
				params.append("&dealkind=" + deal_type);
				params.append("&cellphone=" + et_phone.getText().toString());
				params.append("&idcode=" + et_idcode.getText().toString());
				params.append("&username=" + et_username.getText().toString());
				params.append("&verify_code=" + et_verificationcode.getText().toString());
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return params.toString();
	}
	
	/**
	 * @Title: check
	 * @Description: 提交注册数据前先检查
	 * @return true
	 * @throws
	 */
	private boolean check(String deal_type) throws Exception {
		try {
			
			// The phone flag is checked for every kind, so an SMS code cannot be requested until
			// the phone check has succeeded. The field checks below run only for "register", in
			// the order code, name, ID, and stop at the first failure with its message.
			if(!bPhone){
				showMsg("您填写的手机号已存在或格式错误！");
				return false;
			}
			if("register".equals(deal_type)){
				if (et_verificationcode.getText().toString() == null
						|| "".equals(et_verificationcode.getText().toString())) {
					showMsg("请填写验证码！");
					return false;
				}
				// The code must be exactly 6 characters; "12345" fails here even though it is not
				// empty.
				if (et_verificationcode.getText().toString().length() != 6) {
					showMsg("验证码格式错误！");
					return false;
				}
				if (et_username.getText().toString() == null
						|| "".equals(et_username.getText().toString())) {
					showMsg("请填写真实姓名！");
					return false;
				}
				if (et_idcode.getText().toString() == null
						|| "".equals(et_idcode.getText().toString())) {
					showMsg("请填写身份证号码！");
					return false;
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return true;
	}
	
	/**
	 * @Title: stopTimer 
	 * @Description: 停止计数器
	 * @throws
	 */
	private void stopTimer(){
		// Both are cancelled and nulled so the next successful SMS reply builds a fresh Timer and
		// TimerTask, since a cancelled Timer or TimerTask cannot be scheduled again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		recLen = 60;
	}
	
	/**
	 * @Title: save_LoginInfo 
	 * @Description: 注册成功后保存登录信息
	 * @return savetype n/a
	 * @throws
	 */
	private int save_LoginInfo(Cpm_User cpm_User) throws Exception{
		try {
			
			// Keys come from string resources, inside the preferences file named by
			// R.string.pubinfo. commit writes before the caller opens the home page. The method
			// always returns 0 and signals failure only by throwing.
			SharedPreferences uinfo = getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
			SharedPreferences.Editor uinfoEdit = uinfo.edit();
			uinfoEdit.putInt(getString(R.string.userno), cpm_User.getUserno());
			uinfoEdit.putString(getString(R.string.username), cpm_User.getUsername());
			uinfoEdit.putString(getString(R.string.idcode), cpm_User.getIdcode());
			uinfoEdit.putString(getString(R.string.sex), cpm_User.getSex());
			uinfoEdit.putString(getString(R.string.cellphone), cpm_User.getCellphone());
			uinfoEdit.putString(getString(R.string.brief), cpm_User.getBrief());
			uinfoEdit.putString(getString(R.string.verify_token), cpm_User.getVerify_token());
			uinfoEdit.putString(getString(R.string.token_valid_time), cpm_User.getToken_valid_time());
			uinfoEdit.commit();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return 0;
	}
	
	/**
	 * @Title: send_verificationcodeView 
	 * @Description: 发送手机验证码
	 * @throws
	 */
	public void send_verificationcodeView(View view){
		try {
			
			if(check("getsmscode")){
				// [1]获取注册要提交的数据
				String params = setDate("getsmscode");
				// Disabled before sending so a second request cannot start. Every failure path in
				// the callback re-enables it, while success keeps it disabled until the countdown
				// reaches zero.
				btn_verification.setEnabled(false);
				// [2]提交至服务器
				HttpManager httpManager = new HttpManager(TAG, new HttpManager.CallBack() {
					@Override
					public void CallBack(String result) {
						if (result != null && !"".equals(result)) {
							try {
								ReturnResult returnResult = UitlBase.jsonToObject(result, ReturnResult.class);
								if(returnResult.getRetcode() == 0){
									
									showMsg("验证码发送成功！");
									//倒计时提示用户重新获取验证码
									if (timer == null) {
										timer = new Timer();
									}
									if (task == null) {
										task = new TimerTask() {
											@Override
											public void run() {
												// The timer thread must not touch views, so each
												// tick runs on the UI thread, decrementing recLen
												// and showing it. Starting from 60 the label reads
												// 59, 58 … down to 0 at one-second steps; at 0
												// stopTimer resets the count to 60 and the label is
												// replaced with the retry text.
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														recLen--;
														btn_verification.setText("" + recLen);
														if (recLen == 0) {
															stopTimer();
															btn_verification.setText("再次获取");
															btn_verification.setEnabled(true);
														}
													}
												});
												
											}
											
										};
									}
									// The first tick fires one second after scheduling, then every
									// second.
									timer.schedule(task, 1000, 1000);
								}else{
									showMsg(returnResult.getRetmsg());
									/** 计时器 */
									stopTimer();
									btn_verification.setText("再次获取");
									btn_verification.setEnabled(true);
								}
							} catch (Exception e) {
								btn_verification.setEnabled(true);
								showMsg(e.getMessage());
							}
						} else {
							btn_verification.setEnabled(true);
							showMsg("服务器繁忙，请稍后重试！");
						}
					}
				});
				String[] action = new String[1];
				httpManager.setAction("SHERP_SQCLOUDWEB/register/RegisterAction.action?");
				action[0] = params;
				httpManager.execute(action);
			}
		} catch (Exception e) {
			showMsg(e.getMessage());
		}
	}
	
	/**
	 * @Title: registerView 
	 * @Description: 注册
	 * @throws
	 */
	public void registerView(View view) throws Exception{
		try {
			
			if(check("register")){
				
				// [1]获取注册要提交的数据
				String params = setDate("register");
				// The button stays disabled and a progress dialog is shown while the request runs;
				// both callback branches dismiss the dialog and re-enable the button before
				// handling the reply.
				btn_register.setEnabled(false);
				// [2]提交至服务器
				dialogShow("注册中，请您耐心等待！");
				HttpManager httpManager = new HttpManager(TAG, new HttpManager.CallBack() {
					@Override
					public void CallBack(String result) {
						if (result != null && !"".equals(result)) {
							dismiss();
							btn_register.setEnabled(true);
							try {
								ReturnResult returnResult = UitlBase.jsonToObject(result, ReturnResult.class);
								if(returnResult.getRetcode() == 0){
									
									// The reply's data payload is converted to a user and saved
									// before the home page starts. finish() removes this screen,
									// so going back does not return to registration.
									Cpm_User cpm_User = UitlBase.ObjectToObject(returnResult.getData(), Cpm_User.class);
									save_LoginInfo(cpm_User);
									Intent intent = new Intent(RegisterActivity.this, HomePageActivity.class);
									startActivity(intent);
									finish();
								}else{
									showMsg(returnResult.getRetmsg());
								}
							} catch (Exception e) {
								showMsg(e.getMessage());
							}
						} else {
							dismiss();
							btn_register.setEnabled(true);
							showMsg("服务器繁忙，请稍后重试！");
						}
					}
				});
				String[] action = new String[1];
				httpManager.setAction("SHERP_SQCLOUDWEB/register/RegisterAction.action?");
				action[0] = params;
				httpManager.execute(action);
			}
		} catch (Exception e) {
			// If building or sending the request throws, the button is re-enabled before the
			// exception is passed to the caller.
			btn_register.setEnabled(true);
			throw new Exception(e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stopping the countdown here keeps timer ticks from updating the button after the screen
		// is destroyed.
		stopTimer();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}
}
