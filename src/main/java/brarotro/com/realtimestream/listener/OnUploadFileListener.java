package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

public interface OnUploadFileListener {

	/**
	 * 定时更新当前上传的进度
	 * 
	 * @param currentProgress
	 *            当前进度
	 * @param totalLength
	 *            总长度
	 */
	void onUploadProgressUpdate(int currentProgress, int totalLength);

	/**
	 * 上传完成
	 */
	void onUploadFinish();

	/**
	 * 上传取消
	 */
	void onUPloadCancel();

	/**
	 * 上传失败
	 */
	void onUploadFailed(ErrorMessage message);

}
