/*
 * Turns a response body into a typed result by parsing it as JSON and passing it to one of two
 * subclass hooks. processResponse reads the whole stream, decodes it as UTF-8, logs it and chooses
 * the JSONObject or JSONArray hook by the first character. Empty bodies, bodies starting with any
 * other character, and JSON or I/O errors all surface as ServerApiException. The no-argument and
 * URL-only constructors default to a null URL and the POST method.
 */
package com.arellomobile.android.anlibsupport.network;

import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.common.Utils;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsJsonRequest<Result> extends AbsRequest<Result>
{
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public AbsJsonRequest()
	{
		this(null);
	}
	
	public AbsJsonRequest(String url)
	{
		this(url, RequestInfo.Method.POST);
	}
	
	public AbsJsonRequest(String url, RequestInfo.Method method)
	{
		super(url, method);
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected Result processResponse(InputStream inputStream) throws ServerApiException
	{
		Result result = null;
		
		try
		{
			String json = "";
			byte[] buff = Utils.streamToBytes(inputStream);
			
			try
			{
				json = new String(buff, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Falls back to the platform's default charset.
				json = new String(buff);
			}
			
			SysLog.df("Network", json);
			
			if (!TextUtils.isEmpty(json))
			{
				// Only the first character is inspected, so a body with leading whitespace is
				// rejected as having no JSON data.
				if (json.charAt(0) == '{')
				{
					JSONObject jsonObjRes = new JSONObject(json);
					result = readJson(jsonObjRes);
				}
				else if (json.charAt(0) == '[')
				{
					JSONArray jsonArray = new JSONArray(json);
					result = readJson(jsonArray);
				}
				else
					throw new ServerApiException("No JSON data recieved");
			}
			else
				throw new ServerApiException("No JSON data recieved");
		}
		catch (JSONException e)
		{
			throw new ServerApiException(e);
		}
		catch (IOException e)
		{
			throw new ServerApiException(e);
		}
		
		return result;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	protected abstract Result readJson(JSONObject jsonObject) throws ServerApiException,
			JSONException;
	
	protected abstract Result readJson(JSONArray jsonArray) throws ServerApiException,
			JSONException;
	
}
