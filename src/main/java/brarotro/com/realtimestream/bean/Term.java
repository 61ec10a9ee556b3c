/*
 * Reads a terminal's id and name through to the wrapped TermBase on every call, copying nothing.
 */
package brarotro.com.realtimestream.bean;

/**
 * 终端: wraps a loaded TermBase. Every getter reads through to the wrapped base.
 */
public class Term {
	TermBase term;
	public Term(TermBase termBase) {
		this.term = termBase;
	}
	public int getId(){
		return term.getmID();
	}

	public String getName(){
		return term.getmName();
	}
}
