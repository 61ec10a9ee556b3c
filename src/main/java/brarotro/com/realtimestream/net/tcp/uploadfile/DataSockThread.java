/*
 * Uploads one local file over a new TCP connection on its own thread and reports through the
 * handler taken from the data source. The codes are: what=-1 for a connect failure, 4 for a
 * missing file, 1 for progress (arg1 bytes sent, arg2 file size), 2 for done, 3 for an exception
 * passed in obj, and 5 for cancelled. Set the file path before start. cancel, called from another
 * thread, sets the flag under the lock, closes the channel and waits up to one second.
 */
package brarotro.com.realtimestream.net.tcp.uploadfile;

import android.os.Handler;
import android.os.Message;

import brarotro.com.realtimestream.exchangedata.IBaseDataForDataSock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 服务器数据传输服务线程。
 * 
 */
public class DataSockThread  extends Thread{


	//数据交换对象
	IBaseDataForDataSock dataSource;
	//通信消息handler
	Handler handler;
	//待上传的文件路径
	String filePath = "";
	//缓冲区大小
	final int bufferSize = 5 * 1024;
	//客户端channel
	SocketChannel channel = null;
	//服务器地址
	String host = "10.0.0.1";
	//服务器端口
	int port = 8000;
	boolean pendingFlag = false;
	
	//是否中断
	volatile boolean cancelled = false;
	//对象锁
	Object lock = new Object();
	
	/**
	 * 设置文件路径
	 * @param path
	 */
	public final void setFilePath(String path){
		this.filePath = path;
	}
	
	@Override
	public void run() {
	    if(connect()){
	    	 uploadFile();
	    }else{
	    	//提交连接失败
	    	if(handler!=null){
	    		Message msg = new Message();
		        msg.what = -1;
		        handler.sendMessage(msg);
	    	}
	    }
		// The channel is closed at the end of every run, whatever the outcome.
		closeSocket();
	}
	
	/**
	 * 上传文件
	 * @return int -1:出错,1:完成
	 */
	private int uploadFile() {
		if(channel!=null&&channel.isConnected()){
			
			FileInputStream inputStream = null;
				try{
					File file = new File(this.filePath );
					if(!file.exists()){
			    		//提交文件不存在
			    		if(handler!=null){
			        		Message msg = new Message();
			    	        msg.what = 4;
			    	        handler.sendMessage(msg);
			    		}
			    		return -1;
					}
					long	totalFileSize = file.length();
					inputStream = new FileInputStream(file);
					Message msg ;
					
					byte  buffdata[]= new byte[bufferSize];
					long	uploadByte = 0 ;
					boolean pause = false;
					int readBytes;
					// Reads up to 5120 bytes per chunk, and stops at end of file or once the
					// previous pass saw cancelled. For example, a 12000-byte file goes out as
					// chunks of 5120, 5120 and 1760.
					while((readBytes = inputStream.read(buffdata))>0&&!pause){
						//上传一页
						ByteBuffer b = ByteBuffer.allocate(readBytes);
						b.put(buffdata, 0, readBytes);
						b.position(0);
						// Progress adds the count that write reports, which can be smaller than
						// readBytes.
						int realsend = channel.write(b);
						uploadByte += realsend;
						//提交当前进度
						if(handler!=null){
							msg = new Message();
					        msg.what = 1;
					        // Both totals are narrowed to int to fit the message fields.
					        msg.arg1 = (int)uploadByte;
					        msg.arg2 = (int)totalFileSize;
					        handler.sendMessage(msg);
						}
						try {
							// Sleeping 10 ms per chunk limits the rate to about 5120 bytes per 10
							// ms, roughly 512000 bytes per second.
							sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (lock) {
							pause = cancelled;
						}
					}
					boolean cancel = false;
					synchronized (lock) {
						cancel = cancelled;
					}
					// Done or cancelled is decided from the flag after the loop, so a cancel that
					// arrives after the last chunk still reports 5.
					if(!cancel&&handler!=null){
						//提交上传完成
						msg = new Message();
				        msg.what = 2;
				        handler.sendMessage(msg);
					}else if(cancel&&handler!=null){
						//退出,提示取消信息
						msg = new Message();
				        msg.what = 5;
				        handler.sendMessage(msg);
					}
				}catch (Exception e) {
					 e.printStackTrace();
					// cancel sets the flag before it closes the channel, so an exception caused by
					// that close is not reported as an error.
					if(!cancelled&&handler!=null){
						//提交异常信息
						Message msg = new Message();
						msg.obj = e;
				        msg.what = 3;
				        handler.sendMessage(msg);
					}
					if(inputStream!=null){
						try{
							inputStream.close();
						}catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					return -1;
				}
				try{
					inputStream.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
				return 1;
		}
		// Also returns 1 when the channel is not connected.
		return 1;
	}
	
	/**
	 * 构造函数
	 * @param host,服务器地址
	 * @param port,服务器端口
	 * @param dataSource,数据对象
	 */
	public DataSockThread(String host, int port, IBaseDataForDataSock dataSource) {
		this.host = host;
		this.port = port;
		this.dataSource = dataSource;
		if(this.dataSource!=null){
			this.handler = this.dataSource.getDataHandler();
		}
	}
    /**
     * 连接服务器
     */
    private boolean connect(){
		boolean result = false;
    	try{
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
    			channel = null;
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * 终结线程
     */
    public final void cancel() {
		// The flag is written under the same lock the upload loop reads. Closing the channel then
		// ends a blocked write, and join waits up to one second.
		synchronized (lock) {
			cancelled = true;
		}
		try{
			if(channel!=null&&!channel.isConnectionPending()){
				closeSocket();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			join(1000);
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
