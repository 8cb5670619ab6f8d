package jp.velberia.kmsplus;

/**
 * One SMS record, as stored in the system SMS provider and the block and privacy databases.
 */
public class OperatorState {
	public long id;
	public long contactId;
	public String address;
	public long date;
	public int protocol;
	public int read;
	public int status;
	public int type;
	public int replyPathPresent;
	public String body;
	public int locked;
	public int errorCode;
	public int seen;
	public String serviceCenter;
	public String contactName;
}
