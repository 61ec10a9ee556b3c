/*
 * Runs a TCP exchange loop on its own thread. It connects once, then waits on a condition variable
 * until woken. On each wake it either writes a GBK-encoded command and reads one reply, or only
 * reads one reply. Results go to the handler taken from the data object in the constructor: what
 * is 1 on success, -2 on an I/O failure and -1 when the connect fails, and arg1 holds the send
 * mode. Callers start the thread, call wakeUp once per exchange, and call shutdown to stop the
 * loop and close the channel.
 */
package brarotro.com.realtimestream.net.tcp;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.exchangedata.IBaseData_Heartbeat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 与服务器短连接的任务线程。
 * 
 */
public class ShortConnectingThread extends Thread{


	boolean stopped = false;
	//发送开关
	ConditionVariable sendGate = new ConditionVariable(); 
	//数据交换对象
	IBaseData data;
	//心跳数据交换对象
	IBaseData_Heartbeat heartbeatData;
	//发送数据模式,0发送数据,1发送心跳包
	int sendMode = 0;
	//通信消息handler
	Handler handler;
	//字符集
	final String charset = "GBK"; 
	//缓冲区大小
	final int bufferSize = 5 * 1024;
	//客户端channel
	SocketChannel channel = null;
	//服务器地址
	String host = "10.0.0.1";
	//服务器端口
	int port = 8000;
	//下次唤醒时是否只读取服务器数据而不发送
	boolean receiveOnly = false;
	
	@Override
	public void run() {
	    if(connect()){
	    	  while (!stopped) {
	    		  //唤醒前会一直等待
	  			  try {
  					  // Blocks until wakeUp or shutdown opens the gate. Closing the gate right
  					  // after means each wake runs one exchange, and several opens made during an
  					  // exchange fold into a single next pass.
  					  sendGate.block();
  		      	      // shutdown sets stopped before it opens the gate, so a wake that comes from
  		      	      // shutdown leaves the loop without sending.
  		      	      if(stopped){
  		      	    	  break;
  		      	      }else{
  		      	    	  sendGate.close();
  		      	      }
	  			  }catch (Exception e) {
	  				  e.printStackTrace();
	  			  }
	  			  //是否只读取数据
	  			  if(!receiveOnly){
		  			  //发送数据并读取返回
	  				  sendData();
	  			  }else{
	  				  receiveData();
	  				  // The receive-only request is one-shot: it is cleared after one read, so
	  				  // later wakes send again.
	  				  receiveOnly = false;
	  			  }
			 }
	    }else{
	    	// A connect failure is reported once with what=-1, and the thread then ends without
	    	// another attempt.
	    	postResult(-1,null,sendMode);
	    }
		closeSocket();
	}
	
	/**
	 * 设置成发送心跳包模式
	 */
	public final void enableHeartbeat(){
		sendMode = 1;
	}
	/**
	 * 设置心跳包数据交换对象
	 */
	public final void setHeartbeatData(	IBaseData_Heartbeat heartbeatData){
		this.heartbeatData = heartbeatData;
	}
	
	/**
	 * 发送数据
	 * @return int 负数:出错,否则为返回数据的长度,未发送时为1
	 */
	private int sendData() {
		// Stays 1 when nothing is sent, which happens with no connected channel, no data object,
		// or a null or empty command.
		int length = 1;
		if(channel!=null&&channel.isConnected()&&data!=null){
			String str = data.getCommand();
			
			// In heartbeat mode the session command from the heartbeat object replaces the data
			// command, which is still fetched first.
			if(1==sendMode){
				str = heartbeatData.getSessionCommand();
			}
			if(str!=null&&str.length()>0){
				Log.d("send data", str);
				try{
					// 发送数据到服务器
					byte[] bytearray = str.getBytes(charset);
					ByteBuffer writeBuffer = ByteBuffer.allocate(bytearray.length);
					writeBuffer.put(bytearray);
					writeBuffer.position(0);
					channel.write(writeBuffer);
					//读取服务器返回的数据
					ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
			        // A single read fills at most 5120 bytes, and the position afterwards is the
			        // byte count. For example, a 12-byte reply gives a 12-byte array decoded as
			        // GBK. At end of stream the position stays 0 and the reply is empty.
			        channel.read(readBuffer);
			        byte[] responseArray = new byte[readBuffer.position()];
			        readBuffer.position(0);
			        readBuffer.get(responseArray);
					String response = new String(responseArray,charset);
					Log.d("read data", response);
					postResult(1,response,sendMode);
					// The result is the number of decoded characters, not bytes, and the two
					// differ when GBK uses two-byte characters.
					length = response.length();
				}catch (Exception e) {
					 e.printStackTrace();
					 postResult(-2,null,sendMode);
					 length = -1;
				}
			}
		}
		return length;
	}
	
	/**
	 * 提交结果
	 * @param result 标签
	 * @param obj 消息内容
	 * @param arg1 arg1
	 */
	private void postResult(int result,Object obj,int arg1){
		try{
			if(handler == null) {
				return;
			}
			// what carries the result code, obj the reply string or null, and arg1 the send mode
			// at the time of posting.
			Message msg = new Message();
            msg.what = result;
            msg.obj = obj;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 接收数据
	 * @return int 负数:出错,否则为数据的长度,未读取时为1
	 */
	private int receiveData() {
		int length = 1;
			if(channel!=null&&channel.isConnected()&&data!=null){
				try{
					//读取服务器返回的数据
					ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
			        channel.read(readBuffer);
			        byte[] responseArray = new byte[readBuffer.position()];
			        readBuffer.position(0);
			        readBuffer.get(responseArray);
					String response = new String(responseArray,charset);
					Log.d("read data", response);
					postResult(1,response,sendMode);
					length = response.length();
				}catch (Exception e) {
					 e.printStackTrace();
					 postResult(-2,null,sendMode);
					 length = -1;
				}
		}
		return length;
	}
	
	/**
	 * 构造函数
	 * @param host,服务器地址
	 * @param port,服务器端口
	 * @param data,数据对象
	 */
	public ShortConnectingThread(String host, int port, IBaseData data) {
		this.host = host;
		this.port = port;
		this.data = data;
		if(this.data!=null){
			this.handler = this.data.getHandler();
		}
	}
    /**
     * 连接服务器
     */
    private boolean connect(){
		boolean result = false;
    	try{
    		// Opens a blocking channel and connects through its socket with a 30-second timeout.
    		// Any failure, including host lookup, returns false.
    		channel = SocketChannel.open();
        	InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(host), port);
    		//设置连接请求的阻塞超时时间(毫秒)
        	int timeout = 30000;
		    channel.socket().connect(remote, timeout);
        	result = true;
    	}catch (Exception e) {
    		 e.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     *  关闭Socket
     */
    private void closeSocket(){
    	if(channel!=null){
    		try{
    			channel.close();
    			// Clearing the field makes a second call, such as one from shutdown followed by
    			// one at the end of run, do nothing.
    			channel = null;
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * 终结线程
     */
    public final void shutdown() {
    	// stopped is set before the gate opens so the woken loop exits. Pending messages with
    	// codes -2, -1, 0 and 1 are then removed, and the handler is cleared, so postResult
    	// returns early once it reads null.
    	stopped = true;
		try{
	    	if(handler!=null){
	    		handler.removeMessages(-2);
	    		handler.removeMessages(-1);
	    		handler.removeMessages(0);
	    		handler.removeMessages(1);
	    		handler = null;
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		}
    	if(	sendGate!=null){
    		sendGate.open();
    	}
		try{
			// Closing the channel here also ends a read that is blocked on it. The close is
			// skipped while isConnectionPending reports a pending connect.
			if(channel!=null&&!channel.isConnectionPending()){
				closeSocket();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Waits at most one second for run to finish, so the thread can still be alive after
			// this returns.
			join(1000);
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * 唤醒线程
     */
    public final void wakeUp(){
    	 //打开阻塞,线程将解除持续阻塞,并开始执行操作
    	try{
    		if(sendGate==null){
        		return;
        	}
        	sendGate.open();
    	}catch (Exception e) {
    		 e.printStackTrace();
		}
        
    }
    
    /**
     * 标记下次唤醒时只接收数据
     */
    public final void requestReceiveOnly(){
    	// Applies only to the next wake, so call it before wakeUp.
    	receiveOnly = true;
    }
}
