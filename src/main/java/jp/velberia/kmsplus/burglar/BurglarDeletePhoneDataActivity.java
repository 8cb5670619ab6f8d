package jp.velberia.kmsplus.burglar;

import android.os.Bundle;

import com.ikingsoftjp.mguardprooem12.R;

/**
 * Control-code screen of the Destroy command, like its siblings; its Test button keeps the base
 * action.
 */
public class BurglarDeletePhoneDataActivity extends BurglarControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_phone_data_delete);
        setCode("Destroy" + getString(R.string.burglar_destroy));
        setExplain(getString(R.string.delete_phone_data_explain));
        setAttention(getString(R.string.delete_data_attion));
        super.onCreate(savedInstanceState);
    }
}
