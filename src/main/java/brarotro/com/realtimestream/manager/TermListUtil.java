/*
 * Loads the terminal list and the group list from a server over a ShortConnectingThread, one
 * command at a time: client type check (state 50), logon (0), term list (1), then group list (2).
 * Each step stores the next command in currentCommand, which the thread reads through getCommand,
 * and calls wakeUp; each reply comes back to notifyUI, and state picks how it is parsed. Term
 * lines become TermBase objects in terms and group lines TermGroupBase objects in groups, and
 * group parsing keeps only IDs of terms already loaded. At the end of the group list the groups
 * are sorted, an ungrouped bucket is appended, and terms inside each group are sorted before
 * loadListener gets the result. A failed step reports code 1005 with error codes 1010 to 1013 and
 * closes the connection.
 */
package brarotro.com.realtimestream.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import brarotro.com.realtimestream.bean.Term;
import brarotro.com.realtimestream.bean.TermBase;
import brarotro.com.realtimestream.bean.TermGroup;
import brarotro.com.realtimestream.bean.TermGroupBase;
import brarotro.com.realtimestream.exchangedata.ErrorMessage;
import brarotro.com.realtimestream.exchangedata.IBaseData;
import brarotro.com.realtimestream.listener.OnConnectServerListener;
import brarotro.com.realtimestream.listener.OnLoadTermDataListener;
import brarotro.com.realtimestream.net.tcp.HandleITcpCallback;
import brarotro.com.realtimestream.net.tcp.ITcpCallback;
import brarotro.com.realtimestream.net.tcp.ShortConnectingThread;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 加载终端列表, 终端分组信息
 *
 */
// state: 50 check type, 0 log on, 1 term list, 2 group list
public class TermListUtil implements IBaseData, ITcpCallback {

	/**
	 * notifyUI reads this for each reply to pick the parser, and changes it only when a stage
	 * finishes.
	 */
	private int state = 0;
    private Handler handler;

    /**
     * Default only; startLoadTermData replaces both address and port before connecting.
     */
    String serverIp = "192.168.107.44";
	int serverPort = 8000;
	String logonName;
	String logonPassword;
	/**
	 * Filled in state 2 and looked up by getTermByID during group parsing, so terms must be
	 * complete before groups are parsed.
	 */
	ArrayList<TermGroupBase> groups;
	ArrayList<TermBase> terms;
	/**
	 * Holds received text not yet split into lines. It carries a partial line across replies and
	 * is cleared when a load starts and when a list stage ends.
	 */
	private String receiveBuffer = null;
	/**
	 * One thread per load; disconnect shuts it down and sets this to null.
	 */
	private ShortConnectingThread connectThread = null;
	/**
	 * Must be set before wakeUp so the thread sends the command for the new stage.
	 */
	private String currentCommand;


	OnConnectServerListener connectListener;
	OnLoadTermDataListener loadListener;

	public TermListUtil() {
		groups = new ArrayList<TermGroupBase>();
		terms = new ArrayList<TermBase>();
		// Created once and returned by getHandler, so every connection thread of this instance
		// gets the same handler.
		handler = new HandleITcpCallback(this);
	}
	
	public final void setOnConnectServerListener(OnConnectServerListener listener) {
		connectListener = listener;
	}

	/**
	 * 开始加载终端
	 * @param logonname 登录用的用户名
	 */
	public final void startLoadTermData(String logonname, String logonpassword, String destip, int serverport, OnLoadTermDataListener listener) {
		// Results from a previous load are dropped so a repeated call does not add duplicates.
		groups.clear();
		terms.clear();
		receiveBuffer = null;
		loadListener = listener;
		logonName = logonname;
		logonPassword = logonpassword;
		serverIp = destip;
		serverPort = serverport;
		// check type
		currentCommand = "clienttype 1";
		// Any earlier thread is shut down first so two threads never drive the same state.
		if (connectThread != null) {
			connectThread.shutdown();
		}
		// Set before the thread starts so the first reply is handled as the client type check.
		state = 50;
		connectThread = new ShortConnectingThread(serverIp, serverPort, this);
		connectThread.wakeUp();
		connectThread.start();
	}
	
	@Override
	public final String getCommand() {
		return currentCommand;
	}

    @Override
    public final Handler getHandler() {
        return handler;
    }

	// 通过listener返回分组列表和终端数据
	@Override
	public void notifyUI(Message msg) {
		String buffer = null;

		switch (msg.what) {
		// A connection failure goes only to connectListener; loadListener gets no failure call for
		// it.
		case -1:
			if (connectListener != null) {
                connectListener.connectServerFail();
            } else {
                Log.d("realStream_SDK", " connect server failed, onConnectServerListener is null");
            }
            break;
		// A reply string arrives in msg.obj; it is handled by the current stage.
		case 1:
			buffer = (String) msg.obj;
			switch (state) {
			case 0: // logon
				boolean loggedOn = false;
				if (TextUtils.isEmpty(buffer) == false) {
					// The status code is the text before the first space, e.g. "000 ok" gives
					// "000"; a reply with no space counts as failed.
					int spaceIndex = buffer.indexOf(" ");
					if (-1 != spaceIndex) {
						String result = buffer.substring(0, spaceIndex);
						if (result.compareTo("000") == 0) {
							loggedOn = true;
						}
					}
				}
				if (loggedOn) {
					// Command and state change before wakeUp, so the next reply is parsed as the
					// term list.
					currentCommand = "term list";
					state = 1;
					connectThread.wakeUp();
				} else {
					notifyLoadResult(1005, "login failed", 1010);
					disconnect();
				}
				break;
			case 1: // get term list
				// Appending keeps a partial line from the previous reply so it joins with the rest
				// of its text.
				if (receiveBuffer == null) {
					receiveBuffer = buffer;
				} else {
					receiveBuffer = receiveBuffer + buffer;
				}
				// The test is on the new reply, not the accumulated text, so an empty reply fails
				// the load even when partial text is buffered.
				if (TextUtils.isEmpty(buffer) == false) {
					// parse terminal list
					do {
						int lineIndex = receiveBuffer.indexOf("\n");
						if (-1 == lineIndex) { // receive data not complete, should continue receive
							// Read more without sending; the partial text stays in
							// receiveBuffer.
							connectThread.requestReceiveOnly();
							connectThread.wakeUp();
							break;
						} // else receive data complete, parse terminal info
						
						// The line keeps its trailing newline, which the substring below removes.
						String line = receiveBuffer.substring(0, lineIndex + 1);
						receiveBuffer = receiveBuffer.substring(lineIndex + 1);
						
						// now we have one line data,parse it
						int ret = -1;
						// The first three characters are the status code; anything but "000"
						// leaves ret at -1 and ends the term list.
						String result = line.substring(0, 3);
						if (result.compareTo("000") == 0) {
							ret = 0;
						}
						
						if (ret == 0) {
							// Drops the code, the character after it and the newline, e.g. "000
							// 7\tA\t…\n" becomes "7\tA\t…"; "000 \n" becomes empty and marks the
							// end of the list.
							line = line.substring(4, line.length() - 1);
							line = line.trim();
							if (TextUtils.isEmpty(line)) {  // terms list has complete 
								ret = 1;
							} else {
								// a line with a missing or non-numeric field ends the term list
								parseTerm: {
								// find first tab
								int index = line.indexOf("\t");
								// A break out of the labelled block skips adding the term and
								// leaves ret at -1.
								if (-1 == index) {
									ret = -1;
									break parseTerm;
								}
								String termID = line.substring(0, index);
								line = line.substring(index + 1);
								
								// find second tab
								index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String termName = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find third tab
		                        index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String ip = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find forth tab
		                        index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String volume = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find fifth tab
		                        index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String relayIP = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find sixth tab
		                        index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String termType = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find seventh tab
		                        index = line.indexOf("\t");
		                        if (-1 == index) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        String sessionID = line.substring(0, index);
		                        line = line.substring(index + 1);
		                        
		                        // find eighth tab
		                        index = line.indexOf("\t");
		                        // The status may be the last field with no tab after it, or be
		                        // followed by more text, which is ignored.
		                        String terminalStatus = "";
		                        // eight field is last one, no more tab
		                        if (-1 == index) {
		                            terminalStatus = line.trim();
		                        } else {
                                    terminalStatus = line.substring(0, index);
                                    line = line.substring(index + 1);
                                }
		                        
		                        TermBase aTerm = new TermBase();
		                        // If any of the four numeric fields fails to parse, the term is
		                        // not added.
		                        try {
		                            aTerm.setmID(Integer.parseInt(termID));
		                            aTerm.setmName(termName);
		                            aTerm.setmTermIp(ip);
		                            aTerm.setmVol(Integer.parseInt(volume));
		                            aTerm.setmRelayIp(relayIP);
		                            aTerm.setmSessionID(sessionID);
		                            aTerm.setmStatus(Integer.parseInt(terminalStatus));
		                            aTerm.setnType(Integer.parseInt(termType));
		                        } catch (NumberFormatException e) {
		                            ret = -1;
		                            break parseTerm;
		                        }
		                        
		                        terms.add(aTerm);
								}
							}
						}
						
						// The end of the list and a bad line both go on to the group list; ret 0
						// keeps the loop on the next buffered line.
						if (1 == ret) {
							// Emptied so leftover term lines are not parsed as group lines.
							receiveBuffer = "";
							
							// get group list
							currentCommand = "group list";
							state = 2;
							connectThread.wakeUp();
							break;
						} else if (-1 == ret) {
							receiveBuffer = "";
							currentCommand = "group list";
							state = 2;
							connectThread.wakeUp();
							break;
						} // else parse next line
					} while (true);
				} else { // no data received
					// An empty reply ends the load with error code 1012.
					notifyLoadResult(1005, "get term list failed", 1012);
					disconnect();
				}
				break;
			case 2: // get group info
				if (receiveBuffer == null) {
					receiveBuffer = buffer;
				} else {
					receiveBuffer = receiveBuffer + buffer;
				}
				if (TextUtils.isEmpty(buffer) == false) {
					// parse group info
					do {
						int lineIndex = receiveBuffer.indexOf("\n");
						if (-1 == lineIndex) { // receive data not complete, should continue receive
							connectThread.requestReceiveOnly();
							connectThread.wakeUp();
							break;
						} // else receive data complete, parse group info

						String line = receiveBuffer.substring(0, lineIndex + 1);
						receiveBuffer = receiveBuffer.substring(lineIndex + 1);
						
						// ret 0 or 2 moves on to the next line; 1 is the end of the list and -1 a
						// bad status or a line with no tab.
						int ret = parseGroupInfo(line);
						if (1 == ret || -1 == ret) {
							// The connection is closed once, before sorting and reporting.
							disconnect();
							
							// sort
							if (groups.size() > 0) {
								SortTermGroup atermsort = new SortTermGroup(this); 
								Collections.sort(groups, atermsort);
							}
							
							// add ungrouped terms
							addUngroupedTerms();
							// sort terms in group
							sortGroupTerms();
							
							// Success reports 1004 with code 200 and passes the finished lists.
							notifyLoadResult(1004, null, 200);
							break;
						}
					} while (true);
				} else { // no data received
                    notifyLoadResult(1005, "get group info failed", 1013);
					disconnect();
				}
				break;
			case 50: // check client type
				boolean checkedTypeSuccess = false;
				if (TextUtils.isEmpty(buffer) == false) {
					int spaceIndex = buffer.indexOf(" ");
					if (-1 != spaceIndex) {
						String result = buffer.substring(0, spaceIndex);
						if (result.compareTo("000") == 0) {
							checkedTypeSuccess = true;
						} else if (result.compareTo("200") == 0) { // 兼容200返回
							checkedTypeSuccess = true;
						}
					}
				}
				if (checkedTypeSuccess) {
					// Fields are tab-separated after "logon 1": name, then password.
					currentCommand = "logon 1" + "\t" + logonName + "\t" + logonPassword;
					state = 0;
					connectThread.wakeUp();
				} else {
					notifyLoadResult(1005, "check type failed", 1011);
					disconnect();
				}
				break;
			}
			break;
		}
	}
	
	// 通过listener返回分组列表和终端数据, 或错误信息
	private void notifyLoadResult(int retcmdtype, Object obj, int retcode) {
		// Only 1004 (success) and 1005 (failure) are handled; any other type does nothing.
		switch (retcmdtype) {
		case 1004:
			// 下载列表成功
			ArrayList<Term> baseTerms = new ArrayList<Term>();
			ArrayList<TermGroup> baseGroups = new ArrayList<TermGroup>();
			for (TermBase aTerm : terms) {
				baseTerms.add(new Term(aTerm));
			}
			for (TermGroupBase aGroup : groups) {
				baseGroups.add(new TermGroup(aGroup));
			}
			if (loadListener != null) {
				loadListener.onLoadTermSuccessful(baseTerms, baseGroups);
			} else {
				Log.d("load term", "onLoadTermDataListener is null");
			}
			break;
		case 1005:
			// 加载失败
			if (loadListener != null) {
				// With no loadListener the failure is dropped without a log line, unlike the
				// success path.
				ErrorMessage errMsg = new ErrorMessage();
				errMsg.setErrorCode(retcode);
				errMsg.setErrorMessage(String.valueOf(obj));
				loadListener.onLoadTermFailed(errMsg);
			}
			break;
		}
	}
	
	/**
	 * Clearing the field makes later calls do nothing until a new load starts.
	 */
	private void disconnect() {
		if (connectThread != null) {
			connectThread.shutdown();
			connectThread = null;
		}
	}

	/**
	 * Parses one line such as "000 3\tLobby\t7\t9\n" into group 3, named Lobby, with terms 7 and 9
	 * if both are loaded. Returns 1 at the end of the list, -1 for a bad code or no tab, 2 for a
	 * skipped line and 0 when a group is added.
	 */
	private int parseGroupInfo(String buffer) {
		int ret = -1;
		String result = buffer.substring(0, 3);
		if (result.compareTo("000") == 0) {
			ret = 0;
		}
		
		if (ret == 0) {
	        Integer ID = -1;
			String termID;
			buffer = buffer.substring(4, buffer.length() - 1);
			buffer = buffer.trim();
			if (TextUtils.isEmpty(buffer)) {  // group list has complete 
				ret = 1;
			} else {
				// find first tab
				int index = buffer.indexOf("\t");
				if (-1 == index) {
					return -1;
				}
				String groupID = buffer.substring(0, index);
				buffer = buffer.substring(index + 1);
				
				// find second tab
				index = buffer.indexOf("\t");
                if (-1 == index) {
                    // A line with only a group ID is skipped, and parsing goes on.
                    return 2;
                }
                String groupName = buffer.substring(0, index);
                buffer = buffer.substring(index + 1);
				
				TermGroupBase aGroup = new TermGroupBase();
				// Each ID before a tab is checked against the loaded terms; non-numeric or unknown
				// IDs are skipped, and number errors are only printed.
				while (-1 != (index = buffer.indexOf("\t"))) {
                    termID = buffer.substring(0, index);
                    buffer = buffer.substring(index + 1);
                    try {
						ID = Integer.parseInt(termID);
						TermBase aTerm = getTermByID(ID);
						if (aTerm != null) {
							aGroup.getTermIDList().add(ID);
							// Marks the term as grouped so addUngroupedTerms leaves it out; one
							// term may be listed in several groups.
							aTerm.setbNoGroup(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
				
				// The text after the last tab is the final term ID.
				termID = buffer.trim();
                try {
					ID = Integer.parseInt(termID);
					TermBase aTerm = getTermByID(ID);
					if (aTerm != null) {
						aGroup.getTermIDList().add(ID);
						aTerm.setbNoGroup(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                
				// A group with no known terms is not kept and the line returns 2.
				if (aGroup.getTermIDList() != null
						&& aGroup.getTermIDList().size() > 0) {
					aGroup.setGroupID(Integer.parseInt(groupID));
					aGroup.setGroupName(groupName);
					groups.add(aGroup);
				} else {
					ret = 2;
				}
			}
		}
		
		return ret;
	}

	/**
	 * 根据终端ID查找终端对象
	 * 
	 * @param ID
	 *            : 终端ID
	 * @return 返回找到的终端对象
	 */
	public final TermBase getTermByID(int ID) {
		// Linear search that returns the first term with a matching ID, skips null entries, and
		// returns null when none matches.
		TermBase aFind = null;
		int size = terms.size();
		for (int i = 0; i < size; i++) {
			TermBase aTerm = terms.get(i);
			if (aTerm == null) {
				continue;
			}
			if (ID == aTerm.getmID()) {
				aFind = aTerm;
				break;
			}
		}
		return aFind;
	}
	
	// 添加未分组
	private void addUngroupedTerms() {
		TermGroupBase group = new TermGroupBase();
		// ID -1 marks the ungrouped bucket.
		group.setGroupID(-1);
		group.setGroupName("未分组");
		
		int size = terms.size();
		for (int i = 0; i < size; i++) {
			TermBase term = terms.get(i);
			// Collects terms whose isbNoGroup is still set after group parsing, which clears it
			// for each term it puts in a group.
			if (term.isbNoGroup()) {
				group.getTermIDList().add(term.getmID());
			} 
		}
		
		// The bucket is added only when at least one term has no group.
		if (group.getTermIDList().size() > 0) {
			groups.add(group);
		}
	}
	
	// 分组内的终端排序
	private void sortGroupTerms() {
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			TermGroupBase agroup = groups.get(i);
			if (agroup != null) {
				if (agroup.getTermIDList() != null && agroup.getTermIDList().size() > 0) {
					// Sorts each group's ID list in place with SortTerm, which looks the IDs up in
					// terms.
					SortTerm  atermsort = new SortTerm(this); 
					Collections.sort(agroup.getTermIDList(), atermsort);
				}
			}
		}
	}
	
}
