package pair;

import androidx.core.util.Pair;

/**
 * A tile of the draggable home: its unique id and the tile.
 */
public class ItemEntry<F, S> extends Pair<F, S> {

    public ItemEntry(F first, S second) {
        super(first, second);
    }
}
