package jp.velberia.kmsplus.block;

/**
 * One row of privacy_contact in block.db. state 1 is the block list and 2 the allow list; mode 0
 * blocks calls and SMS, 1 calls only and 2 SMS only.
 */
public class BlockContact {
	public String name;
	public String number;
	public long id;
	public int mode;
	public int state;

	public BlockContact(String name, String number, long id, int mode, int state) {
		this.name = name;
		this.number = number;
		this.id = id;
		this.mode = mode;
		this.state = state;
	}
}
