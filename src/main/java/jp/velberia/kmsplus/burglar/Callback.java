package jp.velberia.kmsplus.burglar;

/**
 * Action of one row of the anti-theft menu.
 */
interface Callback {
    void perform();
}
