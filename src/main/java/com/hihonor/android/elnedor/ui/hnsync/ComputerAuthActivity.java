/*
 * Screen that edits the stored username and password pair held by SambaServerManager. onCreate
 * fetches the LinkDirectory2 from the manager and fills the two fields from its getName and
 * getPath values. It then attaches watchers that enable save only for a non-empty username and a
 * password of 8 to 63 characters. The watchers share hasUsername and hasPassword, which onCreate
 * also seeds from the stored values. Save writes the edited values back into the same
 * LinkDirectory2, tags it with a mode that depends on which field changed, and hands it to
 * setUserInfo before closing. Cancel and the home button just close.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.hihonor.android.elnedor.hnsync.LinkDirectory2;
import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.view.LayoutParamsEx;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hwimagebutton.widget.HwImageButton;
import com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwedittext.widget.HwEditText;
import com.hihonor.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

/**
 * 用户名和密码验证
 */
public class ComputerAuthActivity extends SafeAreaActivity {
    private static final String TAG = "ComputerAuthActivity";

    /**
     * Shared manager from getInstance; it is read once in onCreate and written back only by the
     * save listener.
     */
    private SambaServerManager adapter;
    /**
     * Its name is shown as the username and its path as the password; the save listener changes
     * this object in place before passing it to setUserInfo.
     */
    private LinkDirectory2 userInfo;

    private HwEditText usernameEdit;
    private HwEditText passwordEdit;
    private HwTextView errorTipText;
    private LinearLayout errorTipLayout;
    private HwImageButton showPasswordButton;
    private HwButton saveButton;

    private HwToolbar toolbar;
    private HwScrollbarView scrollbar;

    /**
     * Starts false because the password field opens masked; only showPasswordClickListener flips
     * it.
     */
    private boolean passwordVisible = false;
    /**
     * Written by both watchers and seeded at the end of onCreate, so each watcher can see the
     * other field's state when deciding the save button.
     */
    private boolean hasUsername = false;
    private boolean hasPassword = false;

    /**
     * Returning false from onCreateActionMode cancels the selection action mode, so the password
     * field shows no copy, cut or paste menu.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hasUsername = s != null && s.length() != 0;
            int p_length = passwordEdit.getText().toString().length();
            boolean p_res = true;
            // The username watcher checks the password length itself instead of trusting
            // hasPassword, using the same 8 to 63 bounds as the password watcher; with a
            // 7-character password, typing a name still leaves save disabled.
            if (p_length < 8 || p_length > 63) {
                p_res = false;
            }
            saveButton.setEnabled(hasUsername && p_res);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // hasPassword only records that the field is non-empty; the length branches below
            // decide the button.
            hasPassword = passwordEdit.getText().toString().length() != 0;
            if (s == null) {
                errorTipLayout.setVisibility(View.GONE);
                saveButton.setEnabled(false);
            } else if (s.length() > 63) {
                errorTipLayout.setVisibility(View.VISIBLE);
                errorTipText.setText(getString(R.string.prompt_long));
                saveButton.setEnabled(false);
            } else if (s.length() < 8) {
                errorTipLayout.setVisibility(View.GONE);
                saveButton.setEnabled(false);
            } else {
                errorTipLayout.setVisibility(View.GONE);
                // Reached only for lengths 8 to 63, so here save depends just on whether a
                // username is present.
                boolean userNamePasswordLengthRight = hasUsername && hasPassword;
                saveButton.setEnabled(userNamePasswordLengthRight);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DataReport.reportMsg(32);
            finish();
        }
    };

    private OnClickListener saveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String userName = usernameEdit.getText().toString();
            String userPasswd = passwordEdit.getText().toString();
            // When both values equal the stored ones, the screen closes without calling
            // setUserInfo.
            if (userName.equals(userInfo.getName()) && userPasswd.equals(userInfo.getPath())) {
                ElneDorLog.debugLog(TAG, "UserInfo not changed, do nothing!");
                finish();
                return;
            }

            // Mode 3 is set when only the password differs, and mode 2 when only the name differs;
            // when both differ, the mode already on userInfo is kept.
            if (userName.equals(userInfo.getName())) {
                userInfo.setMode(3);
            } else if (userPasswd.equals(userInfo.getPath())) {
                userInfo.setMode(2);
            } else {
                ElneDorLog.debugLog(TAG, "userName and password are changed!");
            }

            DataReport.reportMsg(26);
            // Both fields are overwritten even if one is unchanged, then the whole object is
            // handed to the manager.
            userInfo.setName(userName);
            userInfo.setPath(userPasswd);
            adapter.setUserInfo(userInfo);
            ElneDorLog.debugLog(TAG, "HnSyncAdapter finished to setUserInfo");
            finish();
        }
    };

    private OnClickListener showPasswordClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (passwordVisible) {
                passwordVisible = false;
                showPasswordButton.setBackgroundResource(R.drawable.ic_public_password_unvisible);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordVisible = true;
                // Passes true here, since passwordVisible was set just above; the hide branch does
                // not call this.
                ShareUiUtils.setScreenSecurityFlag(getWindow(), passwordVisible);
                showPasswordButton.setBackgroundResource(R.drawable.ic_public_password_visible);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            }
            // Puts the cursor back at the end of the text after the transformation method is
            // switched.
            passwordEdit.setSelection(passwordEdit.getText().length());
        }
    };

    /**
     * Sets up the window and toolbar first. If the toolbar is missing or its theme cannot be
     * applied, the method returns before the manager is read and before any field or listener is
     * wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ElneDorLog.debugLog("ComputerAuthActivity", " onCreate");
        super.onCreate(savedInstanceState);
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        setContentView(R.layout.layout_settings_computer_verify);

        LayoutParamsEx params = new LayoutParamsEx(getWindow().getAttributes());
        params.addHwFlags(4096);
        params.addHwFlags(8192);

        toolbar = (HwToolbar)findViewById(R.id.hntoolbar);
        if (toolbar == null) {
            ElneDorLog.logError(TAG, " Layout HwToolbar is null");
            return;
        }
        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.hn_sync_auth_title);
        }

        ElneDorLog.debugLog(TAG, "invoke HnSyncAdapter");
        // userInfo must be non-null from here on, because its name and path are read for the
        // fields and the initial flags.
        adapter = SambaServerManager.getInstance(getApplicationContext());
        userInfo = adapter.getUserInfo();
        usernameEdit = (HwEditText)findViewById(R.id.username);
        passwordEdit = (HwEditText)findViewById(R.id.password);
        errorTipLayout = (LinearLayout)findViewById(R.id.error_tip_linear_layout);
        errorTipLayout.setVisibility(View.GONE);
        errorTipText = (HwTextView)findViewById(R.id.error_tip_text_view);

        saveButton = (HwButton)findViewById(R.id.save);
        // The texts are set before the watchers are attached, so the stored values do not run the
        // watchers, and the save button keeps its layout state until the user types.
        usernameEdit.setText(userInfo.getName());
        usernameEdit.setSelection(usernameEdit.getText().length());
        usernameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        usernameEdit.addTextChangedListener(usernameWatcher);
        passwordEdit.setText(userInfo.getPath());
        // Focus starts in the password field, with the cursor placed after the last stored
        // character.
        passwordEdit.requestFocus();
        passwordEdit.setSelection(userInfo.getPath().length());
        passwordEdit.setCustomSelectionActionModeCallback(actionModeCallback);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.addTextChangedListener(passwordWatcher);
        showPasswordButton = (HwImageButton)findViewById(R.id.show_password);
        showPasswordButton.setOnClickListener(showPasswordClickListener);

        HwTextView textView = (HwTextView)findViewById(R.id.prompt);
        // The prompt is filled with the same 8 and 63 bounds that the watchers enforce.
        textView.setText(String.format(getString(R.string.login_password), 8, 63));
        HwButton cancelButton = (HwButton)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelClickListener);
        saveButton.setOnClickListener(saveClickListener);

        // Add scroll bar
        HwScrollView edit_container =
                (HwScrollView)findViewById(R.id.edit_container);
        scrollbar = (HwScrollbarView)findViewById(R.id.computer_verify_scrollbar);
        HwScrollbarHelper.bindScrollView(edit_container, scrollbar);

        // 根据已保存的用户名和密码初始化状态
        String username = userInfo.getName();
        // Seeds the flags the watchers read, since the initial setText calls ran before the
        // watchers existed.
        hasUsername = username != null && username.length() != 0;
        String pwd = userInfo.getPath();
        hasPassword = pwd != null && pwd.length() != 0;
    }

    /**
     * The toolbar's up button closes the screen; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports through DataReport each time the screen becomes visible, not only on first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        DataReport.reportMsg(31);
    }
}
