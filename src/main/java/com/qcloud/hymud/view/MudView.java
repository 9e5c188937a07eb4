/*
 * Screen-side contract: append text lines, set the instruct string, show login or connection-error
 * dialogs, report running.
 */
package com.qcloud.hymud.view;

import java.util.ArrayList;

public interface MudView {

    void addContents(ArrayList<CharSequence> contents);

    void setInstruct(String instruct);

    void showLoginDialog();

    void showConnectErrorDialog();

    boolean isRunning();
}
