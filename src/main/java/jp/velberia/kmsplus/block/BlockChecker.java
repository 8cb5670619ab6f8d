/*
 * Decides whether a phone number or a message text should be blocked by checking it against the
 * contact lists in BlockContactManager and the keywords in BlockStatsLoader. Each public check
 * fetches its list first, then holds this object's lock only while it scans that list. Numbers
 * match when either one contains the other, and the first matching contact's block_mode settles
 * the result.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;

import java.util.List;
import java.util.Set;

import jp.velberia.kmsplus.anti.AntiUtils;

public class BlockChecker {
	
	private static BlockChecker instance;
	private Context context;
	
	private BlockChecker(Context ctx) {
		super();
		context = ctx;
	}
	
	/**
	 * Singleton created on first use; the first caller's Context is kept for all later calls.
	 */
	public static BlockChecker getInstance(Context context) {
		
		if (null == instance) {
			instance = new BlockChecker(context);
		}
		
		return instance;
	}
	
	
	public boolean isNumberBlocked(String number) {
		List<BlockContact> blockContacts =  BlockContactManager.getInstance(context).getBlockContacts();

		synchronized (this) {
			return matchesBlockedCall(blockContacts, number);
		}
	}
	
	/**
	 * Returns true on the first contact whose number, with spaces and hyphens stripped, contains
	 * the normalized input or is contained in it; block_mode is not looked at.
	 */
	protected boolean matchesAnyNumber(List<BlockContact> blockContacts, String number) {
		
		String number1 = AntiUtils.normalizeNumber(number);

		String number2;
		
		boolean matched = false;
		for (BlockContact contact : blockContacts) {
			number2 = contact.number.replace(" ", "").replace("-", "");
			// Containment runs both ways, so a stored "12345678" matches an incoming "0312345678";
			// a stored number that is empty after stripping matches every input, since indexOf of
			// an empty string is 0.
			if (-1 != number2.indexOf(number1) || -1 != number1.indexOf(number2)) {
				matched = true;
				break;
			}
		}

		return matched;
	
	}


	public boolean isCallBlocked(String number) {
		List<BlockContact> blockContacts =  BlockContactManager.getInstance(context).getBlockContacts();

		synchronized (this) {
			return matchesSmsBlock(blockContacts, number);
		}
	}


	/**
	 * Same scan as matchesAnyNumber, but the matched contact only counts when its mode is 0 or 1,
	 * and once one contact matches no later contact is checked.
	 */
	protected boolean matchesBlockedCall(List<BlockContact> blockContacts,
			String number) {

		String number1 = AntiUtils.normalizeNumber(number);

		String number2;
		
		boolean matched = false;
		for (BlockContact contact : blockContacts) {
			number2 = contact.number.replace(" ", "").replace("-", "");
			if (-1 != number2.indexOf(number1) || -1 != number1.indexOf(number2)) {
				// only the first matching contact decides, by its block mode
				matched = contact.mode == 1 ||
						contact.mode == 0;
				break;
			}
		}

		return matched;
	}
	

	public boolean isSmsBlocked(String number) {
		
		List<BlockContact> blockContacts =  BlockContactManager.getInstance(context).getAllowContacts();

		synchronized (this) {
			return matchesAnyNumber(blockContacts, number);
		}
	}


	/**
	 * Same scan, but the stored number is normalized the same way as the input, and only modes 0
	 * and 2 count as blocked.
	 */
	protected boolean matchesSmsBlock(List<BlockContact> blockContacts, String number) {

		String number1 = AntiUtils.normalizeNumber(number);

		String number2;
		
		boolean matched = false;
		for (BlockContact contact : blockContacts) {
			number2 = AntiUtils.normalizeNumber(contact.number);
			if (-1 != number2.indexOf(number1) || -1 != number1.indexOf(number2)) {
				matched = contact.mode == 2 ||
						contact.mode == 0;
				break;
			}
		}
		return matched;

	}


	/**
	 * True when any keyword occurs anywhere in body, compared case-sensitively.
	 */
	public boolean hasBlockedKeyword(String body) {
		boolean ret = false;
		Set<String> blockedKeywords = BlockStatsLoader.getInstance(context).getKeywords();
		synchronized (this) {
			for (String keyword : blockedKeywords) {
				if (-1 != body.indexOf(keyword)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}

}
