/*
 * Stores log text in one file, named at construction, in the app's internal files directory.
 * writeLog replaces the whole file with a string, appendLog adds one JSON object per line, and
 * readLog returns the contents. Each method does nothing, or returns null, when the context is
 * null or the file name is empty.
 */
package com.evrovan.passportsdk.logbase;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SDKLog {
	private String mFileName;
	private Context mContext;
	
	public static final String FILE_CHARSET="UTF-8";
	public static final String MSG_DIVISION="-_-";
	public static final String STRUCT_DIVISION=">_<";
	
	
	public SDKLog(Context context,String fileName) {
		mContext=context;
		mFileName=fileName;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public String getFileName(){
		return mFileName;
	}

	public String readLog(){
		if (mContext==null||TextUtils.isEmpty(mFileName))return null;
		
		// This is the directory openFileInput uses, so the existence check is made on the same
		// file that is then opened.
		File readFile=new File(mContext.getFilesDir(), mFileName);
		if (!readFile.exists())return null;
		
		StringBuilder sb=new StringBuilder();
		String str=null;
		try {
			FileInputStream fis = mContext.openFileInput(mFileName);
			InputStreamReader isr = new InputStreamReader(fis, FILE_CHARSET);
			BufferedReader br = new BufferedReader(isr);
			// Reading stops at the first empty line or at end of file, and each kept line is
			// rejoined with \r\n; lines "a" and "b" give "a\r\nb\r\n".
			while (!TextUtils.isEmpty(str = br.readLine())){
				sb.append(str+"\r\n");
			}
			br.close();
			isr.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return sb.toString();
	}
	
	public void writeLog(String log){
		if (mContext==null||TextUtils.isEmpty(mFileName))return;
		if (log==null)return;
		
		try {
			byte[] data=	log.getBytes(FILE_CHARSET);
			// Without MODE_APPEND the file is truncated, so entries added earlier by appendLog are
			// lost.
			FileOutputStream fos = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void appendLog(JSONObject jo){
		if (mContext==null||TextUtils.isEmpty(mFileName))return;
		if (jo==null)return;
		
		try {
			// Each entry takes one line, which matches the line-by-line read in readLog.
			byte[] data=	(jo.toString()+"\r\n").getBytes(FILE_CHARSET);			
			FileOutputStream fos = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE|Context.MODE_APPEND);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ;		
		}
	

}
