/*
 * Decides whether an incoming call or SMS from a number should be blocked, by combining the user's
 * settings with list and contact lookups. shouldBlockCall and shouldBlockSms first pick a settings
 * segment: 2 inside the configured block time, 1 otherwise. They then switch on that segment's
 * rule mode, and mode 4 hands off to matchesBlockRule, which looks at list membership and whether
 * the number is a saved contact. For SMS, keyword filtering is checked when the mode did not
 * already block. No state is kept here; each call reads the BlockSettings, BlockChecker and
 * BlockContactManager singletons.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;

import jp.velberia.kmsplus.anti.AntiUtils;

public class BlockChecker2 {

    /**
     * Trigger 1 is passed by the call path and 2 by the SMS path; any other trigger can only
     * return false or hit the whitelist exit. When the segment's whitelist rule is on, a number
     * for which isSmsBlocked is true is never blocked, and this check runs before every other
     * rule.
     */
    protected static boolean matchesBlockRule(int segment, Context context, String phone,
            int trigger) {
        BlockSettings settings = BlockSettings.getInstance(context);
        BlockChecker blockChecker = BlockChecker.getInstance(context);

        if (settings.isWhitelistRule(segment) && blockChecker.isSmsBlocked(phone))
            return false;

        if (settings.isRuleEnabled(segment)) {
            if (trigger == 1 && blockChecker.isNumberBlocked(phone))
                return true;
            else if (trigger == 2 && blockChecker.isCallBlocked(phone))
                return true;
        }

        // Whether the number is a saved contact decides which per-segment setting applies: the
        // contact settings or the stranger settings.
        boolean hasContact = BlockContactManager.getInstance(context).hasContact(phone);
        if (hasContact) {
            if (trigger == 1 && settings.isCallBlockedForContacts(segment)) {
                return true;
            } else if (trigger == 2
                    && settings.isSmsBlockedForContacts(segment)) {
                return true;
            }
        } else {
            if (trigger == 1 && settings.isCallBlockedForStrangers(segment)) {
                return true;
            } else if (trigger == 2
                    && settings.isSmsBlockedForStrangers(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current time is counted in seconds since midnight at minute resolution. For example,
     * with start 22:00 (79200) and end 07:00 (25200), end is not greater than start, so the wrap
     * branch runs: 23:30 (84600) and 06:00 (21600) match, and 12:00 (43200) does not. If start
     * equals end, the wrap branch matches every time of day.
     */
    protected static boolean isInBlockTime(Context context) {
        if (!BlockSettings.getInstance(context).isBlockTimeEnabled())
            return false;

        Calendar calendar = Calendar.getInstance();
        long now = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE)
                * 60;
        long start = BlockSettings.getInstance(context).getStartTime().getSeconds();
        long end = BlockSettings.getInstance(context).getEndTime().getSeconds();
        if (end > start) {
            return (now >= start && now <= end);
        } else {
            // the time range wraps past midnight
            return ((now >= start && now <= 24 * 60 * 60) || (now >= 0 && now <= end));
        }
    }

    /**
     * Returns true only when event is 1, privacyContactId is zero or more, and the unknown-call or
     * hidden-call setting is on.
     */
    public static boolean isIncomingBlocked(Context context, long privacyContactId, int event) {
        if (1 != event) {
            return false;
        }

        if (privacyContactId >= 0) {
            if (BlockSettings.getInstance(context).isBlockUnknownCalls()) {
                return true;
            }
            if (BlockSettings.getInstance(context).isBlockHiddenCalls()) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldBlockCall(Context context, String number) {
        return matchesCallMode(context, number, isInBlockTime(context) ? 2 : 1);
    }

    /**
     * Modes 0 to 4 are handled and any other value returns false. Mode 2 adds numbers with no
     * contact name to the mode 0 list check, and mode 3 blocks every number.
     */
    private static boolean matchesCallMode(Context context, String number, int segment) {
        int ruleModes = BlockSettings.getInstance(context).getRuleMode(segment);
        BlockChecker blockChecker = BlockChecker.getInstance(context);
        switch (ruleModes) {
            case 0:
                if (blockChecker.isNumberBlocked(number)) {
                    return true;
                }
                break;
            case 1:
                if (!blockChecker.isSmsBlocked(number)) {
                    return true;
                }
                break;
            case 2:
                if (blockChecker.isNumberBlocked(number) || hasNoContactName(context, number)) {
                    return true;
                }
                break;
            case 3:
                return true;
            case 4:
                return matchesBlockRule(segment, context, number, 1);
        }
        return false;
    }

    /**
     * The keyword filter only runs when the rule mode did not block, and it checks the message
     * content rather than the number.
     */
    public static boolean shouldBlockSms(Context context, String number, String content) {
        boolean blocked = false;
        if (isInBlockTime(context)) {
            blocked = matchesSmsMode(context, number, content, 2);
        } else {
            blocked = matchesSmsMode(context, number, content, 1);
        }

        if (!blocked) {
            boolean shouldCheckKeywords = BlockSettings.getInstance(context)
                    .isKeywordFilterEnabled();
            BlockChecker blockChecker = BlockChecker.getInstance(context);
            if (shouldCheckKeywords && blockChecker.hasBlockedKeyword(content)) {
                return true;
            }
        }
        return blocked;
    }

    /**
     * Mirrors matchesCallMode, but modes 0 and 2 test isCallBlocked instead of isNumberBlocked,
     * and mode 4 passes trigger 2.
     */
    private static boolean matchesSmsMode(Context context, String number, String content,
            int segment) {
        int ruleModes = BlockSettings.getInstance(context).getRuleMode(segment);
        BlockChecker blockChecker = BlockChecker.getInstance(context);
        switch (ruleModes) {
            case 0:
                if (blockChecker.isCallBlocked(number)) {
                    return true;
                }
                break;
            case 1:
                if (!blockChecker.isSmsBlocked(number)) {
                    return true;
                }
                break;
            case 2:
                if (blockChecker.isCallBlocked(number) || hasNoContactName(context, number)) {
                    return true;
                }
                break;
            case 3:
                return true;
            case 4:
                return matchesBlockRule(segment, context, number, 2);
        }
        return false;
    }

    /**
     * A null or empty resolved name counts as having no contact name.
     */
    protected static boolean hasNoContactName(Context context, String number) {
        String contactName = new AntiUtils.ContactNameResolver().resolve(context, number);
        return TextUtils.isEmpty(contactName);
    }
}
