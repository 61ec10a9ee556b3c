/*
 * Loads one level of the program tree from a server over a short TCP connection and reports the
 * result to an OnLoadProgramDataListener. init must run first, because it stores the credentials
 * and creates the Handler and data manager. loadPrograms sets the parent branch, then starts a
 * ShortConnectingThread that takes its command from getCommand and delivers replies to notifyUI
 * through getHandler. notifyUI steps through a small state machine: first a logon reply, then a
 * program-list reply. That reply is split into newline-terminated records, which become sorted
 * child ProgramTreeBranch nodes of the current parent.
 */
package brarotro.com.realtimestream.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import brarotro.com.realtimestream.bean.ProgramTreeBranch;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnLoadProgramDataListener;
import brarotro.com.realtimestream.net.tcp.HandleITcpCallback;
import brarotro.com.realtimestream.net.tcp.ITcpCallback;
import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;

import java.util.ArrayList;
import java.util.Collections;

public class FileListUtil implements IBaseData, ITcpCallback {

	String request;
	/**
	 * Protocol step read by notifyUI: 1 after loadPrograms sends the logon and 2 while the program
	 * list is received; 0 and 3 are treated like the logon step.
	 */
	int state = 0;
	String userName, password;
	OnLoadProgramDataListener loadListener;
	ProgramDataManager dataManager;
	String serverAddress = "192.168.107.44";
	int serverPort = 0;
	ShortConnectingThread connectThread = null;
	private Handler handler;
	/**
	 * Collects reply text across messages until whole newline-terminated records can be cut off;
	 * it is reset to null at each load.
	 */
	String receivedData;
	OnConnectServerListener connectListener;

	public final void init(String userName, String password, String serverAddress,
			int serverPort) {
		this.userName = userName;
		this.password = password;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		dataManager = ProgramDataManager.getInstance();
		// loadPrograms uses dataManager and the thread uses this handler, so calling loadPrograms
		// before init throws at setCurParent.
		handler = new HandleITcpCallback(this);
	}

	public final void setConnectServerListener(OnConnectServerListener listener) {
		connectListener = listener;
	}

	public final void loadPrograms(ProgramTreeBranch branch,
			OnLoadProgramDataListener listener) {
		loadListener = listener;
		dataManager.setCurParent(branch);
		state = 1;
		// Every load starts by logging on with the user name and password separated by tabs; the
		// program-list request replaces this only after a successful logon reply.
		request = "logon 1\t" + userName + "\t" + password;
		receivedData = null;
		// Shuts down any thread left from an earlier load before a new one is created.
		stopConnection();
		connectThread = new ShortConnectingThread(serverAddress, serverPort,
				this);
		connectThread.wakeUp();
		connectThread.start();
	}

	/**
	 * 1004 reports success and 1005 reports failure with the given code and text; other ids, or a
	 * missing listener, produce no callback.
	 */
	private void notifyLoadResult(int id, int errorCode, String message) {
		switch (id) {
		case 1004:
			if (null != loadListener) {
				loadListener.onLoadProgramDataSuccessful();
			}

			break;

		case 1005:
			if (null != loadListener) {
				ErrorMessage errResult = new ErrorMessage();
				errResult.setErrorCode(errorCode);
				errResult.setErrorMessage(message);
				loadListener.onLoadProgramDataFailed(errResult);
			}
			break;
		}
	}

	private void stopConnection() {
		if (null != connectThread) {
			connectThread.shutdown();
			connectThread = null;
		}
	}

	@Override
	public final String getCommand() {
		return request;
	}

	@Override
	public final Handler getHandler() {
		return handler;
	}

	@Override
	public void notifyUI(Message msg) {
		int start = 0;
		int end = 0;
		// what 1 carries reply text in obj; -1 means the connection failed.
		switch (msg.what) {
		case 1: {
			String res = (String) msg.obj;
			switch (state) {
			case 0:
			case 1:
			case 3: {// 登陆
				boolean bSuc = false;
				if (!TextUtils.isEmpty(res)) {
					// The token before the first space is the status code, so "000 ok" succeeds,
					// while "301 no" or a reply with no space fails.
					start = res.indexOf(" ");
					if (-1 != start) {
						String errorCode = res.substring(0, start);
						if (0 == errorCode.compareTo("000")) {
							bSuc = true;
						}
					}
				}
				if (bSuc) {// 登陆成功，请求节目单
					state = 2;
					dataManager = ProgramDataManager.getInstance();
					// request now holds the list command for the current parent's ID before the
					// same thread is woken, so getCommand returns it from here on.
					request = "program list "
							+ dataManager.getCurParent().mProgramID;
					connectThread.wakeUp();
				} else {
					// 登陆失败
					notifyLoadResult(1005, 301, "登陆失败");
					stopConnection();
				}

				break;
			}

			case 2: {// 接收节目列表
				// Chunks are appended so that a record split across two messages is joined again
				// before parsing.
				if (null == receivedData) {
					receivedData = res;
				} else {
					receivedData = receivedData + res;
				}
				if (!TextUtils.isEmpty(res)) {
					int parseState = 0;
					// Each pass removes one full line. The loop ends on a parse error (-1), on the
					// empty end-of-list record (1), or when no complete line is left.
					do {
						int index = receivedData.indexOf("\n");
						if (-1 != index) {
							String strProgram = receivedData.substring(0,
									index + 1);
							receivedData = receivedData.substring(index + 1);
							// 返回码是否为000
							boolean bResult = false;
							String result = strProgram.substring(0, 3);
							if (0 == result.compareTo("000")) {
								bResult = true;
							}

							if (bResult) {

								// Record text starts after the three-digit status and one
								// separator and drops the trailing newline; "000
								// 12\td\t30\tadmin\tNews\n" gives ID 12, attr d, duration 30,
								// owner admin, name News.
								String recordList = strProgram.substring(4,
										strProgram.length() - 1).trim();
								// A 000 line with nothing after the status marks the end of the
								// list.
								if (TextUtils.isEmpty(recordList)) {
									parseState = 1;
									break;
								}
								String programID = null;
								String attr = null;
								String nduration = null;
								String owner = null;
								String programName = null;

								// Four tab-ended fields must come before the name; a missing tab
								// fails the whole load as a parse error.
								end = recordList.indexOf("\t");
								if (-1 != end) {
									programID = recordList.substring(0, end);
									recordList = recordList.substring(end + 1);
								} else {
									parseState = -1;
									break;
								}

								end = recordList.indexOf("\t");
								if (-1 != end) {
									attr = recordList.substring(0, end);
									recordList = recordList.substring(end + 1);
								} else {
									parseState = -1;
									break;
								}

								end = recordList.indexOf("\t");
								if (-1 != end) {
									nduration = recordList.substring(0, end);
									recordList = recordList.substring(end + 1);
								} else {
									parseState = -1;
									break;
								}

								end = recordList.indexOf("\t");
								if (-1 != end) {
									owner = recordList.substring(0, end);
									recordList = recordList.substring(end + 1);
								} else {
									parseState = -1;
									break;
								}
								programName = recordList.trim();
								ProgramTreeBranch curParent = ProgramDataManager
										.getInstance().getCurParent();

								ProgramTreeBranch programTreeBranch = new ProgramTreeBranch();
								programTreeBranch.mProgramID = Integer
										.parseInt(programID);
								programTreeBranch.mParentID = curParent.mProgramID;
								programTreeBranch.mParent = curParent;
								programTreeBranch.mstrProgramName = programName;
								programTreeBranch.strOwner = owner;
								programTreeBranch.attr = attr;
								programTreeBranch.nduraion = Integer
										.parseInt(nduration);

								// contains uses ProgramTreeBranch.equals, so a branch equal to an
								// existing child is not added again.
								if (null == curParent.mSun) {
									curParent.mSun = new ArrayList<>();
								}

								if (!curParent.mSun.contains(
										programTreeBranch)) {
									curParent.mSun.add(programTreeBranch);
								}

							} else {
								// A record with a status other than 000 sets the error state,
								// which ends the loop.
								parseState = -1;
							}

						} else {// 数据未完成
							// No full line is buffered yet, so the thread is switched to
							// receive-only and woken; parsing resumes when the next chunk arrives.
							connectThread.requestReceiveOnly();
							connectThread.wakeUp();
							break;
						}
					} while (-1 != parseState);

					// Sorting runs once, after the end marker, so listeners see the children
					// already ordered by SortComparator.
					if (1 == parseState) {// 节目列表接收完成
						ProgramTreeBranch curParent = ProgramDataManager.getInstance().getCurParent();
						if (null != curParent.mSun) {// 目录在前, 再按名称排序
							Collections.sort(curParent.mSun, new ProgramDataManager.SortComparator());
						}
						stopConnection();
						notifyLoadResult(1004, -1, "");
					} else if (-1 == parseState) {// 发生错误
						notifyLoadResult(1005, -1, "节目内容解析错误");
						stopConnection();
					}
				} else {
					// An empty chunk during list mode is reported as a failed fetch with code 302.
					notifyLoadResult(1005, 302, "获取数据 null");
					stopConnection();
				}
				break;
			}
			}
			break;
		}
		case -1: {// 连接失败
			// Connection failures go only to the connect listener; loadListener gets no callback
			// in this case.
			if (null != connectListener) {
				connectListener.connectServerFail();
			} else {
				Log.d("realStream_SDK",
						" connect server failed, onConnectServerListener is null");
			}
			break;
		}
		}
	}

}
