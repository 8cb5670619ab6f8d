package blocker;

import android.util.Log;

import com.drarivik.duba.ibattery.dependence.AppContext;

import common.Settings;

/**
 * The URL blocker's state: 1 stopped, 2 starting, 3 stopping, 4 running.
 */
public enum BlockerState {
    INSTANCE;

    private volatile int state = 1;
    private volatile boolean serialActive;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Whether the ad blocker app reports its serial active (its allow lists need it). */
    public void setSerialActive(boolean active) {
        serialActive = active;
    }

    /**
     * The licence as known on the phone, when the online check could not confirm it: not expired,
     * and for the allow-list mode the ad blocker's serial active.
     */
    public boolean checkLocal(boolean whiteListEnabled) {
        if (Settings.getInstance(AppContext.getInstance()).isAuthExpired()) {
            return false;
        }
        return !whiteListEnabled || serialActive;
    }

    /** 1: the licence check failed, 2: the blocker could not start, 3: the tunnel broke. */
    public void reportEvent(int event) {
        Log.w("BlockerState", "URL blocker stopped, event " + event);
    }
}
