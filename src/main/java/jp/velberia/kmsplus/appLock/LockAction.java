package jp.velberia.kmsplus.appLock;

/**
 * A page of AppLockActivity; execute reloads it when its tab is selected.
 */
public abstract class LockAction {
    public abstract void execute();
}
