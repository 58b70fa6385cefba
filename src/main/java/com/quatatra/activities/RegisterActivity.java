/*
 * Registration screen that validates the account, name, passwords, mobile number and SMS code,
 * then posts a registration request. The code button leads to getSMSws. On success it records the
 * number in mobilestr and the send time in startTime, and starts a one-second countdown through
 * handler and runnable. btnregister later requires the mobile field to still equal mobilestr and
 * the code to be under four minutes old. isDisable blocks new code requests while one is pending
 * or counting down. After registering, the returned user is cached under "USER" and
 * RegisterSucceedActivity_ opens; openProgerss and closeDlg share proDialog.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.threepart.pay.Base64;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.quatatra.utils.Md5Encrypt;
import com.quatatra.widget.AdiEditText;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(value=R.layout.activity_register_layout)
public class RegisterActivity extends BaseActivity{

	@ViewById AdiEditText buAccount,buName,buMobile,buPassword,checknum,buPassword2;@ViewById Button btnchecknum;
	@ViewById TextView titleName,btnLeft,btnRight;
	/**
	 * OUTTIME is 4*60*1000 = 240000 ms, the age limit of an SMS code measured from startTime;
	 * mobilestr holds the number the last code was sent to and stays empty until one is sent.
	 */
	ProgressDialog proDialog;String mobilestr="";long startTime=0l;long OUTTIME=4*60*1000;boolean isDisable=false;
	int count=60;Handler handler=new Handler();
	/**
	 * Countdown tick, posted each second once a code is sent: from count 60 the first tick shows
	 * 59, and the sixtieth tick reaches 0, restores the button's background and text, clears
	 * isDisable and resets count to 60 for the next request.
	 */
	Runnable  runnable=new  Runnable() {  
	        @Override  
	        public void run() {  
	            count--;  
	            if(count==0){
	                  btnchecknum.setBackgroundResource(R.drawable.check_bg_icon);
	                  btnchecknum.setText("获取验证码");isDisable=false;count=60;
	            }else{
	            	btnchecknum.setText(count+"秒后重发");
		            // Reposts itself only while count is above zero, so the chain ends by itself
		            // after 60 ticks.
		            handler.postDelayed(this, 1000);
	            }
	           
	        }  
	    };

	/**
	 * 初始化控件
	 */
	@AfterViews 
	void init(){
		EasyRongApplication.addActivity(this);
		titleName.setText("注册信息");
		btnRight.setVisibility(View.GONE);
	}
	@UiThread void openProgerss(String title, String msg){
		if(proDialog==null)
			proDialog = ProgressDialog.show(RegisterActivity.this, title, msg, true, false);
    }
    @Override
    protected void onDestroy() {
    	// Drops a pending tick so runnable never touches btnchecknum after the activity is
    	// destroyed.
    	handler.removeCallbacks(runnable);
    	super.onDestroy();
    }
    /**
     * Nulling the field makes repeated calls harmless and lets openProgerss show a new dialog
     * later.
     */
    @UiThread void closeDlg(){
    	if(proDialog!=null){
    		proDialog.dismiss();
    		proDialog=null;
    	}
    }
    
    /**
   	 * 返回【按钮】的 点击事件
   	 */
   	@Click void btnLeft() {
   		finish();
   	}
   	
   	/**
   	 * 用户服务协议
   	 */
   	@Click void btnserviceweb() {
   		if( !ADIWebUtils.isConnect(getApplicationContext()) ){
   			ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
			return;
   		}
   		Intent intent = new Intent();
		intent.setClass(this, RegisterServiceWebActivity_.class);
		startActivity(intent);
   	}
   	
   	
   	/**
   	 * 注册确定按钮
   	 */
   	@Click void btnregister() {
   		if( !ADIWebUtils.isConnect(getApplicationContext()) ){
   			ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
			return;
   		}
   		
   		// Checks run in a fixed order and stop at the first failure with one toast; nvl keeps null
   		// text from failing the trim.
   		if( ADIWebUtils.nvl(buAccount.getText()).trim().equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(), "请先输入帐户名");
			return;
   		}
   		
   		if( ADIWebUtils.nvl(buName.getText()).trim().equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(), "请先输入姓名");
			return;
   		}
   		
   		if( !ADIWebUtils.regexCode1(ADIWebUtils.nvl(buAccount.getText()).trim()) ){
   			ADIWebUtils.showToast(getApplicationContext(), "请输入4~20位中文+英文+数字的帐户名");
			return;
   		}
   		
   		// regexCode2 works the other way round: a true result rejects the account.
   		if( ADIWebUtils.regexCode2(ADIWebUtils.nvl(buAccount.getText()).trim()) ){
   			ADIWebUtils.showToast(getApplicationContext(), "帐户名不能为纯数字");
			return;
   		}
   		
   		if( !ADIWebUtils.regexName(ADIWebUtils.nvl(buName.getText()).trim()) ){
   			ADIWebUtils.showToast(getApplicationContext(), "请输入2~24位字母+中文的姓名");
			return;
   		}
   		
   		// Passwords are compared untrimmed, unlike account and name.
   		if( ADIWebUtils.nvl(buPassword.getText()).equals("") || ADIWebUtils.nvl(buPassword2.getText()).equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(), "请输入密码并输入确认密码");
			return;
   		}
   		
   		if( !ADIWebUtils.nvl(buPassword.getText()).equals(ADIWebUtils.nvl(buPassword2.getText())) ){
   			ADIWebUtils.showToast(getApplicationContext(), "请保持确实确认密码一致");
			return;
   		}
   		
   		// Only buPassword2 goes through regexPwd, which covers both because the two fields were
   		// just shown equal.
   		if( !ADIWebUtils.regexPwd(ADIWebUtils.nvl(buPassword2.getText())) ){
   			ADIWebUtils.showToast(getApplicationContext(), "请输入长度为6~20的密码");
			return ;
   		}
   		
   		if( ADIWebUtils.nvl(buMobile.getText()).equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(), "请先输入手机号");
			return;
   		}
   		if( ADIWebUtils.nvl(checknum.getText()).equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(),"请点击获取并输入验证码");
			return;
   		}
   		// the code itself is checked by the server, with the registration
   		if( !ADIWebUtils.nvl(buMobile.getText()).equals(mobilestr) ){
   			ADIWebUtils.showToast(getApplicationContext(),"手机号或验证码不匹配，请重新获取");
			return;
   		}
   		
   		// A press 240001 ms after startTime exceeds OUTTIME and is refused.
   		if((System.currentTimeMillis()-startTime)>OUTTIME){
			ADIWebUtils.showToast(getApplicationContext(),"验证码已经超时，请重新获取");
			return;
   		}
   		// The dialog opened here is closed by registerWS when channelId is missing, or by its
   		// request callbacks.
   		openProgerss("",getString(R.string.loaddialog_txt));
   		registerWS();
   	}
   	@Click void btnchecknum() {
   		if( !ADIWebUtils.isConnect(getApplicationContext()) ){
   			ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
			return;
   		}
   		String  mobile=ADIWebUtils.nvl(buMobile.getText());
   		if( mobile.equals("") ){
   			ADIWebUtils.showToast(getApplicationContext(), "请先输入手机号");
			return;
   		}		
   		// While isDisable is true (request in flight or countdown running) presses are ignored
   		// without a message.
   		if(!isDisable){
   			btnchecknum.setText("验证手机号中...");
   			getSMSws(mobile);
   		}
   	}
   	private void getSMSws(final String mobile){
   		// Set before the request starts so a second press cannot send another SMS before the reply
   		// arrives.
   		isDisable=true;
   		Map<String,Object> param = new HashMap<String, Object>();
   			param.put("mobile", mobile);
   			param.put("type", "1");
		NetworkComm.getInsatance(RegisterActivity.this).requestPost(NetworkConst.SMS_FETCH,param, 
				new MyRequestCallBack() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.d("----responseInfo-------",responseInfo.result);
                try {
                	Gson gson = new Gson();
          			// The reply is parsed into a generic map; a missing or empty "error" means the
          			// code was sent.
          			Map<String,Object> result = gson.fromJson(responseInfo.result, Map.class);
          			String error=ADIWebUtils.nvl(result.get("error"));
          			if("".equals(error)){
          				// Starts the countdown and records the number and time that btnregister
          				// checks; isDisable stays true until the countdown ends.
          				RegisterActivity.this.handler.postDelayed(runnable, 1000);
	        			RegisterActivity.this.btnchecknum.setBackgroundColor(getResources().getColor(R.color.jgray));
	        			mobilestr=mobile;
	        			startTime=System.currentTimeMillis();
	        		}else if("2".equals(error)){
	        			ADIWebUtils.showToast(getApplicationContext(), "手机号码已存在");
	        			btnchecknum.setText("获取验证码");isDisable=false;
	        		}else{
	        			ADIWebUtils.showToast(getApplicationContext(), "信息发送失败"); 
	        			btnchecknum.setText("获取验证码");isDisable=false;
	        		}
			    } catch (Exception e) {
			    	ADIWebUtils.showToast(getApplicationContext(), "信息发送失败"); 
			    	e.printStackTrace();
			    	btnchecknum.setText("获取验证码");isDisable=false;
				}finally{
					// btnchecknum opens no dialog, so this normally finds proDialog null and does
					// nothing.
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.e("----msg-------",msg.toString()+"---e---"+ e.toString());
				ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
				// The network failure path also re-enables the button so the user can retry.
				btnchecknum.setText("获取验证码");isDisable=false;
				closeDlg();
			}
		});
   	}
   	
   	void registerWS(){
   		
   		Map<String,Object> inputMap = new HashMap<String, Object>();
   		// The name, account and password entries from copyProperties are overwritten below, so the
   		// values sent for them come from the following lines.
   		Map<String,String> param = BeanParser.copyProperties(inputMap,
   				new String[]{"ebuser.buAccount","ebuser.buPassword","ebuser.buName","ebuser.buMobile"},
   				new Object[]{buAccount,buPassword2,buName,buMobile});
   		
   		String nametmp = ADIWebUtils.nvl( buName.getText() ).trim();
   		String acctmp = ADIWebUtils.nvl( buAccount.getText() ).trim();
   		
   		try {
			// Name and account are sent as Base64 of their trimmed UTF-8 bytes.
			param.put("ebuser.buName", ADIWebUtils.nvl( Base64.encode(nametmp.getBytes("UTF-8")) ));
			param.put("ebuser.buAccount", ADIWebUtils.nvl( Base64.encode(acctmp.getBytes("UTF-8")) ));
		} catch (UnsupportedEncodingException e1) {
			closeDlg();
			e1.printStackTrace();
		}
   		
   		
   		
   		// channelId comes from aCache; with no stored value the registration is dropped with a
   		// network-error toast and the dialog closed.
   		String channelId =ADIWebUtils.nvl(aCache.getAsString("channelId"));
   				
   		if(channelId.equals("")){
			ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
			closeDlg();
			return;
   		}
		param.put("channelId", channelId);
		param.put("checknum", ADIWebUtils.nvl(checknum.getText()));
		param.put("vtype", "1");
		param.put("ebuser.buUserType", "1");
		// The password is sent as the MD5 of buPassword; this equals the hash of buPassword2
		// stored on success, since the fields were checked equal.
		param.put("ebuser.buPassword",ADIWebUtils.nvl( Md5Encrypt.md5(ADIWebUtils.nvl(buPassword.getText())) ));
		// 只记录参数名，不记录密码等内容
		Log.d("----responseInfo-------",param.keySet().toString());
		NetworkComm.getInsatance(RegisterActivity.this).requestPost(NetworkConst.REGISTER, param, 
				new MyRequestCallBack() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                	Gson gson = new Gson();
                	// error is read apart from the User mapping, defaulting to "" when absent; an
                	// empty value means success.
                	String  error=JSONUtils.getString(responseInfo.result, "error", "");
                	User user =  gson.fromJson(responseInfo.result, User.class);
                	Log.d("WsLoginCallback--->",gson.toJson(user)+"");
              		if("".equals(ADIWebUtils.nvl(error))){
              			 // Keeps the trimmed account as login name and the MD5 password with the
              			 // user, cached under "USER" for later screens.
              			 user.setLoginName(ADIWebUtils.nvl(buAccount.getText()).trim());  
                    	 user.setPassword(ADIWebUtils.nvl(Md5Encrypt.md5(ADIWebUtils.nvl(buPassword2.getText())))); 
                    	 aCache.put("USER",user);
                    	 Intent intent = new Intent();
				   		 intent.setClass(RegisterActivity.this, RegisterSucceedActivity_.class);
				   		RegisterActivity.this.startActivity(intent);
						 // finish removes the form, so going back from the success screen does not
						 // return here.
						 RegisterActivity.this.finish();
              		}else if(error.equals("2")){
              			ADIWebUtils.showToast(getApplicationContext(), "账号已存在，请输入其他账号");
						closeDlg();
			    	}else{
			    		ADIWebUtils.showToast(getApplicationContext(), "注册失败,请重试");
						closeDlg();
                	}
			    } catch (Exception e) {
			    	ADIWebUtils.showToast(getApplicationContext(), "注册失败,请重试");
			    	e.printStackTrace();
				}finally{
					// Runs on every path, so the closeDlg calls in the branches above are repeats,
					// which closeDlg allows because it nulls proDialog.
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				// Transport failures leave the form filled in so the user can retry.
				Log.e("----msg-------",msg.toString()+"---e---"+ e.toString());
				ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
				closeDlg();
			}
		});
   	}
}
