/*
 * Hosts the game screen: a RecyclerView of server output, a text box for typed commands and a
 * ControllerLayout of command buttons. It also serves as the MudView that the socket client calls
 * back into. onCreate builds the views before creating MudSocketClient, which starts connecting at
 * once. From then on the client opens the login and connection-error dialogs and feeds rows
 * through addContents. isRunning is set after that construction and cleared in onDestroy before
 * disconnecting, and the client checks it before reconnecting or showing dialogs. New output
 * scrolls into view only while the list is already at its last row.
 */
package com.qcloud.hymud.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qcloud.hymud.R;
import com.qcloud.hymud.adapter.ContentAdapter;
import com.qcloud.hymud.socket.MudSocketClient;
import com.qcloud.hymud.utils.SharedPrefUtils;
import com.qcloud.hymud.view.MudView;
import com.qcloud.hymud.widget.ControllerLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements MudView {

    private FrameLayout mContainer;
    private RecyclerView mContentList;
    private EditText mEtInstruct;
    private ControllerLayout mController;
    private ContentAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Starts true so the first output scrolls into view; the scroll listener updates it
     * afterwards.
     */
    private boolean isBottom = true;

    /**
     * Each dialog is built on first use and only reshown later, so repeated calls from the client
     * never stack copies.
     */
    private AlertDialog mConnectErrorDialog,mLoginDialog;

    private MudSocketClient mSocketClient;
    private static final String USER_NAME = "user_name";
    private static final String PWD = "";

    private boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // initView runs first because creating the client starts the connection, and its callbacks
        // use the adapter, list and controller.
        mSocketClient = new MudSocketClient(getString(R.string.server_host), 1863, this);
        isRunning = true;
    }

    private void initView() {
        mContainer = findViewById(R.id.fl_container);
        mContentList = findViewById(R.id.content_list);
        mEtInstruct = findViewById(R.id.et_instruct);
        mController = findViewById(R.id.controller);

        mController.setContainer(mContainer);
        mController.setOnInstructClickListener(new ControllerLayout.OnInstructClickListener() {
            @Override
            public void onInstruct(String instruct) {
                mSocketClient.send(instruct);
            }
        });

        mEtInstruct.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the keyboard's send action or a hardware Enter key-down; any
                // other action returns false and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String ins = mEtInstruct.getText().toString();
                    // Non-empty text is echoed as a row, sent and then cleared from the box; an
                    // empty entry still sends an empty line to the server.
                    if (ins.length() > 0) {
                        mAdapter.addContent(ins);
                        mSocketClient.send(ins);
                        mEtInstruct.setText("");
                    } else {
                        mSocketClient.send("");
                    }
                    return true;
                }
                return false;
            }
        });

        mAdapter = new ContentAdapter(this);
        mLayoutManager = new LinearLayoutManager(this);

        mContentList.setLayoutManager(mLayoutManager);
        mContentList.setAdapter(mAdapter);
        mContentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Recomputed on each scroll state change: with 10 rows it is true only when row 9
                // is the last visible item.
                isBottom = mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1;
            }
        });
    }

    @Override
    public void addContents(ArrayList<CharSequence> contents) {
        // Ignores rows that arrive before initView has created the adapter and list.
        if (mAdapter != null && mContentList != null) {
            mAdapter.addContents(contents);
            if (isBottom) {
                // Jumps to the newest row only when the user was already at the bottom, so
                // scrolling back to read earlier output is not interrupted.
                mContentList.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void showConnectErrorDialog() {
        if (mConnectErrorDialog == null) {
            mConnectErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("连接失败")
                    .setMessage("无法连接到服务器")
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("重连", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The client resets its retry counter before showing this dialog, so
                            // this manual connect is followed by another full round of automatic
                            // retries if it fails.
                            mSocketClient.connect();
                            dialog.cancel();
                        }
                    }).show();
        } else if (!mConnectErrorDialog.isShowing()) {
            mConnectErrorDialog.show();
        }
    }

    @Override
    public void showLoginDialog() {
        if (mLoginDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
            mLoginDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(view)
                    .show();
            final EditText etUserName = view.findViewById(R.id.et_user_name);
            final EditText etPwd = view.findViewById(R.id.et_pwd);
            TextView btnLogin = view.findViewById(R.id.btn_login);

            // The fields are prefilled from values saved by the last successful submit.
            etUserName.setText(SharedPrefUtils.getString(this,USER_NAME));
            etPwd.setText(SharedPrefUtils.getString(this,PWD));

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login(etUserName.getText().toString(), etPwd.getText().toString());
                }

                // Credentials are sent and saved, and the dialog closed, only when both fields are
                // non-empty. Otherwise a toast names the first empty field and the dialog stays
                // open.
                private void login(String user, String pwd) {
                    if (user != null && user.length() > 0) {
                        if (pwd != null && pwd.length() > 0) {
                            mSocketClient.login(user, pwd);
                            SharedPrefUtils.setString(MainActivity.this, USER_NAME, user);
                            SharedPrefUtils.setString(MainActivity.this, PWD, pwd);
                            mLoginDialog.cancel();
                        }else {
                            Toast.makeText(MainActivity.this,"请输入密码",Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(MainActivity.this,"请输入用户名",Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (!mLoginDialog.isShowing()) {
            mLoginDialog.show();
        }
    }

    @Override
    public void setInstruct(String instruct) {
        mController.setInstruct(instruct);
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before disconnecting, so the disconnect callback and any pending delayed
        // reconnect see the screen as stopped, and neither reconnects nor opens a dialog.
        isRunning = false;
        mSocketClient.disconnect();
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at zero makes the first
     * press always show the toast.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms of the toast finishes the screen. Presses at t
            // and t+1500 exit, while presses at t and t+2500 just show the toast again and restart
            // the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
