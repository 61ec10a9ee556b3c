/*
 * Uploads a list of local files to a server using a text command channel (ShortConnectingThread)
 * and a separate data channel (DataSockThread) for the file bytes. notifyUI runs a state machine
 * over the command replies. It logs on (1), lists remote entries to find the user's folder (40),
 * creates that folder if it is absent (41), adds a remote file entry (10), asks for a data address
 * (11), and after each transfer waits for the server's confirmation (12) before the next path.
 * notifyUIForDatSock handles progress, completion and errors from the data channel. setLoginInfo
 * must run before startUpload, since the logon text and the folder name come from it.
 */
package brarotro.com.realtimestream.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.exchangedata.IBaseDataForDataSock;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnUploadFileListener;
import brarotro.com.realtimestream.net.tcp.HandleITcpCallback;
import brarotro.com.realtimestream.net.tcp.ITcpCallback;
import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;
import brarotro.com.realtimestream.net.tcp.uploadfile.DataSockThread;
import brarotro.com.realtimestream.net.tcp.uploadfile.HandleIDataTcpCallback;
import brarotro.com.realtimestream.net.tcp.uploadfile.IDataTcpCallback;

import java.util.ArrayList;
import java.util.Locale;

public class UploadFileManager implements IBaseData,IBaseDataForDataSock,ITcpCallback,IDataTcpCallback {
	
	String serverIp = "192.168.107.44";
	int serverPort = 0;
	/**
	 * Current step of the notifyUI state machine. The values used are 1, 40, 41, 10, 11 and 12,
	 * and startUpload resets it to 1.
	 */
	private int state = 1;
	private ShortConnectingThread connectThread = null;
	/**
	 * Pending text for the command channel, exposed through getCommand. Each state rewrites it
	 * just before calling wakeUp.
	 */
	private String command;
	//登录信息
	String userName;
	String password;
	
	
	
	OnConnectServerListener connectListener;
	OnUploadFileListener uploadListener;
	//服务器返回信息缓存
	private String responseBuffer = null;
	//文件存储目录
	private String remoteDir = "tmp";
	//用户目录id
	private int dirId = -1;
	
	//命令通道回调Handler
    private Handler tcpHandler; 
    
    //数据通道
  	private DataSockThread dataThread = null;
  	//数据通道回调Handler
  	private Handler dataHandler = null; 
  	//数据通道对方主机地址
  	private String dataHost = "";
  	//文件传输端口号
  	private int dataPort = 0;
  	
  	//文件路径列表
  	private ArrayList<String> filePaths;
  	//当前正在上传的文件索引
  	private int fileIndex = 0;
  	//当前正在上传的文件名
  	private String currentFileName = "";
    
	/**
	 * Both handlers are built around this object and are handed out through getHandler and
	 * getDataHandler.
	 */
	public UploadFileManager(){
		//构造Handler对象
		tcpHandler = new HandleITcpCallback(this);
		dataHandler = new HandleIDataTcpCallback(this);
	}
	
	/**
	 * 设置服务器登录信息
	 * @param username 用户名
	 * @param password 密码
	 * @param pServerIP 服务器IP
	 * @param pServerPort 服务器端口
	 */
	public final void setLoginInfo(String username,String password,String pServerIP,int pServerPort){
		userName = username;
		this.password = password;
		this.serverIp = pServerIP;
		this.serverPort = pServerPort;
		// Lower-cased and trimmed so it can match the listing names, which parseResponseLine also
		// lower-cases before comparing.
		remoteDir = username.toLowerCase().trim();
	}     
	
	/**
	 * 设置上传监听事件
	 * @param listener
	 */
	public final void setUploadListener(OnUploadFileListener listener){
		uploadListener = listener;
	}
	public final void setConnectServerListener(OnConnectServerListener listener) {
		connectListener = listener;
	}

	/**
	 * Starts a new run from the first path, beginning with logon. Any previous command thread is
	 * shut down so that only one is tied to this object's state.
	 */
	public final void startUpload(ArrayList<String> filePaths){
		this.filePaths = filePaths;
		fileIndex = 0;
		state = 1;
		// Tab-separated logon line; for user "u1" and password "p1" this gives "logon 1\tu1\tp1".
		command = "logon 1" + "\t" + userName + "\t" + password;
    	/*停止并关闭socket线程*/
    	if ( connectThread != null ) {
    		stopConnectThread();
    	}
    	/*启动连接线程*/
    	connectThread = new ShortConnectingThread(serverIp, serverPort, this);
    	connectThread.wakeUp();
    	connectThread.start();
	}
	public final void stop(){
		stopConnectThread();
		stopDataThread();
	}
	private void stopConnectThread(){
		if(connectThread != null){
			connectThread.shutdown();
			connectThread = null;
		}
	}
	private void stopDataThread(){
		if(dataThread != null){
			dataThread.cancel();
			dataThread = null;
		}
	}
	@Override
	public void notifyUIForDatSock(Message msg) {
		switch(msg.what){
		case 0:
			break;
		case -1:
			//连接服务器失败
			if(connectListener != null){
				connectListener.connectServerFail();
			}
			//关闭数据通道
			stopDataThread();
			//释放命令通道
			stopConnectThread();
			break;
		case 1:{
			//进度
			if(uploadListener != null){
				int total = msg.arg2;
				int pro = msg.arg1;
				// Multiplying in long keeps large byte counts from overflowing int before the
				// division; arg1=50 and arg2=200 give 25.
				int percent = (int) (pro*100L/total);
				//通知进度更新
				uploadListener.onUploadProgressUpdate(fileIndex + 1, percent);
			}
		}
			break;
		case 2:
			//文件传输完成，通知命令通道
			if(connectThread != null){
				// The bytes are sent, but the server still confirms on the command channel. State
				// 12 plus requestReceiveOnly makes the thread read that reply without sending a
				// command.
				state = 12;
				connectThread.requestReceiveOnly();
				connectThread.wakeUp();
				stopDataThread();
			}else{//命令通道未打开
				if(uploadListener != null){
					uploadListener.onUploadFinish();
				}
			}
			break;
		case 3:
			//关闭数据通道
			stopDataThread();
			//释放命令通道
			stopConnectThread();
			if(uploadListener != null){
				// msg.obj is cast to Exception for this code, and its message becomes the error
				// text with code 1002.
				Exception e = (Exception)msg.obj;
				ErrorMessage error = new ErrorMessage();
				error.setErrorCode(1002);
				error.setErrorMessage(e.getMessage());
				uploadListener.onUploadFailed(error);
			}
			break;
		case 4:
			//关闭数据通道
			stopDataThread();
			//释放命令通道
			stopConnectThread();
			if(uploadListener != null){
				ErrorMessage error = new ErrorMessage();
				error.setErrorCode(1001);
				error.setErrorMessage("文件不存在");
				uploadListener.onUploadFailed(error);
			}
			break;
		case 5:
			if(uploadListener != null){
				uploadListener.onUPloadCancel();
			}
			break;
		}
	}

	@Override
	public void notifyUI(Message msg) {
		switch(msg.what)
        {
	        /** 连接服务器失败反馈 */
	        case -1:
	        {
	        	stopConnectThread();
	        	//连接服务器失败
				if(connectListener != null){
					connectListener.connectServerFail();
				}
	        }
	        	break;
	        /** 收到服务器数据*/    
	        case 1:
	        {
	        	String  s = (String)msg.obj;
	        	switch(state){
	        	case 1:{//登录
	        		boolean logOn = false;
	        		// A reply succeeds only when the text before its first space is exactly "000".
	        		// "000 ok" passes, while "001 x" or a reply with no space fails.
	        		if (!TextUtils.isEmpty(s)) {
	    				int pos = s.indexOf(" ");
	    				if ( -1 != pos ) {
	    					String code = s.substring(0, pos);
	    					if (0 == code.compareTo("000")) {
	    						logOn = true;
	    					}
	    				}
	    			}
	        		if (logOn) {
	        			// Clears leftovers and any old folder id so that the listing is parsed
	        			// fresh for this session.
	        			responseBuffer = "";
	        			//清零用户目录
	        			dirId = -1;
	        			//登录完成获取远程文件目录
	    				state = 40;
	    				//获取远程文件目录
	    				command = "program list";
	    				//通知状态机写数据
	    				connectThread.wakeUp();
	    			}else{
	    				stopConnectThread();
	    				reportError(1003,"登录信息有误");
	    			}
	        	}
	        		break;
	        	case 40:{//获取文件目录
	        		// Listing replies can arrive in pieces, so chunks are appended and only whole
	        		// lines are parsed.
	        		if ( responseBuffer == null ) {
	        			responseBuffer = s;
	        		}
	        		else {
	        			responseBuffer += s;
	        		}
	        		if(!TextUtils.isEmpty(s)){
	        			while (true) {
	        				//查找换行符
	        				int index = responseBuffer.indexOf("\n");
	        				// A partial line stays in responseBuffer. requestReceiveOnly reads
	        				// more without resending "program list", and the next message resumes
	        				// in this same state.
	        				if ( -1 == index ) {//没有完整的一行
	        					connectThread.requestReceiveOnly();
	        					//通知状态机写数据
	            				connectThread.wakeUp();
	        					return;
	        				}
	        				//查找一行
	        				String line = responseBuffer.substring(0, index + 1);
	        				responseBuffer = responseBuffer.substring(index + 1);
	        				int ret = parseResponseLine(line);
	        				// A result of 0 means a normal entry, so the loop goes on. The end
	        				// line (1) or a bad line (-1) stops reading.
	        				if ( 1 == ret || -1 == ret ) {//结束行或解析失败
	        					break;
	        				}
	        			}
	        			
	        			// parseResponseLine sets dirId when a listed folder matches remoteDir.
	        			// Otherwise "program add 0\t<remoteDir>\tdr" is sent to create it.
	        			if(dirId > 0){
	        				//开始上传当前文件
	    					String fileName = fileNameOf(filePaths.get(fileIndex));
	    					String suffix = "pr";
	        				//构造添加远程文件命令
	        				command = "program add " + dirId + "\t" + fileName + "\t" + suffix;
	        				currentFileName = fileName;
	        				//进入添加文件状态
	        				state = 10;
	        				//通知状态机写数据
	        				connectThread.wakeUp();
	        			}else{
	        				//构造添加用户目录命令
			    			String suffix = "dr";
	        				command = "program add 0" + "\t" + remoteDir + "\t" + suffix;
	        				//进入添加用户目录状态
	        				state = 41;
	        				//通知状态机写数据
	        				connectThread.wakeUp();
	        			}
	        		}else{
	        			stopConnectThread();
	        			reportError(1004,"获取服务器文件目录失败");
	        		}
	        	}
	        		break;
	        	case 41:{//添加用户目录
		        	boolean success = false;
		        	if (!TextUtils.isEmpty(s)) {
		    			int pos = s.indexOf(" ");
		    			if ( -1 != pos ) {
		    				String code = s.substring(0, pos);
		    				if (0 == code.compareTo("000")) {
		    					success = true;
		    				}
		    			}
		    		}
		        	if ( success ) {
		    			//解析
		    			String param = s.substring(s.indexOf(" ") + 1).trim();
		    			dirId = Integer.parseInt(param);
		    			//开始上传当前文件
    					String fileName = fileNameOf(filePaths.get(fileIndex));
    					String suffix = "pr";
        				//构造添加远程文件命令
        				command = "program add " + dirId + "\t" + fileName + "\t" + suffix;
        				currentFileName = fileName;
        				//进入添加文件状态
        				state = 10;
        				//通知状态机写数据
        				connectThread.wakeUp();
		    		}else{
		    			reportError(1008,"创建用户目录失败");
		    			stopConnectThread();
		    		}
	        	}
		    		break;
	        	case 10:{//添加远程文件
	        		boolean success = false;
		        	if (!TextUtils.isEmpty(s)) {
		    			int pos = s.indexOf(" ");
		    			if ( -1 != pos ) {
		    				String code = s.substring(0, pos);
		    				if (0 == code.compareTo("000")) {
		    					success = true;
		    				}
		    			}
		    		}
		        	if(success){
		        		// The created file id follows the code; "000 42" leads to "program putfile
		        		// 42".
		        		String param = s.substring(s.indexOf(" ") + 1).trim();
		    			int fileId = Integer.parseInt(param);
		    			//构造上传远程文件命令
		        		command = "program putfile " + fileId ;
		    			//进入准备上传文件状态
		        		state = 11;
		        		//通知状态机写数据
	    				connectThread.wakeUp();
		        	}else{
		        		stopConnectThread();
		        		reportError(1005,"添加文件失败");
		        	}
	        	}
	        		break;
	        	case 11:{//解析数据通道地址准备上传
	        		boolean success = false;
		        	if (!TextUtils.isEmpty(s)) {
		    			int pos = s.indexOf(" ");
		    			if ( -1 != pos ) {
		    				String code = s.substring(0, pos);
		    				if (0 == code.compareTo("000")) {
		    					success = true;
		    				}
		    			}
		    		}
		        	if(success){
		        		// On success parsePort fills dataHost and dataPort, which the new
		        		// DataSockThread connects to.
		        		boolean ok = parsePort(s);
		        		if ( ok ) {
		        			//开启数据通道传输文件
		        			stopDataThread();
		        			String path = filePaths.get(fileIndex);
		        			//建立文件服务器通道
		        			dataThread = new DataSockThread(dataHost,dataPort,this);
		        			dataThread.setFilePath(path);
		        			dataThread.start();
		        		}else{
		        			reportError(1007,"解析数据通道信息失败");
		        			stopConnectThread();
		        		}
		        	}else{
		        		reportError(1006,"打开数据通道失败");
		        		stopConnectThread();
		        	}
	        	}
	        		break;
	        	case 12:{//当前文件上传完成
	        		boolean success = false;
		        	if (!TextUtils.isEmpty(s)) {
		    			int pos = s.indexOf(" ");
		    			if ( -1 != pos ) {
		    				String code = s.substring(0, pos);
		    				if (0 == code.compareTo("000")) {
		    					success = true;
		    				}
		    			}
		    		}
		        	if(success){
		        		// With 3 paths and fileIndex 1, the index moves to 2 and the next file is
		        		// added. At index 2, 3 > 3 is false, so the run finishes.
		        		if(filePaths.size() > (fileIndex + 1)){
		        			fileIndex ++;
		        			//开始上传当前文件
	        				String suffix = "pr";
	    					String fileName = fileNameOf(filePaths.get(fileIndex));
	        				//构造添加远程文件命令
	        				command = "program add " + dirId + "\t" + fileName + "\t" + suffix;
	        				currentFileName = fileName;
	        				//进入添加文件状态
	        				state = 10;
	        				//通知状态机写数据
	        				connectThread.wakeUp();
		        		}else{//上传完成不用动作复位状态机
		        			stopConnectThread();
		        			if(uploadListener != null){
		        				uploadListener.onUploadFinish();
		        			}
		        		}
		        	}else{
		        		reportError(1009,"继续上传出错");
		        		stopConnectThread();
		        	}
	        	}
	        		break;
	        	}//end switch
	        }
        	break;
        	default:
        		break;
        }
		
	}
	/**
	 * Builds an ErrorMessage for the listener and does nothing if none is set. Callers stop the
	 * channels themselves.
	 */
	private void reportError(int errorCode,String message){
		if(uploadListener != null){
			ErrorMessage error = new ErrorMessage();
			error.setErrorCode(errorCode);
			error.setErrorMessage(message);
			uploadListener.onUploadFailed(error);
		}
	}
	/**
	 * 解析远程文件目录响应的一行字符串。返回值如下：<br>
	 * -1:解析失败<br>
	 * 0:解析成功<br>
	 * 1:结束行，解析成功<br>
	 * @param line  一行字符串
	 * @return -1:解析失败; 0:解析成功; 1:结束行，解析成功
	 */
	private int parseResponseLine(String line) {
		// Expects "000 id\ttype\tf3\tf4\tname\n"; "000 5\td\tx\ty\tu1\n" gives id 5, type d and
		// name u1, and sets dirId to 5 when remoteDir is "u1". Any other code returns -1, and "000
		// \n", whose argument is empty, marks the end.
		int ret = -1;
		String arg;
		//响应码000表示成功
		String code = line.substring(0, 3);
		if (0 == code.compareTo("000")) {
			ret = 0;
		}
		if (0 == ret) {
			//提取参数串
			arg = line.substring(4, line.length() - 1).trim();
			//是否为结束行
			if (TextUtils.isEmpty(arg)) {
				return 1;
			}
			//id
			String id;
			String type;
			String name;
			int pos = arg.indexOf("\t");
			if (-1 == pos) {
				return -1;
			}
			else {
				id = arg.substring(0, pos);
				arg = arg.substring(pos + 1);
			}
			//类型，目录含 d
			pos = arg.indexOf("\t");
			if( -1 == pos ) {
				return -1;
			}
			else {
				type = arg.substring(0, pos);
				arg = arg.substring(pos + 1);
			}
			pos = arg.indexOf("\t");
			if( -1 == pos ) {
				return -1;
			}
			else {
				arg = arg.substring(pos + 1);
			}
			pos = arg.indexOf("\t");
			if( -1 == pos ) {
				return -1;
			}
			else {
				arg = arg.substring(pos + 1);
			}
			//名称
			name = arg.trim();
			int posid = -1;
			// Only entries whose type contains "d" are folders and are compared with remoteDir;
			// the third and fourth fields are skipped.
			if ( -1 != type.indexOf("d") ) {//dir
				name = name.toLowerCase(Locale.getDefault()).trim();
				//for user name
				if (0 == remoteDir.compareTo(name)) {//已经存在本用户目录
					try {
						// If the id is not numeric, posid stays -1, so dirId becomes -1 and the
						// listing step then creates a folder.
						posid = Integer.parseInt(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//记录用户目录id
					dirId = posid;
				}
			}
		}
		return ret;
	}
	/**
	 * 从服务器端传输过来的命令中分析数据通道地址和端口号
	 */
	private boolean parsePort(String command) {
		int pos = command.indexOf(" ");
		if ( -1 == pos ) {
			return false;
		}
		//地址和端口
		command = command.substring(pos + 1);
		int hostEnd = command.indexOf(" ");
		if ( -1 == hostEnd ) {
			return false;
		}
		dataHost = command.substring(0, hostEnd);
		//第一段地址
		pos = dataHost.indexOf(".");
		if ( -1 == pos ) {
			return false;
		}
		String str = dataHost.substring(0, pos);
		int ip1 = Integer.parseInt(str);
		//第二段地址
		String rest = dataHost.substring(pos + 1);
		pos = rest.indexOf(".");
		if ( -1 == pos ) {
			return false;
		}
		str = rest.substring(0, pos);
		int ip2 = Integer.parseInt(str);
		//第三段地址
		rest = rest.substring(pos + 1);
		pos = rest.indexOf(".");
		if ( -1 == pos ) {
			return false;
		}
		str = rest.substring(0, pos);
		int ip3 = Integer.parseInt(str);
		//第四段地址
		str = rest.substring(pos + 1);
		int ip4 = Integer.parseInt(str);
		//地址为0.0.0.0时使用服务器地址
		if(ip1 == 0 && ip2 == 0 && ip3 == 0 && ip4 == 0){
			dataHost = serverIp;
		}
		//port
		String arg = command.substring(hostEnd + 1, command.length()).trim();
		if(TextUtils.isEmpty(arg)){
			return false;
		}
		dataPort = Integer.parseInt(arg);
		return true;
	}
	/**
	 * Strips the directory and extension only when a slash exists and the last dot follows it;
	 * otherwise the input is returned as given, so "clip.mp4" stays unchanged.
	 */
	private static String fileNameOf(String filePath) {
		String fileName = filePath;
		int slashPos = filePath.lastIndexOf("/");
		if ( -1 != slashPos ) {
			int dotPos = filePath.lastIndexOf(".");
			if ( dotPos > slashPos ) {
				fileName = filePath.substring(slashPos + 1, dotPos);
			}
		}
		return fileName;
	}
	@Override
	public final Handler getDataHandler() {
		return dataHandler;
	}
	@Override
	public final String getCommand() {
		return command;
	}
	@Override
	public final Handler getHandler() {
		return tcpHandler;
	}
}
