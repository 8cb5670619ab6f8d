package jp.velberia.kmsplus.burglar;

/**
 * Leading words of the SMS messages BurglarHandler acts on: the commands (English, then
 * Japanese) and the Burglar/Response wrappers the controller and its replies use.
 */
class CommandNames {
    static final String[] primaryCodes = { "Locking", "Alarm", "Locate", "Destroy", "Cancellation",
            "Burglar", "Response" };
    static final String[] secondaryCodes = { "ロック", "アラーム", "位置", "削除", "解除" };
}
