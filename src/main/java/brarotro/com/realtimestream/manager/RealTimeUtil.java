/*
 * Runs a live talk session against a server. Each request is a chain of TCP commands: startSpeak,
 * stopSpeak and the delete methods build one with startSession, and notifyUI advances it through
 * connectState as replies arrive. The session thread reads each next command through getCommand
 * (pendingCommand), and each reply picks the next command or ends the chain with a listener call.
 * After the start chain succeeds, RecordPlayThread reads the microphone, optionally MP3-encodes
 * through LameUtil, and sends UDP packets tagged with sessionId and packetSeq. Volume changes
 * during a session use a separate thread with its own state, command and Handler.
 */
package brarotro.com.realtimestream.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarotro.commonlib.lame.LameUtil;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.help.UIUtil;
import brarotro.com.realtimestream.listener.OnAddTermListener;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnDeleteTermListener;
import brarotro.com.realtimestream.listener.OnSetVolumeListener;
import brarotro.com.realtimestream.listener.OnStartSpeakListener;
import brarotro.com.realtimestream.listener.OnStopSpeakListener;
import brarotro.com.realtimestream.net.tcp.HandleITcpCallback;
import brarotro.com.realtimestream.net.tcp.ITcpCallback;
import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the IBaseData of the session thread and as the ITcpCallback whose notifyUI receives
 * replies from both the session thread and the volume thread.
 */
public class RealTimeUtil implements IBaseData, ITcpCallback {
	// ------------------------------------ 服务器认证信息 ---------------------------------
	// 登录服务器用户名
	String logonUser = "";
	// 登录服务器密码
	String logonPassword = "";
	// 服务器地址(IP或域名)
	String serverHost = "";
	// 服务器端口
	int serverPort = 0;
	// 登录时发送的用户类型
	int logonType = 0;

	// 待删除的目标终端ID列表
	ArrayList<Integer> deleteTermIds = new ArrayList<Integer>();
	// 当前正在讲话的目标终端ID列表（可同时包括多个目标终端）
	ArrayList<Integer> speakTermIds = new ArrayList<Integer>();

	// 即将向服务器发送的命令
	String pendingCommand;
	// 登录时服务器返回的数值，创建会话时使用
	int serverReturnCode = 0;
	// 当前音量
	int currentVolume = 40;
	// 要设置的目标音量
	int targetVolume = 40;
	// 当前与服务器交互的状态
	int connectState;
	// 会话线程（启动会话、设置音量、关闭会话等需要多次与服务器交互的请求共享一个会话线程）
	ShortConnectingThread sessionThread = null;
	// 音量线程（如果仅仅只想设置音量，与服务器之间的交互只有一次，就需要使用一个独立的音量线程）
	ShortConnectingThread volumeThread = null;
	// 音量线程的状态、命令和Handler（与会话线程的分开，会话进行中设置音量时互不覆盖）
	int volumeState;
	/**
	 * Only the volume thread reads this command, through volumeData, so a volume change never
	 * overwrites pendingCommand of a running session chain.
	 */
	String volumeCommand;
	/**
	 * notifyUI compares a message's target with this Handler to decide whether volumeState or
	 * connectState drives the reply.
	 */
	Handler volumeHandler = new HandleITcpCallback(this);
	/**
	 * Handed to the volume thread in place of this object, so that thread reads volumeCommand and
	 * replies through volumeHandler.
	 */
	IBaseData volumeData = new IBaseData() {
		@Override
		public String getCommand() {
			return volumeCommand;
		}

		@Override
		public Handler getHandler() {
			return volumeHandler;
		}
	};
	// 短连接线程池
	ExecutorService executor = Executors.newSingleThreadExecutor();
	// 处理TCP线程回调消息的Handler
	Handler handler = new HandleITcpCallback(this);

	// 连接服务器结果监听器
	OnConnectServerListener connectServerListener = null;
	// 开始会话监听器
	OnStartSpeakListener startSpeakListener = null;
	// 停止会话监听器
	OnStopSpeakListener stopSpeakListener = null;
	// 删除目标终端监听器
	OnDeleteTermListener deleteTermListener = null;
	// 增加目标终端监听器
	OnAddTermListener addTermListener = null;
	// 设置音量监听器
	OnSetVolumeListener setVolumeListener = null;
	// 会话ID（大于0表示有会话，等于-1表示无会话）
	int sessionId = -1;
	// 报文序列号
	int packetSeq = 0;
	// 采样率。如：44100
	final int sampleRate = 44100;
	// 声道配置
	final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// 采样精度
	final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// 采音器使用的内部缓存数组大小（Byte）
	int bufferSize;
	// 采音器对象
	AudioRecord audioRecord;
	// Mp3转码器
	LameUtil lameEncoder;
	// 是否需要将PCM转码MP3
	boolean useLame = true;
	// 发送音频数据时使用的UDP端口
	int udpPort = 15001;
	// 录音和发送线程
	RecordPlayThread recordThread;
	// 线程状态（true表示进行中）
	boolean recording = true;
	// 线程是否暂停
	boolean isPaused = false;
	// 每个TS报文的大小（188Byte）
	int tsPacketSize = 188;
	// 是否需要在发送数据包之前添加扩展包头
	boolean useHeader = true;

	/**
	 * 设置鉴权信息
	 *
	 * @param strLogonUser     登陆用户名
	 * @param strLogonPassword 登陆密码
	 * @param strServerIP      服务器ip
	 * @param iServerPort      服务器端口
	 */
	public final void setLogonInfo(String strLogonUser, String strLogonPassword, String strServerIP, int iServerPort) {
		// Stored as given and read only when a logon command or a connection is built, so call
		// this before any server request.
		this.logonUser = strLogonUser;
		this.logonPassword = strLogonPassword;
		this.serverHost = strServerIP;
		this.serverPort = iServerPort;
	}

	/**
	 * 设置连接监听
	 *
	 * @param onConnectServerListener 连接监听
	 */
	public final void setConnectServerListener(OnConnectServerListener onConnectServerListener) {
		this.connectServerListener = onConnectServerListener;
	}

	/**
	 * 开始讲话
	 *
	 * @param listTerms                目标终端列表
	 * @param onStartSpeakListener 开始讲话结果监听
	 */
	public final void startSpeak(
			ArrayList<Term> listTerms,
			OnStartSpeakListener onStartSpeakListener) {
		// The listener is stored before the check, so even a rejected call is reported to it.
		this.startSpeakListener = onStartSpeakListener;
		// A positive sessionId means a session is already running; a second start is refused with
		// code 105 until stopSpeak clears it.
		if (sessionId > 0) {

			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.setErrorCode(105);
			errorMessage.setErrorMessage("请先停止当前讲话");
			if (onStartSpeakListener != null)
				onStartSpeakListener.startSpeakFailed(errorMessage);
			return;
		}

		// Null entries are skipped; the collected ids become the add_term list at state 11.
		speakTermIds.clear();
		for (Term item : listTerms) {
			if (item != null) {
				speakTermIds.add(item.getId());
			}
		}
		// State 1 runs logon, then 10 (session new), 11 (add_term), 14 (playvol) and 12 (STAT=1),
		// and then starts capture.
		startSession(1);
	}

	/**
	 * 停止讲话
	 *
	 * @param onStopSpeakListener 停止结果监听
	 */
	public final void stopSpeak(OnStopSpeakListener onStopSpeakListener) {
		this.stopSpeakListener = onStopSpeakListener;

		// Cleared before any server reply, so the capture loop ends even if the remove command
		// later fails.
		recording = false;
		// Without a session there is nothing to remove on the server, so success is reported at
		// once.
		if (sessionId > 0) {
			startSession(2);
		} else {
			if (stopSpeakListener != null)
				stopSpeakListener.stopSpeakSuccessful();
		}
	}

	/**
	 * 设置音量
	 *
	 * @param volume             音量大小
	 * @param onSetVolumeListener 设置结果监听
	 */
	public final void setVolume(int volume, OnSetVolumeListener onSetVolumeListener) {
		// Only 0 to 56 inclusive is accepted; anything else gets code 103.
		if (0 <= volume && volume <= 56) {
			this.setVolumeListener = onSetVolumeListener;
			targetVolume = volume;
			if (sessionId > 0) {
				// State 4 is the logon step of the volume chain; a successful reply moves it to
				// 13, which sends playvol.
				volumeState = 4;
				volumeCommand = "logon " + logonType + "\t" + logonUser + "\t" + logonPassword;
				// A new volume request replaces any volume thread still in progress.
				if (volumeThread != null) {
					volumeThread.shutdown();
				}
				volumeThread = new ShortConnectingThread(serverHost, serverPort, volumeData);
				volumeThread.wakeUp();
				executor.submit(volumeThread);
			} else {
				// Without a session the value is only stored; state 14 of the next start chain
				// sends it as the initial volume.
				currentVolume = volume;
				if (onSetVolumeListener != null)
					onSetVolumeListener.setVolumeSuccessful(currentVolume);
			}
		} else {
			if (onSetVolumeListener != null) {
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.setErrorCode(103);
				errorMessage.setErrorMessage("音量超出范围");
				onSetVolumeListener.setVolumeFailed(errorMessage);
			}
		}
	}

	/**
	 * 删除目标终端
	 *
	 * @param listTerm                 目标终端列表
	 * @param onDeleteTermListener 结果监听
	 */
	public final void deleteTerms(ArrayList<Term> listTerm, OnDeleteTermListener onDeleteTermListener) {
		this.deleteTermListener = onDeleteTermListener;

		if (listTerm != null && listTerm.size() > 0) {
			// Ids are collected again for each call, so only the terms of the latest request are
			// removed and reported.
			deleteTermIds.clear();
			for (Term item : listTerm) {
				if (item != null) {
					deleteTermIds.add(item.getId());
				}
			}
			if (sessionId > 0) {
				startSession(3);
			} else {
				for (int nItem : deleteTermIds) {
					// Integer.valueOf makes this remove(Object), which deletes the id by value; a
					// plain int would call remove(int) and remove by index.
					speakTermIds.remove(Integer.valueOf(nItem));
				}
				if (onDeleteTermListener != null)
					onDeleteTermListener.deleteTermSuccessful(deleteTermIds);
			}
		} else {
			if (onDeleteTermListener != null) {
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.setErrorCode(102);
				errorMessage.setErrorMessage("未指定删除终端");
				onDeleteTermListener.deleteTermFailed(errorMessage);
			}
		}
	}

	/**
	 * 删除目标终端
	 *
	 * @param term 目标终端
	 * @param onDeleteTermListener 结果监听
	 */
	public final void deleteTerm(Term term, OnDeleteTermListener onDeleteTermListener) {
		this.deleteTermListener = onDeleteTermListener;
		if (term != null) {
			// A single term goes through the id path, so both paths share one behaviour.
			deleteTermById(term.getId(), onDeleteTermListener);
		} else {
			if (onDeleteTermListener != null) {
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.setErrorCode(102);
				errorMessage.setErrorMessage("参数为null，未指定删除终端");
				onDeleteTermListener.deleteTermFailed(errorMessage);
			}
		}
	}

	/**
	 * 删除目标终端Id
	 *
	 * @param nDeleteTermId 目标终端id
	 * @param onDeleteTermListener 结果监听
	 */
	public final void deleteTermById(int nDeleteTermId, OnDeleteTermListener onDeleteTermListener) {
		this.deleteTermListener = onDeleteTermListener;
		// The shared list holds just this id; state 30 or the offline branch reads it.
		deleteTermIds.clear();
		deleteTermIds.add(nDeleteTermId);
		if (sessionId > 0) {
			startSession(3);
		} else {
			for (int nItem : deleteTermIds) {
				speakTermIds.remove(Integer.valueOf(nItem));
			}
			if (onDeleteTermListener != null)
				onDeleteTermListener.deleteTermSuccessful(deleteTermIds);
		}
	}


	/**
	 * 处理TCP线程通知过来的消息。
	 *
	 * @param msg 消息
	 */
	@Override
	public void notifyUI(Message msg) {
		// msg.what -1 is a connection failure and 1 a reply string in msg.obj; other codes are
		// ignored.
		switch (msg.what) {
			case -1: // 短连接失败
				// A failure from either thread stops the session thread and is reported only
				// through connectServerListener.
				stopSessionThread();

				// 連接失敗，通知
				if (connectServerListener != null)
					connectServerListener.connectServerFail();
				else {
					Log.d("realStream_SDK", " connect server failed, onConnectServerListener is null");
				}
				break;

			case 1: // 会话命令处理回来
				String retVal = (String) msg.obj;
				boolean logonSuccess = false;
				// The volume thread's replies follow volumeState; all others follow connectState.
				switch (msg.getTarget() == volumeHandler ? volumeState : connectState) {
					case 1: // 验证用户
					case 2: // 验证用户
					case 3: // 验证用户
						if (!TextUtils.isEmpty(retVal)) {
							int blankPos = retVal.indexOf(" ");
							// Logon succeeds only when the text before the first space is exactly
							// "000".
							if (-1 != blankPos && retVal.substring(0, blankPos).compareTo("000") == 0) {
								logonSuccess = true;
								// Drops the four-character "000 " prefix and the last character;
								// for "000 8\n" this yields "8", so serverReturnCode becomes 8,
								// and a negative number becomes 10.
								String strMaxSeat = retVal.substring(4, retVal.length() - 1).trim();
								if (!TextUtils.isEmpty(strMaxSeat)) {
									int maxSeat = Integer.parseInt(strMaxSeat);
									if (maxSeat >= 0)
										serverReturnCode = maxSeat;
									else
										serverReturnCode = 10;
								}
							}
						}

						// 验证通过继续执行后面的请求
						if (logonSuccess) {
							// The logon state picks the follow-up command: 1 goes to 10 (session
							// new), 2 to 20 (session rm), and 3 to 30 (session rm_term).
							if (1 == connectState) {
								connectState = 10;
								pendingCommand = "session new " + "手机播放实时采播" + "\t" + "66050" + "\t" + "500" + "\t" + serverReturnCode;
							} else if (2 == connectState) {
								connectState = 20;
								pendingCommand = "session rm " + sessionId;
							} else if (3 == connectState) {
								connectState = 30;
								// Each id is preceded by a comma; for session 7 and ids 3 and 5
								// the command is "session rm_term 7,3,5".
								StringBuffer deleteTermIdlist = new StringBuffer();
								for (int nTmpTermId : deleteTermIds) {
									deleteTermIdlist.append(",").append(nTmpTermId);
								}
								pendingCommand = "session rm_term " + sessionId + deleteTermIdlist.toString();
							}
							// The same session thread is woken to send the new pendingCommand, so
							// the whole chain runs over one thread.
							sessionThread.wakeUp();
						} else {
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(-1);
							errorMessage.setErrorMessage("用户验证失败");
							if (1 == connectState) {
								if (startSpeakListener != null)
									startSpeakListener.startSpeakFailed(errorMessage);
								else {
									Log.d("realStream_SDK", "onStartSpeakListener is null");
								}
							} else if (2 == connectState) {
								if (stopSpeakListener != null)
									stopSpeakListener.stopSpeakFailed(errorMessage);
								else {
									Log.d("realStream_SDK", "onStopSpeakListener is null");
								}
							} else if (3 == connectState) {
								if (deleteTermListener != null)
									deleteTermListener.deleteTermFailed(errorMessage);
								else {
									Log.d("realStream_SDK", "onDeleteTermListener is null");
								}
							}
							// A failed logon ends the chain; the thread is shut down so no further
							// command is sent.
							stopSessionThread();
						}
						break;

					case 4: // 验证用户（单独设置音量的请求）
						if (!TextUtils.isEmpty(retVal)) {
							int blankPos = retVal.indexOf(" ");
							if (-1 != blankPos && retVal.substring(0, blankPos).compareTo("000") == 0) {
								logonSuccess = true;
							}
						}
						// 验证通过继续执行后面的请求
						if (logonSuccess) {
							// Uses sessionId and targetVolume; currentVolume changes only after
							// state 13 confirms.
							volumeCommand = "session playvol " + sessionId + "," + targetVolume;
							volumeState = 13;
							volumeThread.wakeUp();
						} else {
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(-1);
							errorMessage.setErrorMessage("用户验证失败");
							if (setVolumeListener != null) {
								setVolumeListener.setVolumeFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onSetVolumeListener is null");
							}
						}
						break;

					case 10: // 创建会话
						if (!TextUtils.isEmpty(retVal)) {
							int pos = retVal.indexOf(" ");
							if (-1 != pos && retVal.substring(0, pos).compareTo("000") == 0) {
								logonSuccess = true;
								// The id follows the first space; for "000 123\n" the text is cut
								// at the newline and sessionId becomes 123.
								String sessId = retVal.substring(pos + 1);
								int newlinePos = sessId.indexOf("\n");
								if (newlinePos >= 0) {
									sessId = sessId.substring(0, newlinePos);
								}
								sessionId = Integer.parseInt(sessId);
							}
						}
						if (logonSuccess) {
							connectState = 11;

							// Builds the same comma-prefixed list as removal; targets 3 and 5 in
							// session 123 give "session add_term 123,3,5".
							StringBuffer speakTermIdList = new StringBuffer();
							for (int nTmpTermId : speakTermIds) {
								speakTermIdList.append(",").append(nTmpTermId);
							}
							pendingCommand = "session add_term " + sessionId + speakTermIdList.toString();
							sessionThread.wakeUp();
						} else {
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(1000);
							errorMessage.setErrorMessage("创建会话失败");

							if (startSpeakListener != null) {
								startSpeakListener.startSpeakFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onStartSpeakListener is null");
							}
							stopSessionThread();
						}
						break;

					case 11: // 追加目标终端到会话
						// From here on, success is any reply that starts with "000".
						if (!TextUtils.isEmpty(retVal) && retVal.startsWith("000"))
							logonSuccess = true;
						if (logonSuccess) {
							connectState = 14;
							// Sends the volume stored while no session was running, before the
							// session is switched on.
							pendingCommand = "session playvol " + sessionId + "," + currentVolume;
							sessionThread.wakeUp();
						} else {
							sessionId = -1;
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(1001);
							errorMessage.setErrorMessage("设置播放列表失败");

							if (startSpeakListener != null) {
								startSpeakListener.startSpeakFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onStartSpeakListener is null");
							}
							stopSessionThread();
						}
						break;

					case 12: // 启动会话
						if (!TextUtils.isEmpty(retVal) && retVal.startsWith("000"))
							logonSuccess = true;
						// State 12 is the last step of the start chain, so the TCP thread is
						// released before capture begins.
						stopSessionThread();
						if (logonSuccess) {
							// Set again because stopSpeak left it false; the new capture loop
							// would otherwise end at once.
							recording = true;
							recordThread = new RecordPlayThread(this);
							recordThread.start();
							if (startSpeakListener != null)
								startSpeakListener.startSpeakSuccessful();
						} else {
							sessionId = -1;
							if (startSpeakListener != null) {
								ErrorMessage errorMessage = new ErrorMessage();
								errorMessage.setErrorCode(1003);
								errorMessage.setErrorMessage("启动会话失败");
								startSpeakListener.startSpeakFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onStartSpeakListener is null");
							}
						}
						break;

					case 13: // 设置音量（单独设置音量的请求）
						if (retVal.startsWith("000")) {
							// The requested volume becomes current only after the server accepts
							// it.
							currentVolume = targetVolume;
							if (setVolumeListener != null)
								setVolumeListener.setVolumeSuccessful(currentVolume);
							else {
								Log.d("realStream_SDK", "onSetVolumeListener is null");
							}
						} else {
							if (setVolumeListener != null) {
								ErrorMessage errorMessage = new ErrorMessage();
								errorMessage.setErrorCode(1005);
								errorMessage.setErrorMessage("设置音量失败");
								setVolumeListener.setVolumeFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onSetVolumeListener is null");
							}
						}
						// The volume chain ends here whatever the result, so its thread is
						// released.
						if (volumeThread != null) {
							volumeThread.shutdown();
							volumeThread = null;
						}
						break;

					case 14: // 设置播放音量
						if (!TextUtils.isEmpty(retVal) && retVal.startsWith("000"))
							logonSuccess = true;
						if (logonSuccess) {
							connectState = 12;
							// Completes the start chain; the reply arrives in state 12, which
							// starts recording.
							pendingCommand = "session set " + sessionId + "\t" + "STAT=1";
							sessionThread.wakeUp();
						} else {
							sessionId = -1;
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(1002);
							errorMessage.setErrorMessage("初始化会话音量失败");

							if (startSpeakListener != null) {
								startSpeakListener.startSpeakFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onStartSpeakListener is null");
							}
							stopSessionThread();
						}
						break;

					case 20: // 停止会话
						if (!TextUtils.isEmpty(retVal) && retVal.startsWith("000"))
							logonSuccess = true;
						stopSessionThread();
						if (logonSuccess) {
							// sessionId goes back to -1 only on confirmed removal; on failure the
							// session id is kept.
							sessionId = -1;
							if (stopSpeakListener != null)
								stopSpeakListener.stopSpeakSuccessful();
						} else {
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.setErrorCode(1004);
							errorMessage.setErrorMessage("停止讲话失败" + retVal);

							if (stopSpeakListener != null) {
								stopSpeakListener.stopSpeakFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onStopSpeakListener is null");
							}
						}
						break;

					case 30: // 移除目标终端
						if (!TextUtils.isEmpty(retVal) && retVal.startsWith("000"))
							logonSuccess = true;
						stopSessionThread();
						if (logonSuccess) {
							// Local targets are pruned only after the server confirms removal.
							for (int nItem : deleteTermIds) {
								speakTermIds.remove(Integer.valueOf(nItem));
							}
							if (deleteTermListener != null)
								deleteTermListener.deleteTermSuccessful(deleteTermIds);
						} else {
							if (deleteTermListener != null) {
								ErrorMessage errorMessage = new ErrorMessage();
								errorMessage.setErrorCode(1005);
								errorMessage.setErrorMessage("移除终端失败");
								deleteTermListener.deleteTermFailed(errorMessage);
							} else {
								Log.d("realStream_SDK", "onDeleteTermListener is null");
							}
						}
						break;
				}
				// Logon commands are logged with type and user only, so the password never reaches
				// the log.
				if (pendingCommand != null && pendingCommand.startsWith("logon ")) {
					Log.d("real stream debug", "logon " + logonType + "\t" + logonUser);
				} else {
					Log.d("real stream debug", pendingCommand);
				}
				break;

		}
	}

	/**
	 * The session thread reads this each time it is woken, so pendingCommand must be set before
	 * wakeUp.
	 */
	@Override
	public final String getCommand() {
		return pendingCommand;
	}

	@Override
	public final Handler getHandler() {
		return handler;
	}

	/**
	 * Every chain starts with a fresh logon on a new thread; the earlier session thread is shut
	 * down first.
	 */
	private void startSession(int nConnectState) {
		connectState = nConnectState;
		pendingCommand = "logon " + logonType + "\t" + logonUser + "\t" + logonPassword;
		if (sessionThread != null) {
			sessionThread.shutdown();
		}
		sessionThread = new ShortConnectingThread(serverHost, serverPort, this);
		sessionThread.wakeUp();
		// The executor has a single worker, so queued session and volume threads run one after
		// another, never in parallel.
		executor.submit(sessionThread);
	}

	private void stopSessionThread() {
		if (sessionThread != null) {
			sessionThread.shutdown();
			// Cleared so a later startSession or stopSessionThread does not shut the same thread
			// down again.
			sessionThread = null;
		}
	}

	final void sendPacket(int sessId, int nSequence, byte[] buf, int len) {
		// A zero or negative length sends nothing, for example when the encoder returns no output
		// for a block.
		if (len <= 0)
			return;

		byte[] bytesSessId = UIUtil.intToBytes(sessId);
		byte[] bytesSeq = UIUtil.intToBytes(nSequence);
		// With a 100-byte payload the packet is 108 bytes: bytes 0 to 3 hold the session id, 4 to
		// 7 the sequence, and the payload starts at 8.
		byte[] tmpBuf = new byte[8 + len];
		System.arraycopy(bytesSessId, 0, tmpBuf, 0, 4);
		System.arraycopy(bytesSeq, 0, tmpBuf, 4, 4);
		System.arraycopy(buf, 0, tmpBuf, 8, len);

		// 发送数据
		if (useHeader)
			UIUtil.send(tmpBuf, tmpBuf.length, serverHost, udpPort);
		else
			UIUtil.send(buf, len, serverHost, udpPort);

	}

	// 采音和发送数据的线程
	static class RecordPlayThread extends Thread {
		/**
		 * The thread reads and writes the owner's fields directly, including the recording flag
		 * that stopSpeak clears.
		 */
		final RealTimeUtil owner;

		RecordPlayThread(RealTimeUtil realTimeUtil) {
			this.owner = realTimeUtil;
		}

		@Override
		public void run() {
			try {
				// Audio priority is requested first; if that throws, capture still goes ahead.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				byte[] mp3buffer;

				// One encoder is kept on the owner and reused across capture runs.
				if (this.owner.lameEncoder == null)
					this.owner.lameEncoder = new LameUtil();

				this.owner.bufferSize = AudioRecord.getMinBufferSize(this.owner.sampleRate, this.owner.channelConfig, this.owner.audioFormat);
				if (this.owner.useLame) {
					// 由于每次采音后，需要立即将PCM转码成MP3，所以需要保证缓存大小为TS报文大小（188Byte）的整数倍；
					int nRest = this.owner.bufferSize % this.owner.tsPacketSize;
					int nTimes = this.owner.bufferSize / this.owner.tsPacketSize;
					// Rounds up to a multiple of 188; a minimum of 3528 leaves 144, so the buffer
					// becomes 19 × 188 = 3572.
					if (nRest != 0) {
						this.owner.bufferSize = (nTimes + 1) * this.owner.tsPacketSize;
					}
				}
				// 音频源为麦克风
				this.owner.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.owner.sampleRate, this.owner.channelConfig, this.owner.audioFormat, this.owner.bufferSize);
				// Fixed 8192-byte output buffer, passed with the same size to encodebuffer and
				// encodeflush.
				mp3buffer = new byte[8192];
				if (this.owner.useLame)
					this.owner.lameEncoder.initlame(true);
				// With encoding on, each read takes 188 bytes, which is 94 mono 16-bit samples.
				int readSize = this.owner.tsPacketSize;
				// Sized to the read length used by the loop below.
				byte[] audioData = new byte[this.owner.useLame ? readSize : this.owner.bufferSize];
				this.owner.audioRecord.startRecording();
				// The sequence number restarts at 1 for each capture run.
				this.owner.packetSeq = 1;
				int readBytes = this.owner.bufferSize;
				// Loops until stopSpeak or the error path clears recording; each read is sent
				// right away with the current sessionId.
				while (this.owner.recording) {
					if (this.owner.useLame)
						readBytes = this.owner.audioRecord.read(audioData, 0, readSize);
					else
						readBytes = this.owner.audioRecord.read(audioData, 0, this.owner.bufferSize);
					// 如果使用LameUtil，每次需要转码一次，并立即发送给服务器
					if (this.owner.useLame) {
						int encodedSize = this.owner.lameEncoder.encodebuffer(audioData, readBytes, mp3buffer, 8192, true);
						// 发送数据包
						this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq, mp3buffer, encodedSize);
					} else {
						// 发送数据包
						this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq, audioData, readBytes);
					}
				}

				// The recorder is released on a normal exit, and the error path below does the
				// same.
				this.owner.audioRecord.stop();
				this.owner.audioRecord.release();

				// Sends the encoder's last buffered output before closing it.
				if (this.owner.useLame) {
					// 剩下的数据转码
					int encodedSize = this.owner.lameEncoder.encodeflush(mp3buffer, 8192);
					// 发送末尾数据
					this.owner.sendPacket(this.owner.sessionId, this.owner.packetSeq++, mp3buffer, encodedSize);
					this.owner.lameEncoder.closelame();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The recorder may not exist if setup failed, so its cleanup has its own try.
				try {
					this.owner.audioRecord.stop();
					this.owner.audioRecord.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Clearing recording and recordThread marks capture as ended after a failure.
				this.owner.recordThread = null;
				this.owner.recording = false;
			}
		}
	}
}
