/*
 * Sends three kinds of signed, form-encoded POST requests to the payment server: listing payment
 * ways, submitting an order and querying an order's status. Each request builds a parameter map,
 * signs the unencoded values with SignUtils under the app key, URL-encodes the values that go into
 * the body, and posts through HttpUrlConnectionUtil. The HTTP outcome is relayed to the caller's
 * HttpResponseHandler as a Message by dealSuccessRequestResult or dealFailRequestResult. Errors
 * raised while building the request, such as JSON failures, are thrown to the caller instead.
 */
package com.bravitor.pay.net;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.pay.YdPay;
import com.bravitor.pay.common.SignUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * 是用Httputil实现网络访问的实现类
 *
 */
public class YdPayHttpUsage{


	/**
	 * 获取所有支付方式
	 * @param appID
	 * @param productNo
	 * @param amount
	 * @param appKey
	 * @param listener
	 * @throws Exception
	 */
	public static void getAllPayWay(String appID, String productNo, int amount, String appKey, final HttpResponseHandler listener) throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		JSONObject jsObj = new JSONObject();
		jsObj.put("productNo", productNo);
		jsObj.put("amount", amount);
		params.put("appID", appID);
		// The signature below is computed over the raw JSON text and ext string, while the body
		// carries their URL-encoded forms.
		params.put("json", ObjectUtil.urlEncode(jsObj.toString()));
		// getExtInfo is read here and again for the signature, and both reads must give the same
		// text for the sent ext to match what was signed.
		params.put("ext", ObjectUtil.urlEncode(YdPay.getInstance().getExtInfo()));
		params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appID, jsObj.toString(), YdPay.getInstance().getExtInfo(), appKey)));

		String httpResUrl = "https://pay.payservice.example/pay/getAllPayWay.do";

		// Both callbacks forward to the shared helpers below, so every request reports back
		// through the same two message shapes.
		HttpUrlConnectionUtil.postWithUrlEncodeInBody(httpResUrl, params, new HttpResponseListener() {
				@Override
				public void onSuccess(String response) {
					dealSuccessRequestResult(response, listener);
				}

				@Override
				public void onFail(int errorCode, String msg) {
					dealFailRequestResult(errorCode, msg, listener);
				}

		});
	}

	
	/**
	 * 成功
	 *
	 * @param response
	 * @param listener
	 */
	public static void dealSuccessRequestResult(String response, HttpResponseHandler listener) {
		// The handler tells results apart by what: CODE_SUCCESS, with the "response" key;
		// CODE_FAILURE, with the "errorCode" and "errorMsg" keys.
		Message msg = listener.obtainMessage();
		msg.what = HttpResponseHandler.CODE_SUCCESS;
		Bundle bundle = new Bundle();
		bundle.putString("response", response.toString());
		msg.setData(bundle);
		// The message is taken from and sent through the same listener object, so it is delivered
		// to that handler.
		listener.sendMessage(msg);
	}

	/**
	 * 失败
	 *
	 * @param errorCode
	 * @param errorMsg
	 * @param listener
	 */
	public static void dealFailRequestResult(int errorCode, String errorMsg, HttpResponseHandler listener) {
		Message msg = listener.obtainMessage();
		msg.what = HttpResponseHandler.CODE_FAILURE;
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", errorCode);
		bundle.putString("errorMsg", errorMsg);
		msg.setData(bundle);
		listener.sendMessage(msg);
	}
	
	/**
	 * 提交订单
	 * @param appId
	 * @param appKey
	 * @param orderNo
	 * @param userName
	 * @param productNo
	 * @param productName
	 * @param price
	 * @param payWay
	 * @param userpara
	 * @param userCoupon
	 * @param callBack
	 * @param listener
	 * @throws Exception
	 */
	public static void submitOrder(String appId, String appKey, String orderNo, String userName, String productNo, String productName, String price,
								   String payWay, String userpara, String userCoupon, String callBack, final HttpResponseHandler listener) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("orderNo", orderNo);
		jsonObj.put("userName",userName);
		jsonObj.put("productNo", productNo);
		jsonObj.put("productName", productName);
		jsonObj.put("amount", price);
		jsonObj.put("payWay", payWay);
		jsonObj.put("userpara", userpara);
		// The coupon key is sent only when a coupon is given; an empty string leaves it out of the
		// JSON and therefore out of the signed text.
		if(!userCoupon.isEmpty())
			jsonObj.put("userCoupon", userCoupon);
		jsonObj.put("callbackUrl", callBack);

		/**
		 * 从本地获取 角色信息
		 */
		String roleInfo = SharedPreferencesUtil.getStringValue("role_info", "");
		// Role info is stored locally as a JSON string. An empty value skips this block, and text
		// that is not valid JSON makes the JSONObject constructor throw, which leaves this method
		// before any request is sent.
		if (!TextUtils.isEmpty(roleInfo)){
			JSONObject jsonContent = new JSONObject(roleInfo);
			if (jsonContent.has("zoneid")){
				// The stored keys "zoneid" and "roleid" are sent under the names "zoneId" and
				// "roleId", and each is added only if present.
				jsonObj.put("zoneId", jsonContent.getString("zoneid"));
				Log.e("YD", "submitOrder zoneId:" + jsonContent.getString("zoneid"));
			}
			if (jsonContent.has("roleid")){
				jsonObj.put("roleId", jsonContent.getString("roleid"));
				Log.e("YD", "submitOrder roleId:" + jsonContent.getString("roleid"));
			}


		}
		// 增加 前台跳转 地址
		jsonObj.put("returnurl", "https://finish.payservice.example");
		// Serialised once and reused, so the JSON that is signed is exactly the JSON that is sent.
		String json = jsonObj.toString();
		params.put("appID", appId);
		params.put("json", ObjectUtil.urlEncode(json));
		params.put("ext", ObjectUtil.urlEncode(YdPay.getInstance().getExtInfo()));
		params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appId, json, YdPay.getInstance().getExtInfo(), appKey)));
		
		String httpResUrl = "https://pay.payservice.example/pay/submitOrder.do";
		HttpUrlConnectionUtil.postWithUrlEncodeInBody(httpResUrl, params, new HttpResponseListener() {
			@Override
			public void onSuccess(String response) {
				dealSuccessRequestResult(response, listener);
			}

			@Override
			public void onFail(int errorCode, String msg) {
				dealFailRequestResult(errorCode, msg, listener);
			}
		});
		
	}

	/**
	 * 查询订单状态
	 * @param appId
	 * @param appKey
	 * @param orderNo
	 * @param listener
	 * @throws Exception
	 */
	public static void orderResultQuery(String appId, String appKey, String orderNo, final HttpResponseHandler listener) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The nonce is part of the signed text: appId "A1", orderNo "O9" and nonce N give
		// "A1&O9&N", keyed with appKey plus "&".
		String  nonceStr = getRandomNumber();
		String signStr = appId + "&" + orderNo + "&" + nonceStr;

		params.put("appID", appId);
		// The order number and nonce are sent as given; only the signature is URL-encoded.
		params.put("orders", orderNo);
		params.put("nonceStr", nonceStr);
		// 对签名结果进行编码, 以免签名包含不允许URL出现的字符
		params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(signStr, appKey)));

		String httpResUrl = "https://pay.payservice.example/pay/query";
		HttpUrlConnectionUtil.postWithUrlEncodeInBody(httpResUrl, params, new HttpResponseListener() {
			@Override
			public void onSuccess(String response) {
				dealSuccessRequestResult(response, listener);
			}

			@Override
			public void onFail(int errorCode, String msg) {
				dealFailRequestResult(errorCode, msg, listener);
			}
		});

	}

	public static String getRandomNumber() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String dateStr = simpleDateFormat.format(date);
		Random random = new Random();
		// nextDouble lies in [0, 1), so the product spans [0, 90000) and the cast gives 0 to
		// 89999; adding 10000 yields 10000 to 99999.
		int rannum = (int) (random.nextDouble() * (99999 - 10000 + 1)) + 10000;// 获取5位随机数
		// The eight-digit yyyyMMdd day follows the random part, so the result is always 13 digits,
		// for example 12345 followed by the day string.
		return rannum + dateStr;
	}

}
