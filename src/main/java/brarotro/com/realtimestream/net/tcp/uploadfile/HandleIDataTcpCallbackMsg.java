package brarotro.com.realtimestream.net.tcp.uploadfile;

/**
 * Marks the Handler that hands data-channel messages to an IDataTcpCallback.
 */
public interface HandleIDataTcpCallbackMsg {
}
