/*
 * Robolectric tests drive MainActivity against a real loopback ServerSocket that plays the game
 * server. Each test binds the port in listen(), then start() or accept() takes the app's
 * connection and consumes the empty line the app sends first. Tests then push GBK bytes with
 * serverSends and read the app's lines with readLine. Socket I/O runs on real threads while the UI
 * runs on Robolectric's paused main looper, so the helpers alternate real sleeps with idling the
 * looper. listen must run before start, and start before any readLine or serverSends.
 */
package com.qcloud.hymud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.qcloud.hymud.ui.MainActivity;
import com.qcloud.hymud.widget.ControllerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs MainActivity against the test's own game server on 127.0.0.1:1863. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text is encoded and decoded here in GBK, so the Chinese assertions pass only if the app uses
     * the same charset.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Prefix of the ANSI colour sequences sent below, such as ESC[31m and ESC[0m.
     */
    private static final String ESC = "\u001B";

    /**
     * A new socket is bound for each test, and close() closes it again.
     */
    private ServerSocket server;
    /**
     * Stays null until accept() runs, which connectErrorDialogReconnectsAndExits relies on.
     */
    private Socket peer;
    private BufferedReader fromApp;
    private MainActivity activity;

    @Before
    public void listen() throws IOException {
        // Reuse must be set before bind so the port can be bound again straight after the previous
        // test closed it.
        server = new ServerSocket();
        server.setReuseAddress(true);
        // accept() throws SocketTimeoutException after 5 s instead of hanging when the app never
        // connects.
        server.setSoTimeout(5000);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1863));
    }

    @After
    public void close() throws Exception {
        // Tests whose app never connected leave peer null.
        if (peer != null) {
            peer.close();
        }
        server.close();
        // lets the app hear of the closed connection now, so it cannot reach the next test's server
        Thread.sleep(100);
        // Runs the disconnect callbacks the app has posted, so the app settles before the next
        // test binds the same port.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity, accepts its connection and reads the bare Enter it sends. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept();
    }

    private void accept() throws Exception {
        // Blocks for up to the server's 5 s timeout.
        peer = server.accept();
        peer.setSoTimeout(5000);
        fromApp = new BufferedReader(new InputStreamReader(peer.getInputStream(), GBK));
        // Every connection opens with an empty line from the app; consuming it here leaves later
        // readLine calls with only the commands a test expects.
        assertEquals("", readLine());
    }

    private String readLine() throws Exception {
        final String[] line = new String[1];
        // Reading blocks, and blocking this thread would also stall the main looper that the app
        // posts its work to, so a helper thread reads while waitUntil keeps idling the looper.
        Thread reader = new Thread(() -> {
            try {
                // On a read error, including the 5 s socket timeout, line[0] stays null and the
                // caller's assertEquals fails.
                line[0] = fromApp.readLine();
            } catch (IOException ignored) {
            }
        });
        reader.start();
        waitUntil(() -> !reader.isAlive());
        return line[0];
    }

    /** Sends each fragment in its own write, as the game's server does. */
    private void serverSends(String... fragments) throws Exception {
        for (String fragment : fragments) {
            peer.getOutputStream().write(fragment.getBytes(GBK));
            peer.getOutputStream().flush();
            // The pause makes it likely that the app reads each fragment separately, which lets a
            // colour change be split across reads.
            Thread.sleep(40);
        }
    }

    /** Runs the main looper, its clock roughly keeping pace, until done holds. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s, so app
        // timers fire roughly when real time says they would.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more, and the test fails if it never came true.
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long millis) throws InterruptedException {
        // The real pause is always 50 ms, whatever millis is. The looper clock then jumps by
        // millis at once, so idle(2500) fires 2.5 s of timers and idle(0) runs only tasks that are
        // already due.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the rows that the content list shows. */
    private List<CharSequence> rows() {
        RecyclerView list = activity.findViewById(R.id.content_list);
        // RecyclerView creates child views only on layout. A fixed 1000 by 10000 pixel box is tall
        // enough to hold every row these tests produce.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText());
        }
        return rows;
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as none, so waitUntil(() -> dialog() != null)
        // waits for one that is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View padButton(String instruct) {
        ControllerLayout pad = activity.findViewById(R.id.controller);
        for (int i = 0; i < pad.getChildCount(); i++) {
            // Pad buttons are found by the command stored in their controller_instruct tag. An
            // unknown command fails with that command as the message.
            if (instruct.equals(pad.getChildAt(i).getTag(R.id.controller_instruct))) {
                return pad.getChildAt(i);
            }
        }
        throw new AssertionError(instruct);
    }

    private void type(String command) {
        EditText field = activity.findViewById(R.id.et_instruct);
        field.setText(command);
        // Acts like pressing send on the soft keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void startConnectsSendsEnterAndShowsLoginDialog() throws Exception {
        start();
        waitUntil(() -> dialog() != null);
        assertTrue(dialog().findViewById(R.id.et_user_name) instanceof EditText);
        assertTrue(dialog().findViewById(R.id.et_pwd) instanceof EditText);
        assertEquals("登录", ((TextView) dialog().findViewById(R.id.btn_login)).getText().toString());
        View pad = activity.findViewById(R.id.controller);
        // The pad must have been laid out and be square.
        assertTrue(pad.getWidth() > 0);
        assertEquals(pad.getWidth(), pad.getHeight());
    }

    @Test
    public void loginChecksFieldsSendsBothAndIsRememberedNextTime() throws Exception {
        start();
        waitUntil(() -> dialog() != null);
        Dialog login = dialog();
        EditText name = login.findViewById(R.id.et_user_name);
        EditText pwd = login.findViewById(R.id.et_pwd);
        View button = login.findViewById(R.id.btn_login);

        // Blank fields are checked in order, name first and then password, and the dialog stays
        // open after each refusal.
        button.performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        name.setText("hero");
        button.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());

        pwd.setText("secret");
        button.performClick();
        // Name and password go out as two separate lines.
        assertEquals("hero", readLine());
        assertEquals("secret", readLine());
        waitUntil(() -> rows().size() == 2);
        assertEquals("hero", rows().get(0).toString());
        // The echoed password shows as asterisks, six of them for this six-character password.
        assertEquals("******", rows().get(1).toString());
        assertFalse(login.isShowing());

        peer.close();
        // A second activity on a fresh connection must offer a new dialog, prefilled with the
        // saved name and password.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept();
        waitUntil(() -> dialog() != null && dialog() != login);
        assertEquals("hero", ((EditText) dialog().findViewById(R.id.et_user_name)).getText().toString());
        assertEquals("secret", ((EditText) dialog().findViewById(R.id.et_pwd)).getText().toString());
    }

    @Test
    public void serverFragmentsBecomeColouredRowsWithoutBanner() throws Exception {
        start();
        // Counts rows announced through insert notifications, so the test can check that each row
        // was inserted rather than the list being reloaded.
        final int[] inserted = new int[1];
        ((RecyclerView) activity.findViewById(R.id.content_list)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        inserted[0] += itemCount;
                    }
                });
        // The banner line must be dropped. Red starts in one fragment and its reset comes in the
        // next, so two rows result: "红" and "色 文字".
        serverSends(ESC + "[33mBest view with 800 * 600\r\n",
                ESC + "[31m红",
                "色" + ESC + "[0m 文字\r\n",
                "欢迎光临\r\n");
        waitUntil(() -> rows().size() == 3);
        List<CharSequence> rows = rows();
        assertEquals("红", rows.get(0).toString().trim());
        assertEquals("色 文字", rows.get(1).toString().trim());
        assertEquals("欢迎光临", rows.get(2).toString().trim());
        // Both coloured rows carry one red span over their first character, because the colour
        // carries into the second fragment until ESC[0m.
        for (int i = 0; i < 2; i++) {
            Spanned row = (Spanned) rows.get(i);
            ForegroundColorSpan[] spans = row.getSpans(0, row.length(), ForegroundColorSpan.class);
            assertEquals(1, spans.length);
            // The span colour expected for code 31.
            assertEquals(0xFFFF5555, spans[0].getForegroundColor());
            assertEquals(0, row.getSpanStart(spans[0]));
            assertEquals(1, row.getSpanEnd(spans[0]));
        }
        Spanned plain = (Spanned) rows.get(2);
        assertEquals(0, plain.getSpans(0, plain.length(), ForegroundColorSpan.class).length);
        // Three rows arrived through three insertions, one row each.
        assertEquals(3, inserted[0]);
    }

    @Test
    public void typedCommandIsShownSentAndCleared() throws Exception {
        start();
        type("look");
        assertEquals("look", readLine());
        waitUntil(() -> rows().size() == 1);
        assertEquals("look", rows().get(0).toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_instruct)).getText().toString());
        // An empty command still sends a bare line but adds no row.
        type("");
        assertEquals("", readLine());
        assertEquals(1, rows().size());
    }

    @Test
    public void exitsLineLightsPadAndButtonsSendTheirCommands() throws Exception {
        start();
        // The exits line names two arrows, north and northeast, and two labels, up and westup.
        serverSends("\u001B[36m这里明显的出口是 north、northeast、up 和 westup。\u001B[0m\r\n");
        waitUntil(() -> padButton("north").isEnabled());
        // A later non-exit line must leave the pad as it is.
        serverSends("什么？\r\n");
        idle(200);
        String[] arrows = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        for (String arrow : arrows) {
            // Listed arrows are enabled at full alpha, and the others are disabled at 0.25.
            boolean lit = arrow.equals("north") || arrow.equals("northeast");
            assertEquals(arrow, lit, padButton(arrow).isEnabled());
            assertEquals(arrow, lit ? 1f : 0.25f, padButton(arrow).getAlpha(), 0.001f);
        }
        String[] labels = {"up", "northdown", "eastup", "out", "eastdown", "southdown",
                "down", "southup", "westdown", "enter", "northup", "westup"};
        for (String label : labels) {
            // Listed labels are visible, and the others are GONE.
            boolean lit = label.equals("up") || label.equals("westup");
            assertEquals(label, lit ? View.VISIBLE : View.GONE, padButton(label).getVisibility());
        }
        assertEquals("西上", ((TextView) padButton("westup")).getText().toString());
        assertEquals("北上", ((TextView) padButton("northup")).getText().toString());
        // westup is expected to be drawn rotated by -60 degrees.
        assertEquals(-60f, padButton("westup").getRotation(), 0f);

        padButton("north").performClick();
        assertEquals("north", readLine());
        padButton("westup").performClick();
        assertEquals("westup", readLine());
        // look is sent even though it is not an exit.
        padButton("look").performClick();
        assertEquals("look", readLine());
    }

    @Test
    public void padFadesAndDragMovesItToTheNearerSideWithoutTap() throws Exception {
        start();
        ControllerLayout pad = activity.findViewById(R.id.controller);
        // After 2.5 s without touches the pad has faded to 0.25 alpha.
        idle(2500);
        assertEquals(0.25f, pad.getAlpha(), 0.001f);

        float startX = pad.getX();
        float startY = pad.getY();
        View look = padButton("look");
        float x = look.getX() + look.getWidth() / 2f;
        float y = look.getY() + look.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Touching the pad brings it back to full alpha at once.
        assertEquals(1f, pad.getAlpha(), 0.001f);
        // Drags the pad 10 px past the left edge. With startX 700, for example, dx is -710.
        float dx = -startX - 10;
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + 40, 0));
        idle(500);
        // On release the pad ends on the nearer, left side at x 0, while y keeps the 40 px drag.
        assertEquals(0f, pad.getX(), 0.5f);
        assertEquals(startY + 40, pad.getY(), 0.5f);

        // Had the drag counted as a tap on look, the next line read would be "look" and not
        // "done".
        type("done");
        assertEquals("done", readLine());
    }

    @Test
    public void connectErrorDialogReconnectsAndExits() throws Exception {
        // With the port closed the app's connect fails, which should bring up the error dialog.
        server.close();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> dialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) dialog();
        assertEquals("退出", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("重连", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The port must be listening again before reconnect is pressed, or the new attempt would
        // fail too.
        listen();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handler that was posted to the looper.
        idle(0);
        accept();
        assertFalse(error.isShowing());

        peer.close();
        server.close();
        // Losing the connection shows the same dialog instance again.
        waitUntil(error::isShowing);
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The looper clock is not advanced, so the second press comes well within the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyedActivityClosesTheConnectionAndDoesNotReconnect() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        accept();
        controller.pause().stop().destroy();
        // -1 means end of stream: destroying the activity closed its socket.
        assertEquals(-1, peer.getInputStream().read());
        idle(1000);
        // No new connection may arrive within 500 ms, and the SocketTimeoutException is the
        // passing outcome.
        server.setSoTimeout(500);
        try {
            server.accept().close();
            fail("reconnected after destroy");
        } catch (SocketTimeoutException expected) {
        }
    }
}
