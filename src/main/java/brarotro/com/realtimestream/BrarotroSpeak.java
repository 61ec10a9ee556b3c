/*
 * Singleton front end for live talk to terminals: loading the terminal list, starting and stopping
 * speech to chosen terminals, setting terminal volume and forcibly removing terminals. init saves
 * the login details here, gives TermListUtil only the connect listener, and gives RealTimeUtil
 * both the login details and the listener. TermListUtil gets the login details on each getTermList
 * call from the fields saved by init, so init must run first. Each result comes back through the
 * listener passed to that call.
 */
package brarotro.com.realtimestream;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnDeleteTermListener;
import brarotro.com.realtimestream.listener.OnLoadTermDataListener;
import brarotro.com.realtimestream.listener.OnSetVolumeListener;
import brarotro.com.realtimestream.listener.OnStartSpeakListener;
import brarotro.com.realtimestream.listener.OnStopSpeakListener;
import brarotro.com.realtimestream.manager.RealTimeUtil;
import brarotro.com.realtimestream.manager.TermListUtil;

import java.util.ArrayList;

public class BrarotroSpeak {
    private static BrarotroSpeak mInstance;
    public static BrarotroSpeak Instance(){
        if (mInstance == null)
            mInstance = new BrarotroSpeak();
        return mInstance;
    }
    TermListUtil termListUtil = new TermListUtil();
    RealTimeUtil realTimeUtil = new RealTimeUtil();
    OnConnectServerListener onConnectServerListener;
    String username;
    String password;
    String serverIp;
    int serverPort;

    /**
     * Private, so Instance is the only way to get an object.
     */
    private BrarotroSpeak() {
    }

    /**
     * 初始化登录信息
     * @param username
     * @param password
     * @param serverIp
     * @param serverPort
     * @param onConnectServerListener
     */
    public void init(String username, String password, String serverIp, int serverPort, OnConnectServerListener onConnectServerListener){
        this.username = username;
        this.password = password;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.onConnectServerListener = onConnectServerListener;

        termListUtil.setOnConnectServerListener(onConnectServerListener);

        realTimeUtil.setLogonInfo(username, password, serverIp, serverPort);
        realTimeUtil.setConnectServerListener(onConnectServerListener);
    }
    public void getTermList(OnLoadTermDataListener onLoadTermDataListener){
        // Reads the fields saved by init; before init they are null, with a port of 0.
        termListUtil.startLoadTermData(username, password, serverIp, serverPort, onLoadTermDataListener);
    }
    /**
     * 开始对讲
     * @param termList
     * @param listener
     */
    public void startSpeak(ArrayList<Term> termList, OnStartSpeakListener listener) {
        realTimeUtil.startSpeak(termList, listener);
    }

    /**
     * 停止对讲
     * @param listener
     */
    public void stopSpeak(OnStopSpeakListener listener) {
        realTimeUtil.stopSpeak(listener);
    }
    /**
     * 设置终端音量
     * @param vol
     * @param listener
     */
    public void setVol(int vol, OnSetVolumeListener listener) {
        realTimeUtil.setVolume(vol, listener);
    }

    /**
     * 强拆
     * @param termList
     * @param listener
     */
    public void deleteTermList(ArrayList<Term> termList, OnDeleteTermListener listener) {
        // One of three forced-removal calls, which take a list of terms, a single Term or a bare
        // id.
        realTimeUtil.deleteTerms(termList, listener);
    }

    /**
     * 强拆
     * @param term
     * @param listener
     */
    public void deleteTerm(Term term, OnDeleteTermListener listener) {
        realTimeUtil.deleteTerm(term, listener);
    }

    /**
     * 强拆
     * @param termId
     * @param listener
     */
    public void deleteTermById(Integer termId, OnDeleteTermListener listener) {
        // intValue unboxes the id, so a null termId throws NullPointerException here before
        // RealTimeUtil is reached.
        realTimeUtil.deleteTermById(termId.intValue(), listener);
    }
}
