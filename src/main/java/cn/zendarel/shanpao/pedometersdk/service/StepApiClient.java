package cn.zendarel.shanpao.pedometersdk.service;

import android.content.Context;

import cn.zendarel.shanpao.pedometerlib.callback.ResposeCallBack;
import cn.zendarel.shanpao.pedometerlib.utils.PLog;
import cn.zendarel.shanpao.pedometerlib.utils.PhoneUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StepApiClient {
	private static String deviceUuid="";
	private static String phoneNumber="";
	
	public static String readResponse(InputStream inputStream) {  
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
	    byte[] buffer = new byte[1024];  
	    int len;  
	    try{
	    	while ((len = inputStream.read(buffer)) != -1) {  
	    		byteArrayOutputStream.write(buffer, 0, len);  
	    	}  
	    } catch (IOException e) {  
	    }  
	   
	    byte[] data = byteArrayOutputStream.toByteArray();  
	    String resultStr=new String(data);
	    return AesCipher.decrypt(resultStr);  
	}
	
	public static StringBuffer buildQuery(Map<String, String> params,String charset) {
		StringBuffer query=new StringBuffer();
		try {
            //拼接参数
            Set<Map.Entry<String, String>> set = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            Map.Entry<String, String> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                query.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue())
                        .append("&");
            }
            query.deleteCharAt(query.length() - 1);
        } catch (Exception e) {
        }
		return query;
	}
	
	public static void startDataReporting(final Context context, final String userId, final String channelNo){
		deviceUuid=PhoneUtil.getPhoneUUID(context);
		phoneNumber=PhoneUtil.getPhoneNumber(context);
		writeLog(context,"136",userId,channelNo);
		Random random = new Random();
		int delaySec=random.nextInt(3);
		TimerTask task = new TimerTask(){    
		    public void run() {    
		    	writeLogWithFollowUp(context, userId, channelNo);
		    }    
		};
		Timer timer = new Timer();
		timer.schedule(task, (delaySec+1)*1000);
	}
	
	public static void downloadFile(String urlstr,File localfile){
	    try {
	    	saveUrlToFile(urlstr, localfile);
        }
        catch (IOException e) {
        	PLog.p("download IOException");
        }
	}
	
	public static void queryArithmeticVersion(String packageName,String appKey,int sdkVersion,int arithmeticVersion,ResposeCallBack responseCallBack){
		String urlPath="http://pedometer-api.example:28080";
		String requestData="{\"cmd\":\"arithmeticVersionService\",\"package_name\":\""+packageName+"\",\"app_key\":\""+appKey+"\",\"sdk_version\":\""+sdkVersion+"\",\"platform\":\"1\",\"opt\":\"getArithmeticVersion\","
				+ "\"arithmetic_version\":\""+arithmeticVersion+"\"}";
		postRequest(urlPath, requestData, responseCallBack);
	}
	
	private static void postRequest(final String urlPath,final String requestData,final ResposeCallBack responseCallBack){
		new Thread(new Runnable()  
   	 	{  
            public void run()  
            {  
            	try{
            		PLog.p("urlPath =="+urlPath);
            		PLog.p("requestData =="+requestData);
            		Map<String, String> params=new HashMap<String, String>();
            		String apiData=AesCipher.encrypt(requestData);
            		apiData=URLEncoder.encode(apiData,"UTF-8");
            		params.put("APIDATA", apiData);
            		params.put("api_version", "0_1");
            		StringBuffer query=buildQuery(params, "UTF-8");
            		byte[] data = query.toString().getBytes(); 
            		URL url =new URL(urlPath);  
            		HttpURLConnection httpURLConnection =(HttpURLConnection)url.openConnection();   
            		httpURLConnection.setConnectTimeout(3000);     //设置连接超时时间  
            		httpURLConnection.setDoInput(true);                  //打开输入流，以便从服务器获取数据  
            		httpURLConnection.setDoOutput(true);                 //打开输出流，以便向服务器提交数据  
            		httpURLConnection.setRequestMethod("POST");     //设置以Post方式提交数据  
            		httpURLConnection.setUseCaches(false);		//使用Post方式不能使用缓存  
            		//设置请求体的类型是文本类型  
            		httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
            		//设置请求体的长度  
            		httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length)); 
            		httpURLConnection.setRequestProperty("sys_type", PhoneUtil.getPlatformSystem());  
            		httpURLConnection.setRequestProperty("sys_version", PhoneUtil.getPlatformVersion()); 
            		httpURLConnection.setRequestProperty("pc_type", PhoneUtil.getPhoneBrand()); 
            		httpURLConnection.setRequestProperty("uuid", deviceUuid);
            		httpURLConnection.setRequestProperty("phone", phoneNumber);
            		//获得输出流，向服务器写入数据  
            		OutputStream outputStream =httpURLConnection.getOutputStream();  
            		outputStream.write(data);  
            		outputStream.close();
            		int response =httpURLConnection.getResponseCode();            //获得服务器的响应码  
            		PLog.p("resposeCode =="+response);
            		if(response == HttpURLConnection.HTTP_OK) {  
            			InputStream inputStream =httpURLConnection.getInputStream();  
            			String resultJson = readResponse(inputStream);
            			inputStream.close();
            			PLog.p("success resultJson="+resultJson);
            			if(responseCallBack!=null && resultJson!=null){
            				JSONObject json=new JSONObject(resultJson);
            				int responseCode=json.getInt("result");
            				if(responseCode==10000){
            					responseCallBack.onSuccess(json.getInt("result"), json.getString("data"));
            				}else{
            					responseCallBack.onFailure(responseCode, json.getString("result_err_msg"));
            				}
            			}
            		}else{  
            			if(responseCallBack!=null){
            				responseCallBack.onFailure(response, "service error");
            				PLog.p("fail resposeCode="+response);
            			}
            		}
            	} catch (Exception e) {  
            		if(responseCallBack!=null){
    					responseCallBack.onFailure(90000, "Network Error");
    				}
            	}  
            }  
		}).start();  
	}
	
	public static void queryThirdStepData(String packageName,String appKey,String guestId,long startTime,long endTime,ResposeCallBack responseCallBack){
		String urlPath="http://pedometer-api.example:28080";
		String requestData="{\"cmd\":\"queryThirdStepDataService\",\"package_name\":\""+packageName+"\",\"app_key\":\""+appKey+"\",\"startTime\":\""+startTime+"\",\"guest_id\":\""+guestId+"\","
				+ "\"opt\":\"queryThirdStepData\",\"endTime\":\""+endTime+"\"}";
		postRequest(urlPath, requestData, responseCallBack);
	}
	
	public static void getSdkGuestUserId(String packageName,String appKey,String imei,String uuid,ResposeCallBack responseCallBack){
		String urlPath="http://pedometer-api.example:28080";
		String requestData="{\"cmd\":\"sdkGuestService\",\"package_name\":\""+packageName+"\",\"app_key\":\""+appKey+"\",\"imei\":\""+imei+"\",\"opt\":\"getSdkGuestUserId\","
				+"\"uuid\":\""+uuid+"\"}";
		postRequest(urlPath, requestData, responseCallBack);
	}
	
	public static void uploadSdkStep(String packageName,String appKey,String thirdUserId,String thirdPhone,String guestId,String syncTime,String stepNum,String useCalorie,String useTime,ResposeCallBack responseCallBack){
		String urlPath="http://pedometer-api.example:28080";
		String requestData="{\"cmd\":\"sdkStepUploadService\",\"package_name\":\""+packageName+"\",\"app_key\":\""+appKey+"\",\"third_user_id\":\""+thirdUserId+"\",\"guest_id\":\""+guestId+"\",\"sync_time\":\""+syncTime+"\","
						+"\"step_num\":\""+stepNum+"\",\"use_calorie\":\""+useCalorie+"\",\"use_time\":\""+useTime+"\",\"opt\":\"uploadSdkStep\",\"third_phone\":\""+thirdPhone+"\"}";
		postRequest(urlPath, requestData, responseCallBack);
	}

	// equipModel and equipSystemVersion are accepted but not sent
	public static void uploadSdkData(
			String packageName, String appKey,
			String deviceModel, String equipModel,
			String equipSystemVersion, String osVersion,
			String sdkVersionCode, String sdkAlgorithmCode,
			String deviceChannel, String deviceIdUuid,
			String imei, String guestId,
			String startTime,
            ResposeCallBack responseCallBack
    ){
		String urlPath="http://pedometer-api.example:28080";
		String requestData="{"

                +"\"cmd\":\"sdkUploadDataService\","
                +"\"package_name\":\""+packageName+"\","
                +"\"app_key\":\""+appKey+"\","
                +"\"equip_brand\":\""+deviceModel+"\","
                +"\"product_version\":\""+osVersion+"\","
                +"\"sdk_version\":\""+sdkVersionCode+"\","
                +"\"arithmetic_version\":\""+sdkAlgorithmCode+"\","
                +"\"channel_no\":\""+deviceChannel+"\","
                +"\"uuid\":\""+deviceIdUuid+"\","
                +"\"imei\":\""+imei+"\","

                +"\"start_time\":\""+startTime+"\","
                +"\"guest_id\":\""+guestId+"\","

                +"\"opt\":\"uploadData\""
                +"}";
		postRequest(urlPath, requestData, responseCallBack);
	}
	
	//event type log
	private static final String[] EVENT_CODES={"1","1,6","1,7","1,8","1,10","2","2,19","2,20","2,21","2,22"};
	
	private static void writeLogWithFollowUp(final Context context,final String userId,final String channelNo){
		Random random = new Random();
		int delaySec=random.nextInt(3);
		int eventIndex=random.nextInt(EVENT_CODES.length);
		final String eventCode = EVENT_CODES[eventIndex];
		final String[] eventList=eventCode.split(",");
		final String firstEventCode=eventList[0];
		writeLog(context, firstEventCode, userId, channelNo);
		if(eventList.length==2){
			TimerTask task = new TimerTask(){
			    public void run() {    
			    	writeLog(context, eventList[1], userId, channelNo);
			    }    
			};
			Timer timer = new Timer(); 
			timer.schedule(task, (delaySec+1)*1000);
		}
	}
	//channelNo:渠道号
	private static void writeLog(final Context context,final String eventCode,String userId,String channelNo){
		String urlPath = "http://pedometer-api.example:28080";
    	String clickTime=System.currentTimeMillis()/1000+"";
    	String extra="{'usercenter_uid':'','usercenter_passid':'','imei':'"+PhoneUtil.getDeviceId(context)+"','imsi':'"+PhoneUtil.getDeviceIMSI(context)+"'}";
		String requestData="{\"user_id\":\""+userId+"\",\"click_time\":\""+clickTime+"\",\"uuid\":\""+deviceUuid+"\",\"phone\":\""+phoneNumber+"\","
				+"\"channel_no\":\""+channelNo+"\",\"area_id\":\""+eventCode+"\",\"source\":\"2\",\"cmd\":\"sdkWriteLogService\","
				+"\"opt\":\"sdkWriteLog\",\"ev_type\":\""+eventCode+"\",\"extra\":\""+extra+"\"}";
		postRequest(urlPath, requestData, new ResposeCallBack() {
			@Override
			public void onSuccess(int code, String message) { 
				PLog.p("onSuccess  dot_data="+eventCode);
			}
			@Override
			public void onFailure(int code, String message) {
				PLog.p("onFailure  dot_data");
			}
        });
	}
	
	public static void saveUrlToFile(String urlstr, File localfile) throws IOException {
        if (urlstr.endsWith("apk") || urlstr.endsWith("so")) {
        	URL url = new URL(urlstr);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	connection.setConnectTimeout(3000);
        	connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        	InputStream in = connection.getInputStream();
        	byte[] bytes = readAllBytes(in);
        	if(localfile.exists()){
        		localfile.delete();
        	}
        	FileOutputStream outputStream = new FileOutputStream(localfile);
			outputStream.write(bytes);
			if (outputStream != null) {
				outputStream.close();
			}
			if (in != null) {
				in.close();
			}
        }
    }
	
	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		final int bufLen = 1024;
		byte[] buf = new byte[bufLen];
		int readLen;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
			outputStream.write(buf, 0, readLen);
		outputStream.close();
		return outputStream.toByteArray();
	}
}
