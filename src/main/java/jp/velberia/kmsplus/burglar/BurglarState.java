/*
 * Holds a single private static flag that starts out false.
 */
package jp.velberia.kmsplus.burglar;

public class BurglarState {
    private static boolean active = false;
}
