package brarotro.com.realtimestream.net.tcp;

/**
 * Marks the Handler that hands command-channel messages to an ITcpCallback.
 */
public interface HandleITcpCallbackMsg {
}
