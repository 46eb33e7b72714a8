/*
 * Fans each event out to channel statistic objects that init(Activity) builds by reflection from
 * the configured list plus "Calrevia", then gates every other channel per event. init also replays
 * stored user info and calls requestEventList, which loads cached lists and starts a background
 * thread that refreshes them and sets requestConfigResponseCode. needReport reads that list and
 * code on each event call, so gating can change once the thread finishes. Before init the map is
 * empty, so event calls reach no channel and onEventCustomize returns early.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Context;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.IStatistic;
import com.calrevia.sdkbase.util.DevicesUtils;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fans each statistic event out to the channel SDKs listed in the config. The "Calrevia" channel
 * always receives events; other channels are gated by the event list the server sends.
 */
public class CalreviaStatistics implements IStatistic {

	/**
	 * Storage keys in CalreviaConf for the two event lists, kept as comma-joined strings that
	 * requestEventList splits back.
	 */
	private static final String STATISTIC_EVENT_LIST_KEY = "statisticEventList";
	private static final String STATISTIC_EXTRA_EVENT_LIST_KEY = "statisticExtraEventList";

	/**
	 * Application context from the last init(Activity) call; the background request uses it to
	 * check the network.
	 */
	private static Context sContext;

	/**
	 * Channel name to loaded instance; only non-null instances are put, and HashMap iteration
	 * gives no fixed order between channels.
	 */
	private Map<String, IStatistic> statisticMap = new HashMap<>();
	/**
	 * Event names allowed for non-"Calrevia" channels; null means no list is known, so needReport
	 * falls back to requestConfigResponseCode.
	 */
	private List eventList;
	/**
	 * Events the three-argument onEventCustomize may send; null lets only "login_result" through.
	 */
	private List extraEventList;
	private boolean isInit = false;
	private HashMap<String,String> extraInfo = new HashMap<>();
	/**
	 * 300 until the first request finishes, then 200, 404, 408, 500, 101 or 501 as set in
	 * requestEventList and getEventList; needReport passes unlisted events on 300 and 408 only.
	 */
	private int requestConfigResponseCode = 300;

    /**
     * Channel names accepted from the configured list, each mapped to the class loaded by
     * reflection; a name missing here is logged and skipped.
     */
    private static LinkedHashMap<String, String> classNameMap = new LinkedHashMap<String, String>() {
		{
			put("GDT","com.calrevia.sdk.gdt.GdtStatisticImpl");
			put("OceanEngine","com.calrevia.sdk.oceanengine.OceanengineStatisticImpl");
			put("KuaiShou","com.calrevia.sdk.kuaishou.KuaishouStatisticImpl");
			put("MiniSDK","com.calrevia.sdk.mini.MiniSDKStatisticImpl");
			put("Calrevia","com.calrevia.sdk.statistic.CalreviaStatisticImpl");
		}
	};

	private static final CalreviaStatistics instance = new CalreviaStatistics();

	public static CalreviaStatistics getInstance() {
		return instance;
	}

	@Override
	public void init(Context context, String unused) {}

	public void init(Activity activity) {
		// Taken before the isInit check, so each call refreshes the context even when setup is
		// skipped.
		sContext = activity.getApplicationContext();
		// 防止 init 多次初始化
		if (isInit) {return;}

		String statisticListStr = CalreviaConf.getInstance().getStatisticSdkList(activity);
		// Wrapped in an ArrayList because Arrays.asList is fixed-size and the add below would
		// throw; "GDT;KuaiShou" gives [GDT, KuaiShou, Calrevia].
		List<String> types = new ArrayList<>(Arrays.asList(statisticListStr.split(";")));
		types.add("Calrevia");

		for (String type : types) {
			if (!classNameMap.containsKey(type)) {
				JoyLogger.w(CalreviaStatistics.class,"init() 统计渠道未定义：" + type);
				continue;
			}
			// Skips a name already loaded, such as "Calrevia" listed in the config and also
			// appended above.
			if (statisticMap.containsKey(type) && statisticMap.get(type) != null) continue;
			String className = classNameMap.get(type);
			JoyLogger.i(CalreviaStatistics.class,"init() -> get class:" + className);
			// A class that cannot be loaded gives null, and that channel is left out of the map.
			IStatistic statistic = getStatisticSDK(activity, className);
			if (statistic != null) {
				statistic.init(activity,"");
				statisticMap.put(type,statistic);
			}
		}

		// Info given to setUserInfo before init reached no channel, since the map was empty then;
		// it is sent here as one merged map.
		if (!extraInfo.isEmpty()){
			for (IStatistic statistic : statisticMap.values()) {
				statistic.setUserInfo(extraInfo);
			}
		}

		requestEventList();// 上报事件时使用异步请求方式，故此时从本地缓存获取。
		isInit = true;
	}

	/**
	 * Loads the cached lists first so gating works at once. The background request then replaces
	 * them. If the request fails, the cached lists stay in use.
	 */
	private void requestEventList() {
		// 先读取本地缓存的事件列表
		String listStr = CalreviaConf.getInstance().readString(STATISTIC_EVENT_LIST_KEY);
		// With no cached list, gating falls back on requestConfigResponseCode, which is 300 on
		// first run, so events pass until the request ends.
		if (listStr == null || "".equals(listStr)) {
			eventList = null;
		} else {
			eventList = Arrays.asList(listStr.split(","));
		}
		String extraListStr = CalreviaConf.getInstance().readString(STATISTIC_EXTRA_EVENT_LIST_KEY);
		if (extraListStr == null || "".equals(extraListStr)) {
			extraEventList = null;
		} else {
			extraEventList = Arrays.asList(extraListStr.split(","));
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String adChannel = CalreviaConf.getInstance().getAdChannel();
				String packageId = CalreviaConf.getInstance().getPackageCode();
				// adChannel is only logged; the request carries package_id alone.
				HttpDataEntity entity = new HttpDataEntity(Calrevia.doGet(CalreviaConf.getInstance().getUrlDefine().reportEventUrl() + "?package_id=" + packageId));
				int code = entity.getCode();
				JoyLogger.i(CalreviaStatistics.class, "request report config response code = " +
						code + ",adChannel = " + adChannel);
				// -1 with network gives 408, 50 gives 404, anything else 500 with network or 101
				// without. For example -1 while offline gives 101, which stops other channels
				// unless the cached list has the event. The cached lists stay as loaded.
				if (code != 0) {
					JoyLogger.i(CalreviaStatistics.class, "requestEventList error:" + entity.getMessage());
					boolean netWorkAvailable = DevicesUtils.isNetWorkAvailable(sContext);
					if (code == -1 && netWorkAvailable) {
						requestConfigResponseCode = 408;
					} else if (code == 50) {
						requestConfigResponseCode = 404;
					} else {
						requestConfigResponseCode = netWorkAvailable ? 500 : 101;
					}
				} else {
					String data = entity.getData();
					JoyLogger.i(CalreviaStatistics.class, "requestEventList() data : " + data);

					// Both parse the same payload independently; a bad "extra_v2" does not change
					// the status set from "client_v2".
					getEventList(data);
					getExtraEventList(data);
				}
			}
		}).start();
	}

	/**
	 * An empty "client_v2" array clears the list and sets 404. From then on only the "Calrevia"
	 * channel gets events. A missing key or bad JSON sets 501 and keeps the cached list.
	 */
	private void getEventList(String data) {
		try {
			JSONArray array = new JSONObject(data).getJSONArray("client_v2");
			if (array.length() == 0) {
				eventList = null;
				CalreviaConf.getInstance().writeString(STATISTIC_EVENT_LIST_KEY, StringUtils.listToStr(",", new ArrayList<String>()));
				requestConfigResponseCode = 404;
				return;
			}

			// array.get returns raw JSON values, so only string elements can match the String
			// names that contains is checked with.
			List list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i));
			}

			eventList = list;
			// Written back so the next init can gate from the cache before its own request
			// returns.
			CalreviaConf.getInstance().writeString(STATISTIC_EVENT_LIST_KEY, StringUtils.listToStr(",", list));
			requestConfigResponseCode = 200;
		} catch (JSONException e) {
			requestConfigResponseCode = 501;
			JoyLogger.w(CalreviaStatistics.class, "requestEventList error:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

    /**
     * The cached extra list that requestEventList loaded stays unless "extra_v2" parses; it is
     * cleared when that array is empty.
     */
    private void getExtraEventList(String data) {
	    // Unlike getEventList, a parse failure here only logs and leaves requestConfigResponseCode
	    // as it was.
	    try {
		    JSONArray array = new JSONObject(data).getJSONArray("extra_v2");

		    if (array.length() == 0) {
			    extraEventList = null;
			    CalreviaConf.getInstance().writeString(STATISTIC_EXTRA_EVENT_LIST_KEY, StringUtils.listToStr(",", new ArrayList<String>()));
			    return;
		    }

		    List list = new ArrayList<>();
		    for (int i = 0; i < array.length(); i++) {
			    list.add(array.get(i));
		    }

		    extraEventList = list;
		    CalreviaConf.getInstance().writeString(STATISTIC_EXTRA_EVENT_LIST_KEY, StringUtils.listToStr(",", list));
	    } catch (JSONException e) {
		    JoyLogger.w(CalreviaStatistics.class, "getExtraEventList error:" + e.getLocalizedMessage());
	    }
    }

	private static IStatistic getStatisticSDK(Context context, String className){
		IStatistic statistic = null;
		try {
			// Needs a public no-argument constructor; any failure, such as the class not being in
			// the build or not implementing IStatistic, is logged and gives null.
			statistic = (IStatistic) Class.forName(className).newInstance();
		} catch (Exception e) {
			JoyLogger.w(CalreviaStatistics.class, "getStatisticSDK() error,className:" + className + " " + e.getMessage());
		}
		return statistic;
	}

	/**
	 * 200 when the list holds the event, 405 when a list exists without it, otherwise the current
	 * request status, e.g. 300 with no cache before the request ends.
	 */
	public int getEventReportType(String eventName,boolean needLog) {
		int type = requestConfigResponseCode;

		if (eventList != null && eventList.contains(eventName)) {
			type = 200;
		} else if (eventList != null) {
			type = 405;
		}
		if (needLog){
			JoyLogger.i(CalreviaStatistics.class, "--------------eventName = " + eventName + ",eventList = " + eventList + ",type = " + type);
		}
		return type;
	}

	private boolean needReport(String statisticName, String eventName) {
		if (statisticName == null || eventName == null) return false;

		if (statisticName.equals("Calrevia")) return true;

		if (eventList != null && eventList.contains(eventName)) return true;

		// Applies even when a list exists: with a cached [login] and the request still pending,
		// "pay" passes because the status is still 300.
		if (requestConfigResponseCode == 300 || requestConfigResponseCode == 408) {  // 请求超时以及还没有请求，就不被拦截
			return true;
		}
		return false;
	}

	@Override
	public void onEventRegister(String registerType, boolean result) {
		// Each built-in event is gated under a fixed name, here "reg"; the methods below use
		// "pay", "login" and so on.
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(),"reg")) {
				entry.getValue().onEventRegister(registerType, result);
			}
		}
	}

	@Override
	public void onEventPurchase(String goodsId, String orderId, String goodsName, int price, String currencyType, String payWay, boolean isVirtualCurrency, int paymentTime) {
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(), "pay")) {
				entry.getValue().onEventPurchase(goodsId, orderId, goodsName, price, currencyType, payWay, isVirtualCurrency, paymentTime);
			}
		}
	}

	@Override
	public void onEventViewContent(String contentType, String contentName, String contentId) {
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(), "shop_content_exposure")) {
				entry.getValue().onEventViewContent(contentType, contentName, contentId);
			}
		}
	}


	@Override
	public void onEventLogin(String loginType, boolean success) {
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(),"login")) {
				entry.getValue().onEventLogin(loginType, success);
			}
		}
	}

	@Override
	public void onEventCreateGameRole(String roleName) {
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(),"game_play_role_create")) {
				entry.getValue().onEventCreateGameRole(roleName);
			}
		}
	}

	@Override
	public void onEventUpdateLevel(int level) {
		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(),"gameplay_role_level_up")) {
				entry.getValue().onEventUpdateLevel(level);
			}
		}
	}

	@Override
	public void onEventCustomize(String eventName,JSONObject data) {
		// Only the custom events check isInit; the built-in ones just find an empty map before
		// init.
		if (!isInit) {
			JoyLogger.w(CalreviaStatistics.class,"onEventCustomize() statistics not init");
			return;
		}

		for (Map.Entry<String, IStatistic> entry : statisticMap.entrySet()) {
			if (needReport(entry.getKey(),eventName)) {
				entry.getValue().onEventCustomize(eventName,data);
			}
		}
	}

	/**
	 * Sends to one named channel only. "login_result" always passes; other events must be in the
	 * extra list. An unknown sdkName is ignored, and "Calrevia" gets no bypass here.
	 */
	public void onEventCustomize(String sdkName, String eventName, JSONObject data) {
		if (!isInit) {
			JoyLogger.w(CalreviaStatistics.class,"onEventCustomize() statistics not init");
			return;
		}
		if (statisticMap.containsKey(sdkName)) {
			if ("login_result".equals(eventName)){
				statisticMap.get(sdkName).onEventCustomize(eventName,data);
			}else if (extraEventList != null && extraEventList.contains(eventName)) {
				statisticMap.get(sdkName).onEventCustomize(eventName,data);
			}
		}
	}

	public String getDeviceInfo(){
		// Empty when the "Calrevia" channel failed to load.
		return statisticMap.containsKey("Calrevia") ? statisticMap.get("Calrevia").getExtraInfo() : "";
	}
	public void onPayStart(String goodsId, String goodsName, int price, String orderId, String extra) {
		JoyLogger.i(CalreviaStatistics.class,"onPayStart()");
		try {
			// The extra JSON is the base, so the keys set below overwrite same-named keys from it;
			// invalid JSON throws, is logged below, and nothing is sent.
			JSONObject payData = (extra == null || "".equals(extra)) ?  new JSONObject(): new JSONObject(extra);
			payData.put("goods_id",goodsId);
			payData.put("goods_name",goodsName);
			payData.put("money",price);
			payData.put("order_id",orderId);
			payData.put("event_id",EVENT_LIST.get("recharge_start"));

			// Goes through the gated two-argument onEventCustomize, so it needs init and passes
			// needReport under "recharge_start".
			onEventCustomize("recharge_start",payData);
		} catch (Exception e) {
			JoyLogger.e(CalreviaStatistics.class, "onPayStart() error:" + e.getLocalizedMessage());
		}
	}

	@Override
	public void setUserInfo(HashMap hashMap) {
		JoyLogger.i(CalreviaStatistics.class,"setUserInfo()");
		if (hashMap == null) return;
		// Channels get only this map, while extraInfo keeps the merge for init to replay; a
		// repeated key takes the newer value.
		extraInfo.putAll(hashMap);
		for (IStatistic statistic : statisticMap.values()) {
			statistic.setUserInfo(hashMap);
		}
	}

	public void setUserInfo(String jsonStr){
		HashMap<String, String> eventMap = StringUtils.jsonStrToMap(jsonStr);
		if (eventMap != null) {
			extraInfo.putAll(eventMap);
			for (IStatistic statistic : statisticMap.values()) {
				statistic.setUserInfo(eventMap);
			}
		}
	}

	public HashMap<String,String> getExtInfo(){
		// Returns the field itself, so callers see later merges and their changes reach the next
		// replay in init.
		return extraInfo;
	}

	@Override
	public void onResume(Activity activity) {
		// Forwards the lifecycle to every loaded channel; none before init.
		if (statisticMap == null || statisticMap.size() == 0) return;
		for (IStatistic statistic : statisticMap.values()) {
			statistic.onResume(activity);
		}
	}

	@Override
	public void onPause(Activity activity) {
		if (statisticMap == null || statisticMap.size() == 0) return;
		for (IStatistic statistic : statisticMap.values()) {
			statistic.onPause(activity);
		}
	}
}
