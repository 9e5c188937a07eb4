package com.qcloud.hymud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qcloud.hymud.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs MainActivity in Robolectric and lets a person play it from a terminal (see
 * README). It only reads and taps the app's views. Not a test: surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayApp {
    private static final String END = "\u0000end";

    @Test
    public void play() throws Exception {
        final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException ignored) {
            }
            input.add(END);
        });
        stdin.setDaemon(true);
        stdin.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.content_list);
        ViewGroup pad = activity.findViewById(R.id.controller);
        EditText field = activity.findViewById(R.id.et_instruct);
        int printed = 0;
        String litShown = "";
        Dialog dialogShown = null;
        int loginStep = 0;
        long endAt = Long.MAX_VALUE;
        while (System.currentTimeMillis() < endAt && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

            RecyclerView.Adapter adapter = list.getAdapter();
            for (; printed < adapter.getItemCount(); printed++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, printed);
                System.out.println(((TextView) holder.itemView.findViewById(R.id.tv_content)).getText());
            }
            StringBuilder lit = new StringBuilder();
            for (int i = 0; i < pad.getChildCount(); i++) {
                View button = pad.getChildAt(i);
                Object tag = button.getTag(R.id.controller_instruct);
                if (tag != null && button.isEnabled() && button.getVisibility() == View.VISIBLE) {
                    lit.append(' ').append(tag);
                }
            }
            if (!lit.toString().equals(litShown)) {
                litShown = lit.toString();
                System.out.println("[pad lit:" + litShown + "]");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog = null;
            }
            boolean login = dialog != null && dialog.findViewById(R.id.btn_login) != null;
            if (dialog != dialogShown) {
                dialogShown = dialog;
                loginStep = 0;
                if (login) {
                    System.out.println("[login dialog: type the name, then the password]");
                } else if (dialog instanceof AlertDialog) {
                    AlertDialog error = (AlertDialog) dialog;
                    System.out.println("[connection-error dialog: :" + error.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                            + " or :" + error.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
                }
            }

            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            } else if (line.equals(END)) {
                endAt = System.currentTimeMillis() + 1000;
            } else if (login) {
                int[] steps = {R.id.et_user_name, R.id.et_pwd};
                ((EditText) dialog.findViewById(steps[loginStep])).setText(line);
                if (++loginStep == steps.length) {
                    dialog.findViewById(R.id.btn_login).performClick();
                }
            } else if (dialog instanceof AlertDialog && line.startsWith(":")) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button.getText().toString().equals(line.substring(1))) {
                        button.performClick();
                    }
                }
            } else if (line.startsWith(":")) {
                for (int i = 0; i < pad.getChildCount(); i++) {
                    if (line.substring(1).equals(pad.getChildAt(i).getTag(R.id.controller_instruct))) {
                        pad.getChildAt(i).performClick();
                    }
                }
            } else {
                field.setText(line);
                field.onEditorAction(EditorInfo.IME_ACTION_SEND);
            }
        }
    }
}
