/*
 * Holds the failure code and text that a listener receives; they stay 0 and null until their
 * setters run.
 */
package brarotro.com.realtimestream.exchangedata;

/**
 * 错误信息: the code and text that a failure callback hands to the caller.
 */
public class ErrorMessage {
	private int errorCode;
	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
