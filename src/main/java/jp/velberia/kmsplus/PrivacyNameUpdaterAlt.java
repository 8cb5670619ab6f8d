/*
 * Grid-cell updater that initItemListOem13 attaches to the privacy space shortcut; each onResume
 * re-reads the stored name and falls back to the default title when none is set.
 */
package jp.velberia.kmsplus;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.HashMap;

import jp.velberia.kmsplus.privacy.PrivacySettings;

class PrivacyNameUpdaterAlt extends NewMainActivity.ItemUpdater {
    final NewMainActivity owner;

    PrivacyNameUpdaterAlt(NewMainActivity owner) {
        // ItemUpdater is an inner class, so its constructor needs owner as the enclosing instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void update(HashMap<String, Object> item) {
        PrivacySettings settings = new PrivacySettings(owner.getBaseContext());
        String privacyShowName = settings.
                getStringSetting("privacy_space_show_name", null);
        if (privacyShowName == null) {
            privacyShowName = owner.getString(R.string.title_secret_protect);
        }
        item.put("ItemText", privacyShowName);

        super.update(item);
    }
}
