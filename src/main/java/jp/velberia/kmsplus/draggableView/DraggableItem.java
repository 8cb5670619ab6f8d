/*
 * Holds one board tile: which feature it stands for, the label and drawable it shows, and the
 * Intent opened when it is tapped.
 */
package jp.velberia.kmsplus.draggableView;

import android.content.Intent;

public class DraggableItem {

    public enum TileTag {
        ANTI_VIRUS,
        FEEDBACK,
        PACKET_CHECKER,
        SAFE_BROWSER,
        ANTI_BURGLAR,
        PERMISSION_MANAGER,
        APP_LOCK,
        APP_MANAGER,
        CLEANER,
        BLUELIGHT_FILTER,
        BLOCKLIST,
        QR_CODE,
        DEFAULT,
    }


    // Not saved with the tile order: getTileInfo makes each tile's Intent anew from its tag.
    public transient Intent intent;
    /**
     * A drawable resource id; BoardFragment passes R.drawable values here.
     */
    public int itemImage;
    public String itemName;
    public TileTag tag;

    public DraggableItem(TileTag tag, String itemName, int itemImage, Intent intent) {
        this.tag = tag;
        this.itemName = itemName;
        this.itemImage = itemImage;
        this.intent = intent;
    }
}
