/*
 * Plays a looping alarm sound from a raw resource through one shared MediaPlayer held by a lazily
 * created singleton. playAlarm switches the ringer to normal and raises the music stream to its
 * maximum before starting playback, then schedules a stop 30 seconds later on a Handler. The
 * player field is shared by that delayed task, the completion and error listeners and stopAlarm.
 * Each of them releases the player and sets the field to null, so the next playAlarm builds a new
 * player.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.IOException;

public class BurglarAlarmPlayer {
    /**
     * Created by getInstance without any locking.
     */
    private static BurglarAlarmPlayer instance = null;
    private MediaPlayer player = null;

    public static BurglarAlarmPlayer getInstance() {
        if (null == instance) {
            instance = new BurglarAlarmPlayer();
        }
        return instance;
    }

    /**
     * Wraps playAlarm so callers need not handle its IOException or IllegalStateException; either
     * failure is only printed.
     */
    public void startAlarm(Context context) {
        try {
            playAlarm(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopAlarm() {
        if (null != player && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void playAlarm(Context ctx) throws IOException {

        AudioManager audio = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Volume is only ever raised, never lowered: 7 of 15 becomes 15, while 15 of 15 is left as
        // it is. origVolume is not restored afterwards.
        int origVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (origVolume < maxVolume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }

        if (null == player) {
            player = MediaPlayer.create(ctx, R.raw.alarm);
        }
        // MediaPlayer.create returns null when the resource cannot be opened; then no sound plays
        // and no stop timer is scheduled.
        if (null == player) {
            return;
        }

        // MediaPlayer.create hands back a player that is already prepared. Stopping it first lets
        // prepare run again, which a player kept from an earlier call also needs.
        player.stop();
        player.setLooping(true);
        player.prepare();
        player.start();
        // new Handler() binds to the calling thread's Looper, so playAlarm must run on a thread
        // that has one.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (player != null && player.isPlaying()) {
                    try {
                        player.stop();
                    } catch (Exception e) {

                    } finally {
                        player.release();
                        player = null;
                    }
                }
            }
        };
        // Caps playback at 30000 ms. The isPlaying check makes the task do nothing if stopAlarm or
        // a listener has already released the player.
        handler.postDelayed(r, 30000);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (player != null) {
                    player.release();
                    player = null;
                }
                // Returning false makes MediaPlayer also call the completion listener, which then
                // finds the field already null.
                return false;
            }
        });
    }
}
