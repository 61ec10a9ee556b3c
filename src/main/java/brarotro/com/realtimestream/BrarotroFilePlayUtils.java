/*
 * Gives one shared entry point for browsing the server's audio directory and for playing a chosen
 * list of programs on chosen terminals. init copies the login details and connect listener into a
 * FileListUtil, which loads the directory, and a ProgramPlayManager, which handles playback, so
 * init must come before any other call. Every other method forwards to one of those two helpers.
 * The play list, target terminals, mode and playback callback are held by the ProgramPlayManager,
 * not in this class.
 */
package brarotro.com.realtimestream;

import brarotro.com.realtimestream.bean.ProgramData;
import brarotro.com.realtimestream.bean.ProgramTreeBranch;
import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnLoadProgramDataListener;
import brarotro.com.realtimestream.listener.OnProgramPlayListener;
import brarotro.com.realtimestream.manager.FileListUtil;
import brarotro.com.realtimestream.manager.ProgramPlayManager;

import java.util.ArrayList;

public class BrarotroFilePlayUtils {
    private static BrarotroFilePlayUtils mInstance;
    /**
     * Creates the shared instance on the first call, and later calls return that same object.
     * Settings given to init therefore stay in place for every caller that goes through Instance.
     */
    public static BrarotroFilePlayUtils Instance(){
        if (mInstance == null)
            mInstance = new BrarotroFilePlayUtils();
        return mInstance;
    }
    FileListUtil fileListUtil = new FileListUtil();
    ProgramPlayManager programPlayManager;
    String username;
    String password;
    String serverIp;
    int serverPort;
    OnConnectServerListener onConnectServerListener;
    /**
     * Mode values for setPlayMode, which passes them on unchanged without checking that a value is
     * one of these three.
     */
    public static final int PLAY_MODE_NORMAL = 0;// 顺序播放
    public static final int PLAY_MODE_LOOP = 1;// 循环播放
    public static final int PLAY_MODE_RANDOM = 2;// 随机播放
    public BrarotroFilePlayUtils(){
        programPlayManager = new ProgramPlayManager();
    }
    //初始化设置登录参数和连接监听函数
    public void init(String username, String password, String serverIp, int serverPort, OnConnectServerListener onConnectServerListener){
        this.username = username;
        this.password = password;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.onConnectServerListener = onConnectServerListener;

        // Both helpers get the same credentials and the same listener, so connection events from
        // directory loading and from playback reach one listener.
        programPlayManager.configure(username, password, serverIp, serverPort);
        programPlayManager.setConnectServerListener(onConnectServerListener);
        fileListUtil.init(username, password, serverIp, serverPort);
        fileListUtil.setConnectServerListener(onConnectServerListener);
    }
    //加载音频目录信息
    public void loadProgramData(ProgramTreeBranch currentProgramTreeBranch, OnLoadProgramDataListener onLoadProgramDataListener) {
        fileListUtil.loadPrograms(currentProgramTreeBranch, onLoadProgramDataListener);
    }
    //设置待播放音频列表
    public void setProgramList(ArrayList<ProgramData> programList){
        programPlayManager.setPrograms(programList);
    }
    //获取当前待播放音频列表
    public ArrayList<ProgramData> getProgramList() {
        return programPlayManager.getPrograms();
    }
    //设置下发终端设备列表
    public void setTermIdList(ArrayList<Term> termList) {
        programPlayManager.setTermIds(termList);
    }
    //设置回调
    public void setOnProgramPlayListener(OnProgramPlayListener onProgramPlayListener) {
        programPlayManager.setPlayListener(onProgramPlayListener);
    }
    //设置播放模式
    public void setPlayMode(int mode){
        programPlayManager.setPlayMode(mode);
    }
    //播放操作
    public void play() {
        // play maps to the manager's resume call; use playByIndex to start at a chosen entry.
        programPlayManager.resume();
    }
    public void playNext(){
        programPlayManager.playNext();
    }
    public void playLast(){
        // playLast maps to the manager's playPrevious.
        programPlayManager.playPrevious();
    }
    public void pause(){
        programPlayManager.pause();
    }
    public void playByIndex(int i){
        programPlayManager.playAt(i);
    }
    public void seek(int offset){

        // The offset is passed on as given; its unit and range are left to ProgramPlayManager.
        programPlayManager.seekTo(offset);
    }
    public void setVol(int vol) {
        programPlayManager.setVolume(vol);
    }
    public void stop(){
        programPlayManager.stop();
    }
}
