/*
 * Singleton front end for uploading local files through one UploadFileManager. The manager gets
 * the login details and connect listener from init and the progress listener from
 * setOnUploadFileListener. Both should be set before uploadFile, since both overloads end in
 * startUpload on the manager.
 */
package brarotro.com.realtimestream;

import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnUploadFileListener;
import brarotro.com.realtimestream.manager.UploadFileManager;

import java.util.ArrayList;

public class BrarotroUploadFileUtils {
    private static BrarotroUploadFileUtils mInstance;
    public static BrarotroUploadFileUtils Instance(){
        if (mInstance == null)
            mInstance = new BrarotroUploadFileUtils();
        return mInstance;
    }
    UploadFileManager uploadFileManager = new UploadFileManager();
    String username;
    String password;
    String serverIp;
    int serverPort;
    OnConnectServerListener onConnectServerListener;
    public void init(String username, String password, String serverIp,
                     int serverPort, OnConnectServerListener onConnectServerListener) {
        this.username = username;
        this.password = password;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.onConnectServerListener = onConnectServerListener;

        uploadFileManager.setLoginInfo(username, password, serverIp, serverPort);
        uploadFileManager.setConnectServerListener(onConnectServerListener);
    }
    public void setOnUploadFileListener(OnUploadFileListener onUploadFileListener){
        uploadFileManager.setUploadListener(onUploadFileListener);
    }
    public void uploadFile(String filePath){
        // Wraps a single path in a one-element list so both overloads share one route; for
        // example, uploadFile("a.mp3") starts an upload of the list ["a.mp3"].
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        uploadFile(filePaths);
    }
    public void uploadFile(ArrayList<String> filePathList){
        uploadFileManager.startUpload(filePathList);
    }
    public void cancelUpload(){
        // cancelUpload maps to the manager's stop.
        uploadFileManager.stop();
    }
}
