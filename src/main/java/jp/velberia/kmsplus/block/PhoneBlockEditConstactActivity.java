/*
 * Edits one BlockContact, chosen by the "id" extra, and saves it through BlockContactManager. The
 * number, name and block mode fields are filled from the contact. saveContact writes them back
 * when the save button is pressed and again in onPause. The number field is cleaned as the user
 * types using normalizeNumber. The mode is picked from a phone_block_mode dialog and stored as the
 * row index. Leaving by the toolbar or the back key is held back while both name and number fields
 * are empty.
 */
package jp.velberia.kmsplus.block;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.EditionConfig;

public class PhoneBlockEditConstactActivity extends BaseActivity {

    private BlockContact contact;

    /**
     * Values as loaded; saveContact puts them back when a field is left blank.
     */
    String originalName, originalPhone;

    /**
     * Deletes every character that is not a digit, '+' or '-'. Example: "(03) 1234-5678" becomes
     * "031234-5678".
     */
    public static String normalizeNumber(String number) {
        // keep only digits, '+' and '-'
        String regEx = "[^\\d\\+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(number);
        return m.replaceAll("");
    }

    /**
     * Returns true, after showing a toast, only when both trimmed fields are empty; the callers
     * then keep the screen open.
     */
    private boolean checkEmptyInput() {

        final String inputName = ((EditText) findViewById(R.id.phone_block_edit_name)).getText()
                .toString().trim();
        String inputPhone = ((EditText) findViewById(R.id.phone_block_edit_phonenum)).getText()
                .toString().trim();

        // both name and number are empty
        if (TextUtils.isEmpty(inputName) && TextUtils.isEmpty(inputPhone)) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.phone_block_edit_constact_empty), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    private void initViews() {
        Intent intent = getIntent();
        // An absent extra gives -1; if no contact is found the activity finishes before any field
        // is filled.
        long id = intent.getLongExtra("id", -1);

        contact = BlockContactManager.getInstance(this).getContact(id);
        if (contact == null) {
            finish();
            return;
        }

        final EditText phoneNumEdit = (EditText) findViewById(R.id.phone_block_edit_phonenum);
        String phoneNumStr = contact != null ? contact.number : "";
        phoneNumEdit.setText(phoneNumStr);
        originalPhone = contact.number;

        phoneNumEdit.addTextChangedListener(new TextWatcher() {

            private int cursor = 0;

            int lastCount = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursor = before + count;
                // If cleaning changes the trimmed text, setText runs this listener again; the
                // second pass finds nothing to strip and stops. Example: typing "a" after "090"
                // puts "090" back. The cursor is moved to the end after every change.
                String newStr = phoneNumEdit.getText().toString().trim();
                String str = "";
                try {
                    str = normalizeNumber(newStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!newStr.equals(str)) {
                    phoneNumEdit.setText(str);
                }
                phoneNumEdit.setSelection(phoneNumEdit.length());
                cursor = phoneNumEdit.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final EditText nameEdit = (EditText) findViewById(R.id.phone_block_edit_name);
        String nameStr = contact != null ? contact.name : "";
        nameEdit.setText(nameStr);
        originalName = contact.name;

        Button saveButton = (Button) findViewById(R.id.phone_block_edit_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContact();
                showToastRes(R.string.phone_block_edit_save_succeed);
            }
        });

        final EditText blockModeEdit = (EditText) findViewById(R.id.phone_block_edit_block_mode);
        // Removing the key listener stops typing, so the field acts as a button that opens the
        // mode dialog on focus or click.
        blockModeEdit.setKeyListener(null);
        blockModeEdit.setText(BlockSettings.getModeName(this, contact.mode));
        blockModeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setupHeader();
                }
            }
        });
        blockModeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupHeader();
            }
        });

        // The mode row stays visible only for contacts with state 1 in the default edition.
        if (!isModeSelectable() || !EditionConfig.isDefaultEdition()) {
            findViewById(R.id.phone_block_edit_block_mode_set).setVisibility(View.GONE);
        }
    }

    /**
     * Only a contact whose state is 1 offers a mode choice.
     */
    private boolean isModeSelectable() {
        return 1 == contact.state;
    }

    private void refreshModeText() {
        final EditText blockModeEdit = (EditText) findViewById(R.id.phone_block_edit_block_mode);
        blockModeEdit.setText(BlockSettings.getModeName(this, contact.mode));
    }

    /**
     * Trimmed field values replace the contact's, and blank ones fall back to the loaded values,
     * so a save never stores an empty name or number. The null check covers onPause after
     * initViews has finished early for an unknown id.
     */
    private void saveContact() {
        if (contact == null) {
            return;
        }
        final EditText phoneNumEdit = (EditText) findViewById(R.id.phone_block_edit_phonenum);
        contact.number = phoneNumEdit.getText().toString().trim();
        if (TextUtils.isEmpty(contact.number)) {
            contact.number = originalPhone;
        }

        final EditText nameEdit = (EditText) findViewById(R.id.phone_block_edit_name);
        contact.name = nameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(contact.name)) {
            contact.name = originalName;
        }
        BlockContactManager.getInstance(this).updateContact(contact);
    }

    /**
     * Opens the mode choice dialog. The chosen row index becomes contact.mode and the field text
     * is refreshed, but the mode is stored only when saveContact next runs.
     */
    protected void setupHeader() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] tt = getResources().getStringArray(R.array.phone_block_mode);
        builder.setItems(tt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                contact.mode = which;
                refreshModeText();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_block_edit_constact);
        setContentLayout(R.layout.activity_phone_block_edit_constact);
        // The toolbar back action finishes the screen only when checkEmptyInput passes.
        setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkEmptyInput()) {
                    finish();
                }
            }
        });
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkEmptyInput()) {
                // super.onKeyDown is skipped here, so the default back handling does not run while
                // both fields are empty.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Saving on every pause means leaving the screen in any way also keeps the edits.
        saveContact();
        super.onPause();
    }

}
