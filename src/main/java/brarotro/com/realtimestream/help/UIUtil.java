/*
 * Packs an int into four big-endian bytes and sends a byte array to a named host and port as one
 * UDP datagram. Each send opens a new socket and always closes it. Any failure is printed and not
 * rethrown.
 */
package brarotro.com.realtimestream.help;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UIUtil {

	/**
	 * Most significant byte first, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int number) {
		byte[] bi = new byte[4];
		bi[3] = (byte) (0xff & number);
		bi[2] = (byte) ((0xff00 & number) >> 8);
		bi[1] = (byte) ((0xff0000 & number) >> 16);
		bi[0] = (byte) ((0xff000000 & number) >> 24);
		return bi;
	}

	/**
	 * 通过socket发送数据
	 * 
	 * @param _data
	 *            要发送的数据字节数组
	 * @param _dataLen
	 *            要发送的数据长度
	 * @param _strHost
	 *            IP地址
	 * @param _nPort
	 *            端口号
	 */
	public static void send(byte[] _data, int _dataLen, String _strHost,
			int _nPort) {
		Log.d("send data length", _data.length + "--- " + _dataLen + " --- "
				+ _strHost + "---" + _nPort);
		if ((_dataLen <= 0) || (_data == null)) {
			return;
		}
		DatagramSocket client = null;
		try {
			InetAddress srvAddr = InetAddress.getByName(_strHost);
			client = new DatagramSocket();
			// Only the first _dataLen bytes of _data go into the datagram.
			DatagramPacket sendPacket = new DatagramPacket(_data, _dataLen);
			sendPacket.setAddress(srvAddr);
			sendPacket.setPort(_nPort);
			client.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}
	}

}
