/*
 * Callbacks for a file upload: percentage progress for each file by its 1-based number, plus
 * finish, cancel and failure notices, the last carrying an ErrorMessage.
 */
package brarotro.com.realtimestream.listener;

import brarotro.com.realtimestream.exchangedata.ErrorMessage;

public interface OnUploadFileListener {

	/**
	 * 定时更新当前上传的进度
	 * 
	 * @param fileNumber
	 *            当前文件的序号（从1开始）
	 * @param percent
	 *            当前文件已上传的百分比
	 */
	void onUploadProgressUpdate(int fileNumber, int percent);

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
