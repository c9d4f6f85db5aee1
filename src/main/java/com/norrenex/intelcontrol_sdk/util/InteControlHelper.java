/*
 * Lets a phone drive set-top boxes through a WebSocket relay, with one shared instance of
 * InteControlHelper. It fetches the user's bound box list over HTTP, opens the socket, turns each
 * sendAction call into a JSON command for one box, and turns the replies back into JSON strings
 * for a RequestListener. Worker threads and socket callbacks only post what-codes to BaseHandler,
 * so every listener call runs on the thread that built the instance. The expected order is
 * setListener, then a successful bound-list query (init), then open, then the server message
 * carrying selfid, and only then commands. Per-box caches (MAC, target, KeyType) and the
 * current-command fields are shared between the send path, the reply parser and the timeout
 * runnables.
 */
package com.norrenex.intelcontrol_sdk.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.norrenex.intelcontrol_sdk.WebSocketConnection;
import com.norrenex.intelcontrol_sdk.WebSocketConnectionHandler;
import com.norrenex.intelcontrol_sdk.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外接口
 */
public class InteControlHelper {

    /**
     * Key names of the outgoing command object that setToHost builds; the stbid value is the
     * target joined with BARE_XMPP_JID and the box MAC.
     */
    private static final String STB = "stbid";

    private static final String ACTION = "action";

    private static final String ACTIONVALUE = "value";

    private static final String QUERY = "QUERY";

    // action 操作值
    private static final String A_ACTION = "action";
    /**
     * Action names that isValid accepts; A_ACTION also carries each single character of a hotkey
     * string as a separate key press.
     */
    private static final String A_SWITCH = "switch";
    private static final String A_INPUT = "input";
    private static final String A_HOTKEY = "hotkey";
    private static final String A_QUERY = "query";
    private static final String A_REFRESH = "refresh";
    private static final String A_MSG = "msg";
    private static final String A_VIRTURALKEY = "virtualkey";
    private static final String A_VOD = "vod";
    private static final String A_INIT = "init";

    // 回调key
    private static final String K_TYPE = "Type";
    /**
     * Keys used both to read server replies in setSocketMesage and to build the JSON strings
     * passed to listener.onMessage.
     */
    private static final String K_RESULT = "Result";
    private static final String K_ERRCODE = "ErrCode";
    private static final String K_CONTENT = "Content";
    private static final String K_STBNAME = "StbName";
    private static final String K_STBID = "Stbid";
    private static final String K_CHANNELNUM = "ChannelNum";
    private static final String K_SELFID = "selfid";
    private static final String K_STBTYPE = "StbType";

    // 回调value
    private static final String V_ACTION = "action";
    /**
     * Values written to the listener's Type field; V_QUERY is also the reply type whose KeyType
     * gets cached per box.
     */
    private static final String V_BIND = "bind";
    private static final String V_UNBIND = "unbind";
    private static final String V_STBLIST = "stblist";
    private static final String V_QUERY = "query";

    // 键值类型
    private static final String K_KEYTYPE = "KeyType";
    /**
     * A reply whose Type is detail is reported to the listener as query.
     */
    private static final String K_DETAIL = "detail";

    // HANDLER_WHAT
    private static final int MINE_STBID_LIST = 100;
    /**
     * What-codes for BaseHandler: 100 to 104 come from the HTTP threads and the bind flow, 1000
     * and up from the WebSocket callbacks.
     */
    private static final int SEND_STBID_LIST = 101;
    private static final int MAC_BIND = 103;
    private static final int MAC_UNBIND = 104;
    private static final int ONOPEN = 1000;
    private static final int ONCLOSE = 1001;
    private static final int ONMESSAGE = 1002;
    private static final int ONERROR = 1003;
    private static final int ONINIT = 1004;

    // 前台定义返回码
    private static final String CODE_100 = "100";
    /**
     * Codes returned by the HTTP layer; resultMap turns them into text. A bound-list result equal
     * to CODE_7 makes init fail with E_10104.
     */
    private static final String CODE_6  = "6";        // 未找到绑定关系
    private static final String CODE_8  = "8";        // 网络超时
    private static final String CODE_101  = "101";    // 二维码非法
    private static final String CODE_102  = "102";    // 机顶盒暂未上线
    private static final String CODE_103  = "103";    // 机顶盒功能未打开
    private static final String CODE_104  = "104";    // 服务异常
    private static final String CODE_105  = "105";    // 服务器未连接
    private static final String CODE_106  = "106";    // 非法操作
    private static final String CODE_0  = "0";        // 成功
    private static final String CODE_1  = "1";
    private static final String FAILE_CODE = "1";
    private static final String SUCCESS_CODE = "0";
    private static final String CODE_2  = "2";
    private static final String CODE_3  = "3";
    private static final String CODE_4 = "4";
    private static final String CODE_5 = "5";
    private static final String CODE_7 = "7";         // 未开通

    /**
     * These codes appear only as resultMap keys, so they give text when a server sends them.
     */
    private static final String E_00104 = "00104";    // 业务未开通
    private static final String E_00003 = "00003";    // 互动功能未实施
    private static final String E_00502 = "00502";    // 键值不存在

    // 返回码
    public static final String E_10000 = "10000";     // 机顶盒未知错误
    /**
     * Result codes the listener can see: E_10500 when the socket is not open, E_10502 for a
     * rejected action, E_10702 for a box missing from stbList, E_10501 or E_10701 when a command
     * cannot be built, E_10004 on timeout, and E_10003, E_10001 or E_10401 from bind detection.
     * E_10002 has no resultMap entry, so a message with it carries no Content.
     */
    public static final String E_10001 = "10001";     // 机顶盒不在线
    public static final String E_10002 = "10002";
    public static final String E_10003 = "10003";     // 互动功能未实施
    public static final String E_10004 = "10004";     // 机顶盒异常，请重启
    public static final String E_10005 = "10005";     // 机顶盒切屏失败
    public static final String E_10101 = "10101";     // 初始化服务不可达
    public static final String E_10102 = "10102";     // 初始化服务失效
    public static final String E_10103 = "10103";     // 机顶盒异常，请重启
    public static final String E_10104 = "10104";     // 业务未开通
    public static final String E_10201 = "10201";     // 中转服务不可达
    public static final String E_10202 = "10202";     // 中转拒绝服务
    public static final String E_10203 = "10203";     // 中转服务异常
    public static final String E_10301 = "10301";     // SCSP服务不可达
    public static final String E_10302 = "10302";     // SCSP服务失效
    public static final String E_10303 = "10303";     // 服务未上线
    public static final String E_10304 = "10304";     // 解绑异常
    public static final String E_10401 = "10401";     // 信息服务异常
    public static final String E_10500 = "10500";     // Socket服务未打开
    public static final String E_10501 = "10501";     // 操作被拒绝
    public static final String E_10502 = "10502";     // KeyType不存在
    public static final String E_10503 = "10503";     // 切屏内容不存在
    public static final String E_10504 = "10504";     // 按键不存在
    public static final String E_10505 = "10505";     // 虚拟键不存在
    public static final String E_10506 = "10506";     // 飘屏信息格式不正确
    public static final String E_10507 = "10507";     // 非法操作
    public static final String E_10701 = "10701";     // 机顶盒信息解析异常
    public static final String E_10702 = "10702";     // 操作关系不存在

    /**
     * xmpp id
     */
    private static final String BARE_XMPP_JID = "@client.xmpp.example/STB_";
    private static final String KEY = "<KEY>";
    /**
     * Marker appended to a 12-character MAC before Des3.desAndCBase64, and looked for in the
     * decoded text of a box ID before that ID is accepted by bindStb or unBindStb.
     */
    private static final String DATA = "OCN";

    /**
     * Besides storing the listener, replays a pending init result. sendInitMessage clears
     * settingsInfo, so the replay happens at most once and cannot repeat a result already
     * delivered.
     */
    public void setListener(RequestListener lis) {
        this.listener = lis;
        Log.e(TAG, "settingsInfo!= null:" + (settingsInfo != null));
        if (settingsInfo != null) {
            sendInitMessage(settingsInfo.getResultCode(),
                    resultMap.get(settingsInfo.getResultCode()));
        }
    }

    /**
     * getSettingInfo replaces this default with the socket address it gets from the settings
     * request or from AppSP.
     */
    private String severUrl = "ws://stb-gateway.example:26667";
    /**
     * TITTLE plus the mobile user name; key for bound-list queries and for bind and unbind
     * requests. It is static, so it outlives destroy.
     */
    private static String MOBILEUER;
    private static int ZERO = 0;
    /**
     * A full box ID is cut to its first 17 characters to form the socket target; an input of
     * exactly MAC_LENGTH characters is treated as a raw MAC, and decoded IDs are cut to their
     * first 12 characters to get the MAC.
     */
    private static int SUB_STB_LENGTH = 17;
    private static int MAC_LENGTH = 12;
    private WebSocketConnection mWebSocketClient;
    private RequestListener listener;
    /**
     * Box of the last command; timeouts, error messages and getSTBName fall back to it. Static,
     * like MOBILEUER.
     */
    private static String currentSTB;
    /**
     * Bound box IDs from the last successful list query. Null after a failed query, in which case
     * every non-detect sendAction is answered with E_10702.
     */
    private ArrayList<String> stbList;

    // 是否返回
    private boolean isReturned;

    /**
     * True when the command in flight was addressed by the 17-character prefix because no learned
     * target existed; an error reply or a detect timeout then resends once with the full ID, and
     * the resend sets this back to false.
     */
    private boolean isQueryedTwo;
    // 连接后服务端返回的selfid
    private Integer selfid;

    /**
     * mineQueryResult is filled only by the init/setMobileUser query, which also copies it here;
     * getBindedStb refreshes only queryResult.
     */
    private STBQueryResult queryResult;
    private STBQueryResult mineQueryResult;
    /**
     * Prefix for MOBILEUER and the key passed to the settings request.
     */
    private static String TITTLE = "nef";

    /**
     * Static code-to-text table, rebuilt by every constructor call; a code with no entry yields
     * null, and org.json drops a key put with a null value.
     */
    public static HashMap<String, String> resultMap;

    /**
     * Non-null means an init result is waiting to be delivered by setListener or ONINIT.
     */
    private SettingsInfo settingsInfo;

    // stbId对应mac的HashMap
    private HashMap<String, String> macMap;
    /**
     * stbMap maps a lowercased 17-character target back to the full ID, so reply Stbid values can
     * be translated. userIdMap maps a full ID to the Stbid the server answered with, which later
     * sends use as target. stbKeyType holds each queried box's KeyType; a missing entry makes
     * sendAction query the box before any other action.
     */
    private HashMap<String, String> stbMap;
    private HashMap<String, String> userIdMap;
    private HashMap<String, Integer> stbKeyType;
    private Context mContext;
    /**
     * Characters of the hotkey in flight; setSocketMesage counts replies against its size.
     */
    private ArrayList<String> hotKeyList;
    // 是否热键
    private boolean isHotKey;
    private final String TAG = "InteControlHelper";

    /**
     * Set only by sendInitMessage; open refuses to connect while it is false.
     */
    boolean isInitSuccessed;
    private static InteControlHelper instance;

    /**
     * Only the first call's arguments build the instance; later calls return it unchanged and
     * ignore their arguments until destroy clears it.
     */
    public static InteControlHelper getInstance(Context context, String moblieUser, String userId,String keyValue) {
        Log.e("devlog", "instance == null:" + (instance == null));
        if (instance == null) {
            instance = new InteControlHelper(context, moblieUser, userId,keyValue);
        }
        return instance;
    }

    /**
     * Returns null before the four-argument getInstance has run, or after destroy.
     */
    public static InteControlHelper getInstance() {
        Log.e("devlog", "instance == null:" + (instance == null));
        return instance;
    }

    /**
     * Unregisters the connectivity receiver, disconnects, and drops the instance so the next
     * getInstance call builds a new one with fresh maps.
     */
    public void destroy() {
        mContext.unregisterReceiver(mNetStateBroadcastReceiver);
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    /**
     * BaseHandler is created with Android's no-argument Handler constructor, so it binds to the
     * calling thread's Looper; that thread must have one, and all listener callbacks then run on
     * it.
     */
    private InteControlHelper(Context context, String moblieUser, String userId,String keyValue) {
        keyValue = null;
        this.mContext = context;
        SDKConfig.setSDKID(userId);
        handler = new BaseHandler();
        macMap = new HashMap<String,String>();
        stbMap = new HashMap<String,String>();
        userIdMap = new HashMap<String,String>();
        stbKeyType = new HashMap<String, Integer>();
        isReturned = true;
        isQueryedTwo = false;
        // The code table must exist before any message is built, since error paths read it.
        initResultMap();
        Log.setLog(false);
        settingsInfo = null;
        if(keyValue!=null){
            TITTLE = keyValue;
            getSettingInfo();
        }else{
            getMineBindedStb();
        }
        MOBILEUER = TITTLE + moblieUser;
        isInitSuccessed = false;
        // The platform connectivity broadcast is registered here and unregistered only in destroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mNetStateBroadcastReceiver = new NetStateBroadcastReceiver();
        mContext.registerReceiver(mNetStateBroadcastReceiver, filter);
    }

    /**
     * Built as an anonymous HashMap subclass with an instance initializer; codes from the HTTP
     * layer and from the relay share the one table.
     */
    private void initResultMap() {
        resultMap = new HashMap<String, String>() {
            {

                put(CODE_6, NO_FIND_RELATION);
                put(CODE_8, "网络超时");
                put(CODE_101, FEI_FA_ERWEIMA);
                put(CODE_102, REQUEST_REGISTER_FAILED);
                put(CODE_103, REQUEST_REGISTER_NONE);
                put(CODE_104, REQUEST_REGISTER_UNNORMAL);
                put(CODE_105, "服务器未连接");
                put(CODE_106, REQUEST_INVALID);

                put(E_00104, "业务未开通");
                put(E_00003, "互动功能未实施");
                put(E_00502, "键值不存在");

                put(E_10000, "机顶盒未知错误");
                put(E_10001, "机顶盒不在线");
                put(E_10003, "互动功能未实施");
                put(E_10004, "机顶盒异常，请重启");
                put(E_10005, "机顶盒切屏失败");
                put(E_10101, "初始化服务不可达");
                put(E_10102, "初始化服务失效");
                put(E_10103, "机顶盒异常，请重启");
                put(E_10104, "业务未开通");
                put(E_10201, "中转服务不可达");
                put(E_10202, "中转拒绝服务");
                put(E_10203, "中转服务异常");
                put(E_10301, "SCSP服务不可达");
                put(E_10302, "SCSP服务失效");
                put(E_10303, "服务未上线");
                put(E_10304, "解绑异常");
                put(E_10401, "信息服务异常");
                put(E_10500, "服务未打开");
                put(E_10501, "操作被拒绝");
                put(E_10502, "KeyType不存在");
                put(E_10503, "切屏内容不存在");
                put(E_10504, "按键不存在");
                put(E_10505, "虚拟键不存在");
                put(E_10506, "飘屏信息格式不正确");
                put(E_10507, "非法操作");
                put(E_10701, "机顶盒信息解析异常");
                put(E_10702, "操作关系不存在");

            }
        };
    }

    /**
     * Splits a string into one-character strings, e.g. "123" gives [1, 2, 3]; an empty string
     * gives an empty list, so an empty hotkey sends nothing.
     */
    private ArrayList<String> string2Arraylist(String target) {
        ArrayList<String> list = new ArrayList<String>();
        int len = target.length();
        for (int i = 0; i < len; i+=1) {
            list.add(target.substring(i, i+1));
        }
        return list;
    }

    /**
     * Re-queries the bound list only when the prefixed name changes; calling twice with the same
     * user sends one request at most.
     */
    public void setMobileUser(String user) {
        String use = TITTLE + user;
        if (!use.equals(MOBILEUER)) {
            MOBILEUER = use;
            getMineBindedStb();
        }
    }

    public boolean isInitSuccessed() {
        return isInitSuccessed;
    }

    /**
     * Checks run in order: init done, address set, SDKConfig authorization, no connect in
     * progress, not already open. Only when all pass is a connection started; failures before the
     * socket stage go to onError, or to an init message when init has not succeeded.
     */
    public void open() {
        if (!isInitSuccessed) {
            sendInitMessage(FAILE_CODE, "暂未初始化");
            return;
        }
        if (severUrl == null) {
            if (listener != null) {
                listener.onError("服务器地址为空！");
            }
            return;
        }
        if (!SDKConfig.isAuthorized()) {
            if (listener != null) {
                listener.onError("用户认证失败！");
            }
            return;
        }
        if (isConnecting) {
            return;
        }
        if (isOpened()) {
            return;
        }
        try {
            Log.i(TAG, "severUrl:" + severUrl);
          connectWebSocket();
        } catch (InterruptedException e) {
            listener.onError("websocket连接失败");
            e.printStackTrace();
        }
    }

    /**
     * Clears isConnecting when no socket callback arrives within TIME_OUT, so open can try again;
     * it does not close the pending connection.
     */
    private Runnable openRequsetTimeOut = new Runnable() {
        @Override
        public void run() {
            isConnecting = false;
        }
    };

    public boolean isOpened() {
        if (mWebSocketClient != null && mWebSocketClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Counterpart of isOpened: true when no connection object exists or it is not connected.
     */
    public boolean isClosed() {
        if (mWebSocketClient == null) {
            return true;
        }
        if (!mWebSocketClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Reports a cached KeyType at once as a stbtype message; otherwise sends a query, whose reply
     * is cached and reported by setSocketMesage.
     */
    private void getSTBType(String stb) {
        if (stbKeyType.containsKey(stb)) {
            sendSTBTypeMessage(stb, stbKeyType.get(stb).toString());
        } else {
            sendAction(stb, A_QUERY, "");
        }
    }

    /**
     * Runs on a worker thread. Both server addresses must be at least 3 characters long to be
     * accepted; accepted values are saved in AppSP and the bound list is fetched. Otherwise the
     * saved socket address is used; with none saved, ONINIT is posted, and it reports only when
     * settingsInfo is non-null.
     */
    private void getSettingInfo() {
        new Thread() {
            @Override
            public void run() {
                settingsInfo = HttpUtils.getSettingUrl(TITTLE);
                Log.i("devlog:", "settingsInfo:000:" + settingsInfo);
                if (settingsInfo != null
                        && settingsInfo.getScspUrl().length() >= 3
                        && settingsInfo.getWsUrl().length() >= 3) {
                    severUrl = settingsInfo.getWsUrl();
                    new AppSP(mContext).setScspUrl(settingsInfo.getScspUrl());
                    new AppSP(mContext).setWsUrl(settingsInfo.getWsUrl());
                    getMineBindedStb();
                } else {
                    String ws = new AppSP(mContext).getWsUrl();
                    String scsp = new AppSP(mContext).getScspUrl();
                    if (ws != null) {
                        severUrl = ws;
                        HttpUtils.setBaseSettingUrl(scsp);
                        settingsInfo = new SettingsInfo();
                        settingsInfo.setScspUrl(scsp);
                        settingsInfo.setWsUrl(severUrl);
                        getMineBindedStb();
                    } else {
                        handler.sendEmptyMessage(ONINIT);
                    }
                }
            }
        }.start();
    }

    /**
     * Refreshes the bound list on a worker thread; the result reaches the listener through
     * SEND_STBID_LIST without touching init state. sendBindMessage calls this after a successful
     * bind or unbind.
     */
    public void getBindedStb(){
        new Thread() {
            @Override
            public void run() {
                queryResult = HttpUtils.getBindedSTBID(MOBILEUER);
                handler.sendEmptyMessage(SEND_STBID_LIST);
            }
        }.start();
    }


    /**
     * Same HTTP query as getBindedStb, but posts MINE_STBID_LIST, whose handling also produces the
     * init result that open depends on.
     */
    private void getMineBindedStb() {
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "getMineBindedStb()");
                mineQueryResult = HttpUtils.getBindedSTBID(MOBILEUER);
                queryResult = mineQueryResult;
                Log.i(TAG, "queryResult!=null" + (queryResult != null));
                handler.sendEmptyMessage(MINE_STBID_LIST);
            }
        }.start();
    }

    private boolean isConnecting = false;
    NetStateBroadcastReceiver mNetStateBroadcastReceiver;

    /**
     * Only checks that the address parses as a URI; a bad address reports an error and returns
     * before isConnecting is set.
     */
    private void connectWebSocket() throws InterruptedException {
        try {
            new URI(severUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError("websocket连接失败");
            }
            return;
        }
        connectWs();
    }

    /**
     * A new connection object is made on each call. isConnecting is set and the fallback timer
     * posted before connect, so a second open is ignored until a callback or the timer clears the
     * flag. Callbacks only post to the handler; a text payload travels as msg.obj.
     */
    private void connectWs() {
        mWebSocketClient = new WebSocketConnection();
        try {
            isConnecting = true;
            handler.postDelayed(openRequsetTimeOut, TIME_OUT);
            mWebSocketClient.connect(severUrl,
                    new WebSocketConnectionHandler() {

                        @Override
                        public void onOpen() {
                            super.onOpen();
                            handler.sendEmptyMessage(ONOPEN);
                            isConnecting = false;
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            super.onClose(code,reason);
                            Log.i(TAG, "Closed " + reason);
                            handler.sendEmptyMessage(ONCLOSE);
                            isConnecting = false;
                        }

                        @Override
                        public void onTextMessage(String payload) {
                            isConnecting = false;
                            Log.e("devlog", "websocket Message：" + payload);
                            handler.obtainMessage(ONMESSAGE, payload).sendToTarget();
                        }
                    });
        } catch (WebSocketException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError("websocket连接失败");
            }
        }
    }

    /**
     * 发送机顶盒操作指令
     *
     * @param Stb         机顶盒
     * @param action      指令action
     * @param actionValue actionValue
     */
    public void sendAction(String Stb, String action, String actionValue) {
        // Public entry: full ID, reply timeout, stbList membership check, and the call is dropped
        // silently while an earlier command still awaits its reply.
        sendAction(Stb, action, actionValue, true,false);
    }

    /**
     * isFull false is used for resends: the ID is used as given, no timeout is posted, and the
     * pending-reply gate is skipped. isdetect true skips the stbList check so a box being bound
     * can be queried before it is in the list.
     */
    private void sendAction(String Stb, String action, String actionValue,
                            boolean isFull, boolean isdetect) {
        if (!isOpened()) {
            if (listener != null) {
                // Reported against currentSTB, the box of the previous command, not the one just
                // passed.
                sendMessage(action, currentSTB, E_10500);
            }
            return;
        } else {
            // selfid comes from the first server message; commands are not sent before it has
            // arrived.
            if (selfid == null) {
                if (listener != null) {
                    listener.onError("服务连接失败");
                }
                return;
            }
        }
        if (!isValid(action, actionValue)) {
            sendMessage(action, Stb, E_10502);
            return;
        }
        // 检测自身设备是否在stblist内
        if (!isdetect) {
            if (stbList == null) {
                sendMessage(action, Stb, E_10702);
                return;
            }
            int size = stbList.size();
            Log.i(TAG, "stbList.size():" + size);
            int i = 0;
            for (; i < size; i++) {
                Log.i(TAG, "stbList:" + stbList.get(i));
                Log.i(TAG, "stbList:" + Stb);
                if (stbList.get(i).equals(Stb)) {
                    break;
                }
            }
            Log.i(TAG, "stbList: i:" + i);
            Log.i(TAG, "stbList: size:" + size);
            if (i >= size) {
                sendMessage(action, Stb, E_10702);
                return;
            }
        }

        // 未返回不可发操作
        if (!isReturned && isFull) {
            return;
        }
        if (action == null) {
            action = "";
        }

        if (actionValue == null) {
            actionValue = "";
        }
        // Stored so a query reply or an error resend can replay the same command later.
        isToQuery = false;
        currentSTB = Stb;
        currentAction = action;
        currentActionValue = actionValue;
        // The first non-query action for a box whose KeyType is unknown becomes a query; when that
        // reply arrives with isToQuery set, setSocketMesage replays the stored action as a full
        // send.
        if (!action.equals(A_QUERY) && !stbKeyType.containsKey(currentSTB)) {
            sendQueryAction(currentSTB, isFull);
            return;
        }
        isHotKey = false;
        // Reset so setSocketMesage can count the replies to this hotkey from zero.
        if (action.equals(A_HOTKEY)) {
            isHotKey = true;
            hotKeyReturnIndex = 0;
        }
        isReturned = false;
        try {
            String mac;
            // The MAC is the first 12 characters of the decoded ID, cached per ID so Des3 runs
            // once per box.
            if (macMap.containsKey(Stb)) {
                mac = macMap.get(Stb);
            } else {
                mac = Des3.desDecode(Stb).substring(ZERO, MAC_LENGTH);
                macMap.put(Stb, mac);
            }
            String subStb;
            // Full sends address the 17-character prefix, e.g. a 40-character ID becomes its first
            // 17 characters. An ID shorter than 17 characters throws here and is reported as
            // E_10501 below.
            if (isFull) {
                subStb = Stb.substring(ZERO, SUB_STB_LENGTH);
            } else {
                subStb = Stb;
            }
            String subStbL = subStb.toLowerCase();
            // Lets a reply's lowercased Stbid be mapped back to this full ID.
            if (!stbMap.containsKey(subStbL)) {
                stbMap.put(subStbL, Stb);
            }

            String target;
            // A target learned from an earlier successful reply is used as is and never triggers a
            // resend; otherwise the prefix is tried first and isQueryedTwo allows one resend with
            // the full ID.
            if (userIdMap.containsKey(Stb)) {
                isQueryedTwo = false;
                target = userIdMap.get(Stb);
            } else {
                if (isFull) {
                    isQueryedTwo = true;
                } else {
                    isQueryedTwo = false;
                }
                target = subStb;
            }
            // Only full sends arm a timer; detect sends use their own timer, whose handler resends
            // or reports a bind failure.
            if (isFull) {
                if (isdetect) {
                    handler.postDelayed(detectRequsetTimeOut, TIME_OUT);
                    Log.e("InteControlHelper","handler.postDelayed(detectRequsetTimeOut, TIME_OUT);000");

                }else {
                    handler.postDelayed(requsetTimeOut, TIME_OUT);
                }
            }
            // Each character goes out as its own action message, e.g. "123" sends 1, 2 and 3, and
            // setSocketMesage reports only after the third reply.
            if (isHotKey) {
                hotKeyList = string2Arraylist(actionValue);
                int len = hotKeyList.size();
                for (int i = 0; i < len; i++) {
                    setToHost(hotKeyList.get(i), A_ACTION, target, mac);
                }
            } else {
                setToHost(actionValue, action, target, mac);
            }
        } catch (Exception e1) {
            isReturned = true;
            sendMessage(action, Stb, E_10501);
            e1.printStackTrace();
        }
    }

    /**
     * action needs one of the fixed key names; switch needs an integer, e.g. "12" passes while
     * "12a" or an empty string fails; the other known actions accept any value; unknown actions
     * fail.
     */
    private boolean isValid(String action, String actionValue) {
        Log.i(TAG, "isValid");
        if (action.equals(A_ACTION)) {
            if (actionValue == null) {
                return false;
            } else {
                if (actionValue.equals("up") || actionValue.equals("down")
                        || actionValue.equals("left")
                        || actionValue.equals("right")
                        || actionValue.equals("ok") || actionValue.equals("vup")
                        || actionValue.equals("vdown")
                        || actionValue.equals("epg") || actionValue.equals("vod")
                        || actionValue.equals("quit") || actionValue.equals("back")
                        || actionValue.equals("mute") || actionValue.equals("halt")
                        || actionValue.equals("pd") || actionValue.equals("pu")
                        || actionValue.equals("fw") || actionValue.equals("bw")
                        || actionValue.equals("smart") || actionValue.equals("red")
                        || actionValue.equals("yellow")
                        || actionValue.equals("green")
                        || actionValue.equals("blue") || actionValue.equals("0")
                        || actionValue.equals("1") || actionValue.equals("2")
                        || actionValue.equals("3") || actionValue.equals("4")
                        || actionValue.equals("5") || actionValue.equals("6")
                        || actionValue.equals("7") || actionValue.equals("8")
                        || actionValue.equals("9")
                        || actionValue.equals("asterisk")
                        || actionValue.equals("hashtag")
                        || actionValue.equals("del")
                        || actionValue.equals("clear")) {
                    return true;
                }
            }
            return false;
        } else if (action.equals(A_SWITCH)) {
            try {
                Integer.parseInt(actionValue);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        } else if (action.equals(A_INPUT)) {
            return true;
        } else if (action.equals(A_HOTKEY)) {
            return true;
        } else if (action.equals(A_QUERY)) {
            return true;
        } else if (action.equals(A_REFRESH)) {
            return true;
        } else if (action.equals(A_MSG)) {
            return true;
        } else if (action.equals(A_VIRTURALKEY)) {
            return true;
        } else if (action.equals(A_VOD)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Derives MAC and target exactly as sendAction does but sends an empty-valued query. isToQuery
     * marks that the reply should replay the stored action; build failures clear it and report
     * E_10701.
     */
    private void sendQueryAction(String Stb, boolean isFull) {
        isToQuery = true;
        isReturned = false;
        try {
            String mac;
            if (macMap.containsKey(Stb)) {
                mac = macMap.get(Stb);
            } else {
                mac = Des3.desDecode(Stb).substring(ZERO, MAC_LENGTH);
                macMap.put(Stb, mac);
            }
            String subStb;
            if (isFull) {
                subStb = Stb.substring(ZERO, SUB_STB_LENGTH);
            } else {
                subStb = Stb;
            }
            String subStbL = subStb.toLowerCase();
            if (!stbMap.containsKey(subStbL)) {
                stbMap.put(subStbL, Stb);
            }
            String target;
            if (userIdMap.containsKey(Stb)) {
                isQueryedTwo = false;
                target = userIdMap.get(Stb);
            } else {
                if (isFull) {
                    isQueryedTwo = true;
                } else {
                    isQueryedTwo = false;
                }
                target = subStb;
            }
            currentSTB = Stb;
            if (isFull) {
                handler.postDelayed(requsetTimeOut, TIME_OUT);
            }
            setToHost("", A_QUERY, target, mac);
        } catch (Exception e1) {
            isToQuery = false;
            isReturned = true;
            sendMessage(A_QUERY, Stb, E_10701);
            e1.printStackTrace();
        }
    }

    /**
     * Adds selfid and the KeyType of currentSTB, or 0 while that box has not been queried. If the
     * socket dropped after the isOpened check, the gate is reopened and E_10500 reported; a JSON
     * failure also reopens the gate.
     */
    private void setToHost(String actionValue, String action, String target,
                           String mac) {
        JSONObject holder = new JSONObject();
        try {
            holder.put(ACTIONVALUE, actionValue);
            holder.put(ACTION, action);
            holder.put(STB, target + BARE_XMPP_JID + mac);
            holder.put(K_SELFID, selfid);
            if (stbKeyType.containsKey(currentSTB)) {
                holder.put(K_KEYTYPE, stbKeyType.get(currentSTB));
            } else {
                holder.put(K_KEYTYPE, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError("服务连接失败");
            }
            isReturned = true;
            return;
        }
        Log.i(TAG, "json:" + holder.toString());
        if (mWebSocketClient.isConnected()) {
            mWebSocketClient.sendTextMessage(holder.toString());
        } else {
            isReturned = true;
            if (listener != null) {
                sendMessage(action, currentSTB, E_10500);
            }
        }

    }

    /**
     * Fires TIME_OUT after a full send with no reply: clears the pending flags and reports E_10004
     * with the timeout text for currentSTB.
     */
    private Runnable requsetTimeOut = new Runnable() {
        @Override
        public void run() {
            sendRequestTimeOut(currentSTB, REQUEST_TIME_OUT);
        }

    };
    /**
     * Fires when a bind-detection query gets no reply within TIME_OUT.
     */
    private Runnable detectRequsetTimeOut = new Runnable() {

        @Override
        public void run() {
            sendDetectRequestTimeOut();

        }
    };

    /**
     * 3000 ms, shared by the open, request, detect and detect-retry timers.
     */
    private static final int TIME_OUT = 3 * 1000;
    /**
     * Posted when a detect query is resent after a timeout; if that resend also gets no reply
     * within TIME_OUT, the bind is reported as failed with E_10401.
     */
    private Runnable detectRequsetNoneServer = new Runnable() {

        @Override
        public void run() {
            sendDetectRequestServerError();

        }
    };
    private BaseHandler handler;
    /**
     * Written by worker threads or the detect flow and read by BaseHandler on MAC_BIND or
     * MAC_UNBIND; only the latest value is delivered.
     */
    private BindResult bindResult;
    private BindResult unBindResult;
    private static String REQUEST_TIME_OUT = "网络超时！";

    private static String REQUEST_REGISTER_FAILED = "该设备暂未上线，请检查您的网络，稍后再试";
    private static String REQUEST_REGISTER_NONE = "机顶盒功能未打开";
    private static String REQUEST_REGISTER_UNNORMAL = "服务异常";
    private static String REQUEST_INVALID = "非法操作";
    private static String FEI_FA_ERWEIMA = "非法二维码";
    private static String NO_FIND_RELATION = "没有查找到绑定关系";
    private static final String F_MAC = "00:11:00:11:00:14";
    private static final String F_USERID = "12312310080";
    /**
     * Saved by bindStb so bindSTB can send them once detection succeeds.
     */
    private String userID;
    private String stbMac;
    private String mobileUserId;

    /**
     * True during bind detection; setSocketMesage then passes the reply to the bind flow instead
     * of the listener.
     */
    private boolean isDetect;

    /**
     * Ends detection with a bind failure using E_10401 and the service-error text.
     */
    private void sendDetectRequestServerError() {
        Log.e(TAG, "sendDetectRequestServerError");
        isDetect = false;
        isReturned = true;
        bindResult = new BindResult();
        bindResult.setResult(E_10401);
        bindResult.setResultDecp(REQUEST_REGISTER_UNNORMAL);
        bindResult.setStbName(currentSTB);
        handler.sendEmptyMessage(MAC_BIND);
    }

    /**
     * If the first detect query used the prefix target, resends it with the full ID and arms the
     * retry timer; otherwise ends detection with E_10003.
     */
    private void sendDetectRequestTimeOut() {
        Log.i(TAG, "sendDetectRequestTimeOut()");
        Log.i(TAG, "sendDetectRequestTimeOut()isQueryedTwo:"+isQueryedTwo);
        Log.i(TAG, "sendDetectRequestTimeOut()isToQuery:"+isToQuery);
        if (isQueryedTwo) {
            handler.postDelayed(detectRequsetNoneServer, TIME_OUT);
            sendAction(currentSTB, currentAction, currentActionValue,
                    false, isDetect);
        } else {
            isDetect = false;
            isReturned = true;
            bindResult = new BindResult();
            bindResult.setResult(E_10003);
            bindResult.setResultDecp(resultMap.get(E_10003));
            bindResult.setStbName(currentSTB);
            handler.sendEmptyMessage(MAC_BIND);

        }
    }

    /**
     * Ends detection with E_10001 when the box answers detection with an error code.
     */
    private void sendDetectRequestNoFunction() {
        isDetect = false;
        isReturned = true;
        bindResult = new BindResult();
        bindResult.setResult(E_10001);
        bindResult.setResultDecp(REQUEST_REGISTER_FAILED);
        bindResult.setStbName(currentSTB);
        handler.sendEmptyMessage(MAC_BIND);
    }

    /**
     * Timeout reports use Type action and Result E_10004, whatever the command was.
     */
    private void sendRequestTimeOut(String Stb, String content) {
        try {
            isReturned = true;
            isToQuery = false;
            isQueryedTwo = false;
            JSONObject holder = new JSONObject();
            holder.put(K_STBID, Stb);
            holder.put(K_RESULT, E_10004);
            holder.put(K_CONTENT, content);
            holder.put(K_TYPE, V_ACTION);
            holder.put(K_CHANNELNUM, "");
            listener.onMessage(holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the request timer, then reports the code with its resultMap text under the given
     * action type.
     */
    private void sendMessage(String action, String Stb, String code) {
        try {
            handler.removeCallbacks(requsetTimeOut);
            JSONObject holder = new JSONObject();
            holder.put(K_STBID, Stb);
            holder.put(K_RESULT, code);
            holder.put(K_CONTENT, resultMap.get(code));
            holder.put(K_TYPE, action);
            holder.put(K_CHANNELNUM, "");
            listener.onMessage(holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a box's KeyType as Content, with Result 0 and Type stbtype.
     */
    private void sendSTBTypeMessage(String Stb, String code) {
        try {
            handler.removeCallbacks(requsetTimeOut);
            JSONObject holder = new JSONObject();
            holder.put(K_STBID, Stb);
            holder.put(K_RESULT, SUCCESS_CODE);
            holder.put(K_CONTENT, code);
            holder.put(K_TYPE, "stbtype");
            holder.put(K_CHANNELNUM, "");
            listener.onMessage(holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every case needs a listener; a message arriving before setListener is dropped. For
     * MINE_STBID_LIST this means no init result is produced, so isInitSuccessed stays false until
     * another list query runs.
     */
    private class BaseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MINE_STBID_LIST:
                    if (listener != null) {
                        sentMineStbListMessage();
                    }
                    break;
                case SEND_STBID_LIST:
                    if (listener != null) {
                        sentStbListMessage();
                    }
                    break;
                case MAC_BIND:
                    if (listener != null) {
                        sendBindMessage(bindResult, V_BIND);
                    }
                    break;
                case MAC_UNBIND:
                    if (listener != null) {
                        sendBindMessage(unBindResult, V_UNBIND);
                    }
                    break;
                case ONOPEN:
                    if (listener != null) {
                        listener.onOpen();
                    }
                    break;
                case ONCLOSE:
                    if (listener != null) {
                        listener.onClose();
                    }
                    break;
                case ONMESSAGE:
                    if (listener != null) {
                        setSocketMesage((String) msg.obj);
                    }
                    break;
                case ONERROR:
                    if (listener != null) {
                        listener.onError(error.getMessage());
                    }
                    break;
                case ONINIT:
                    if (listener != null && settingsInfo != null) {
                        sendInitMessage(settingsInfo.getResultCode(),
                                resultMap.get(settingsInfo.getResultCode()));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private Exception error;

    /**
     * Disconnects only when connected; the connection's onClose then posts ONCLOSE.
     */
    public void close() {
        if (isOpened()) {
            mWebSocketClient.disconnect();
        }
    }

    /**
     * Number of replies received for the current hotkey.
     */
    private int hotKeyReturnIndex;

    /**
     * 二维码绑定机顶盒
     *
     * @param stbIdL 机顶盒ID
     */
    public void bindStb(String stbIdL) {
        // Accepts two forms. Exactly 12 characters is a raw MAC, encoded with DATA to build the
        // box ID. Anything else is an encoded ID, accepted only when its decoded text contains
        // DATA, with the MAC being the first 12 characters. Both start a detect query that
        // bypasses stbList; invalid input gives CODE_101.
        String stbId = stbIdL;
        if (stbId.length() != MAC_LENGTH) {
            try {
                String macL = Des3.desDecode(stbId);
                Log.i(TAG, "macL::" + macL);
                if (macL.contains(DATA)) {
                    userID = stbId;
                    stbMac = delData(macL);
                    mobileUserId = MOBILEUER;
                    isDetect = true;
                    sendAction(userID, A_QUERY, "", true, true);
                } else {
                    bindResult = new BindResult();
                    bindResult.setResult(CODE_101);
                    bindResult.setResultDecp(FEI_FA_ERWEIMA);
                    bindResult.setStbName(stbId);
                    handler.sendEmptyMessage(MAC_BIND);
                    return;
                }
            } catch (Exception e) {
                bindResult = new BindResult();
                bindResult.setResult(CODE_101);
                bindResult.setResultDecp(FEI_FA_ERWEIMA);
                bindResult.setStbName(stbId);
                e.printStackTrace();
                handler.sendEmptyMessage(MAC_BIND);
                return;
            }
        } else {
            // Lowercased first, so "AABBCCDDEEFF" and "aabbccddeeff" produce the same box ID.
            stbId = stbIdL.toLowerCase();
            String xmpp_id = null;
            try {
                xmpp_id = Des3.desAndCBase64(stbId + DATA);
            } catch (Exception e) {
                bindResult = new BindResult();
                bindResult.setResult(CODE_101);
                bindResult.setResultDecp(FEI_FA_ERWEIMA);
                bindResult.setStbName(stbId);
                e.printStackTrace();
                handler.sendEmptyMessage(MAC_BIND);
                return;
            }
            userID = xmpp_id;
            stbMac = stbId;
            mobileUserId = MOBILEUER;
            isDetect = true;
            sendAction(userID, A_QUERY, "", true, true);
        }

    }

    /**
     * Runs the HTTP bind on a worker thread after detection succeeded; the KeyType comes from the
     * detect query's reply, cached under the full ID.
     */
    private void bindSTB() {
        Log.i(TAG, "bindSTB():00000:");
        new Thread() {
            @Override
            public void run() {
                bindResult = HttpUtils.bindSTB(userID, stbMac, mobileUserId);
                bindResult.setKeyType(stbKeyType.get(userID).toString());
                handler.sendEmptyMessage(MAC_BIND);
            }
        }.start();
    }

    private void detectDeviceIsOnline() {
    }

    /**
     * First 12 characters of the decoded ID, i.e. the MAC.
     */
    private String delData(String macData) {
        return macData.substring(ZERO, MAC_LENGTH);
    }

    /**
     * Inserts colons every two characters, e.g. "aabbccddeeff" gives "aa:bb:cc:dd:ee:ff"; input
     * shorter than 12 characters throws.
     */
    private String getMac(String mac) {
        StringBuilder builder = new StringBuilder();
        builder.append(mac.substring(0, 2));
        for (int i = 2; i < MAC_LENGTH; i = i + 2) {
            builder.append(":");
            builder.append(mac.substring(i, i + 2));
        }
        return builder.toString();
    }

    /**
     * 解绑机顶盒
     *
     * @param stbId stbId,机顶盒可以为二维码中的信息
     */
    public void unBindStb(final String stbId) {

        // Takes the same two forms as bindStb but calls the HTTP unbind directly on a worker
        // thread without detection, and the 12-character form is not lowercased. The result goes
        // out through MAC_UNBIND, and success refreshes the list.
        new Thread() {
            @Override
            public void run() {
                if (stbId.length() == MAC_LENGTH) {
                    try {
                        String xmpp_id = Des3.desAndCBase64(stbId + DATA);
                        unBindResult = HttpUtils.unBindSTB(xmpp_id, stbId,
                                MOBILEUER);
                    } catch (Exception e) {
                        unBindResult = new BindResult();
                        unBindResult.setResult(CODE_101);
                        unBindResult.setResultDecp(FEI_FA_ERWEIMA);
                        unBindResult.setStbName(stbId);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String macL = Des3.desDecode(stbId);
                        Log.i(TAG, "macL::" + macL);
                        if (macL.contains(DATA)) {
                            unBindResult = HttpUtils.unBindSTB(stbId,
                                    delData(macL), MOBILEUER);

                        } else {
                            unBindResult = new BindResult();
                            unBindResult.setResult(CODE_101);
                            unBindResult.setResultDecp(FEI_FA_ERWEIMA);
                            unBindResult.setStbName(stbId);

                        }
                    } catch (Exception e) {
                        unBindResult = new BindResult();
                        unBindResult.setResult(CODE_101);
                        unBindResult.setResultDecp(FEI_FA_ERWEIMA);
                        unBindResult.setStbName(stbId);
                        e.printStackTrace();

                    }
                }
                handler.sendEmptyMessage(MAC_UNBIND);
            }
        }.start();
    }

    /**
     * The selfid message is consumed first. For a hotkey, all but the last reply are dropped. The
     * reply's Stbid is mapped back to the full ID. An error code with isQueryedTwo set resends
     * once with the full ID. A success records the learned target and, for a query, caches KeyType
     * and may replay the stored action. Then all timers are cancelled, the gate reopens, and the
     * result goes to the bind flow or the listener.
     */
    private void setSocketMesage(String mes) {
        Log.e(TAG, "setSocketMesage::::" + mes);
        String subStbL;
        String stbId;
        try {
            JSONObject holder = new JSONObject();
            JSONObject root = new JSONObject(mes);
            if (root.has(K_SELFID)) {
                selfid = root.getInt(K_SELFID);
                return;
            }
            subStbL = null;
            stbId = null;
            // 过滤一对多、多虚拟按键发送时的返回
            if (isHotKey) {
                // E.g. hotkey "123": replies one and two return here, reply three goes on.
                hotKeyReturnIndex++;
                if (hotKeyReturnIndex < hotKeyList.size()) {
                    return;
                }
            }

            if (root.has(K_STBID)) {
                subStbL = root.getString(K_STBID).toLowerCase();
                if (stbMap.containsKey(subStbL)) {
                    stbId = stbMap.get(subStbL);
                } else {
                    // The Stbid was not one of our prefixes, so it is matched by substring against
                    // currentSTB and stbList.
                    stbId = getSTBName(root.getString(K_STBID));
                }
                holder.put(K_STBID, stbId);
            }
            String result = SUCCESS_CODE;
            if (root.has(K_ERRCODE)) {
                holder.put(K_RESULT, root.getString(K_ERRCODE));
                result = root.getString(K_ERRCODE);
                if (!result.equals(SUCCESS_CODE)) {
                    // The resend uses isFull false, which leaves isQueryedTwo false, so a second
                    // error is reported instead of resent again.
                    if (isQueryedTwo) {
                        if (isToQuery) {
                            sendQueryAction(currentSTB, false);
                        } else {
                            sendAction(currentSTB, currentAction,
                                    currentActionValue, false, isDetect);
                        }
                        return;
                    }
                } else {
                    // Later sends to this box go straight to the target the server answered with.
                    userIdMap.put(stbId, subStbL);
                    if (root.has(K_TYPE)) {
                        String type = root.getString(K_TYPE);
                        if (K_DETAIL.equals(type)) {
                            holder.put(K_TYPE, V_QUERY);
                        } else {
                            holder.put(K_TYPE, root.getString(K_TYPE));
                        }
                        if (type.equals(V_QUERY)) {
                            // 保存stb类型
                            if (root.has(K_KEYTYPE)) {
                                stbKeyType.put(stbId, root.getInt(K_KEYTYPE));
                                Log.i(TAG, "root:" + root);
                                Log.i(TAG, "root.getInt(K_KEYTYPE):" + root.getInt(K_KEYTYPE));
                                sendSTBTypeMessage(stbId, Integer.toString(root.getInt(K_KEYTYPE)));
                            } else {
                                // A query reply without KeyType is cached as 1.
                                stbKeyType.put(stbId, 1);
                                sendSTBTypeMessage(stbId, "1");
                            }
                            // This query was inserted before an action, so the stored action is
                            // now replayed; the gate is reopened first because that is a full
                            // send.
                            if (isToQuery) {
                                isReturned = true;
                                handler.removeCallbacks(requsetTimeOut);
                                sendAction(currentSTB, currentAction,
                                        currentActionValue, true, false);
                                return;
                            }
                        }
                    }
                }
            }

            if (root.has(K_CONTENT)) {
                holder.put(K_CONTENT, root.getString(K_CONTENT));
            }

            // 热键时回调内容为热键字符串
            if (isHotKey) {
                holder.put(K_CONTENT, currentActionValue);
            } else {
                if (root.has(K_CONTENT)) {
                    holder.put(K_CONTENT, root.getString(K_CONTENT));
                }
            }

            // 热键时回调类型为hotkey
            if (isHotKey) {
                holder.put(K_TYPE, A_HOTKEY);
            } else {
                // A reply without Type throws JSONException here; it is caught below, so nothing
                // is delivered and the timers stay armed.
                String type = root.getString(K_TYPE);
                if (K_DETAIL.equals(type)) {
                    holder.put(K_TYPE, V_QUERY);
                } else {
                    holder.put(K_TYPE, root.getString(K_TYPE));
                }
            }

            if (root.has(K_CHANNELNUM)) {
                holder.put(K_CHANNELNUM, root.getString(K_CHANNELNUM));
            }
            handler.removeCallbacks(requsetTimeOut);
            handler.removeCallbacks(detectRequsetTimeOut);
            handler.removeCallbacks(detectRequsetNoneServer);
            Log.e("InteControlHelper","handler.removeCallbacks(detectRequsetTimeOut);;000");
            isReturned = true;
            // Detection ends here: an error code reports E_10001, success starts the HTTP bind.
            if (isDetect) {
                isDetect = false;
                if (!result.equals(SUCCESS_CODE)) {
                    Log.e(TAG, "isQueryedTwo:" + isQueryedTwo + "isToQuery:"
                            + isToQuery);
                    sendDetectRequestNoFunction();
                } else {
                    bindSTB();
                }
            } else {
                listener.onMessage(holder.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any result other than 0 leaves init failed. Clearing settingsInfo prevents setListener or
     * ONINIT from sending it again.
     */
    private void sendInitMessage(String result, String content) {
        Log.e(TAG, "sendInitMessage result:" + result);
        Log.e(TAG, "sendInitMessage content:" + content);
        if (SUCCESS_CODE.equals(result)) {
            isInitSuccessed = true;
        } else {
            isInitSuccessed = false;
        }
        settingsInfo = null;
        JSONObject holder = new JSONObject();
        try {
            holder.put(K_TYPE, A_INIT);
            holder.put(K_RESULT, result);
            holder.put(K_CONTENT, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onMessage(holder.toString());
    }

    private String currentAction;
    private String currentActionValue;
    private boolean isToQuery;

    private void sentMessage(String type, int result) {
        JSONObject holder = new JSONObject();
        try {
            holder.put(K_RESULT, result);
            holder.put(K_TYPE, type);
            listener.onMessage(holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * StbType is added only when a KeyType was set, as bindSTB does. On success the bound list is
     * refreshed so stbList includes the new box.
     */
    private void sendBindMessage(BindResult result, String type) {
        JSONObject holder = new JSONObject();
        try {
            holder.put(K_TYPE, type);
            holder.put(K_RESULT, result.getResult());
            holder.put(K_STBID, result.getStbName());
            holder.put(K_CONTENT, result.getResultDecp());
            if (result.getKeyType() != null) {
                holder.put(K_STBTYPE, result.getKeyType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onMessage(holder.toString());
        if (result.getResult().equals(SUCCESS_CODE)) {
            getBindedStb();
        }
    }

    /**
     * 机顶盒列表
     */
    private void sentStbListMessage() {
        // Result "10" means the HTTP call returned nothing. On success Content becomes an array of
        // {Stbid} objects; on failure stbList is cleared, so later commands get E_10702.
        JSONObject holder = new JSONObject();
        try {
            String result = "10";
            if (queryResult == null) {
                holder.put(K_RESULT, result);
                holder.put(K_CONTENT, "网络请求失败！");
            } else {
                BindResult bResult = queryResult.getResult();
                result = bResult.getResult();
                holder.put(K_CONTENT, bResult.getResultDecp());
                if (result.equals(SUCCESS_CODE)) {
                    holder.put(K_RESULT, SUCCESS_CODE);
                    stbList = queryResult.getStbList();
                    JSONArray array = new JSONArray();
                    if (stbList != null) {
                        int size = stbList.size();
                        for (int i = 0; i < size; i++) {
                            JSONObject child = new JSONObject();
                            child.put(K_STBID, stbList.get(i));
                            array.put(child);
                        }
                    }
                    holder.put(K_CONTENT, array);
                } else {
                    stbList = null;
                    holder.put(K_RESULT, result);
                }
            }
            holder.put(K_TYPE, V_STBLIST);
            Log.i(TAG, "holder.toString():" + holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onMessage(holder.toString());
    }

    /**
     * Also emits the init result before the list: success gives init 0; CODE_7 gives init E_10104,
     * which keeps open blocked; any other failure still gives init 0, e.g. result "6" means init
     * succeeds but the list message carries 6 and stbList is null. A null query result emits no
     * init message.
     */
    private void sentMineStbListMessage() {
        Log.i(TAG, "sentMineStbListMessage");
        JSONObject holder = new JSONObject();
        try {
            String result = "10";
            if (mineQueryResult == null) {
                holder.put(K_RESULT, result);
                holder.put(K_CONTENT, "网络请求失败！");
            } else {
                BindResult bResult = mineQueryResult.getResult();
                result = bResult.getResult();
                holder.put(K_CONTENT, bResult.getResultDecp());
                if (result.equals(SUCCESS_CODE)) {
                    sendInitMessage(SUCCESS_CODE, "初始化完成！");
                    holder.put(K_RESULT, SUCCESS_CODE);
                    stbList = mineQueryResult.getStbList();
                    JSONArray array = new JSONArray();
                    if (stbList != null) {
                        int size = stbList.size();
                        for (int i = 0; i < size; i++) {
                            JSONObject child = new JSONObject();
                            child.put(K_STBID, stbList.get(i));
                            array.put(child);
                        }
                    }
                    holder.put(K_CONTENT, array);
                } else {
                    stbList = null;
                    if (result.equals(CODE_7)) {
                        sendInitMessage(E_10104, resultMap.get(E_10104));
                    } else {
                        sendInitMessage(SUCCESS_CODE, "初始化完成！");
                    }
                    holder.put(K_RESULT, result);
                }
            }
            holder.put(K_TYPE, V_STBLIST);
            Log.i(TAG, "holder.toString():" + holder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onMessage(holder.toString());
    }

    /**
     * Loads stbList from the init query without notifying the listener; failures leave it
     * unchanged.
     */
    private void mineStbListMessage() {
        String result = SUCCESS_CODE;
        Log.i(TAG, "mineStbListMessage()");
        Log.i(TAG, "mineQueryResult != null:" + (mineQueryResult != null));
        if (mineQueryResult != null) {
            BindResult bResult = mineQueryResult.getResult();
            result = bResult.getResult();
            if (result.equals(SUCCESS_CODE)) {
                Log.i(TAG,
                        "mineQueryResult.getStbList():"
                                + mineQueryResult.getStbList().size());
                stbList = mineQueryResult.getStbList();
            }
        }
    }

    /**
     * Matches by substring, currentSTB first, then stbList in order, e.g. id "abc" matches a full
     * ID containing abc. With no match it returns currentSTB; stbList must be non-null whenever
     * currentSTB does not contain id.
     */
    private String getSTBName(String id) {
        if (currentSTB.contains(id)) {
            return currentSTB;
        }
        int size = stbList.size();
        for (int i = 0; i < size; i++) {
            if (stbList.get(i).contains(id)) {
                return stbList.get(i);
            }
        }
        return currentSTB;
    }
}
