/*
 * Supplies the command text that each heartbeat connection sends to the server.
 */
package brarotro.com.realtimestream.exchangedata;

/**
 * 心跳数据交换对象: the command a heartbeat connection sends.
 */
public interface IBaseData_Heartbeat {
	String getSessionCommand();
}
