/*
 * Drives the Swing window end to end: each test builds a fresh TtsSynthesizerApp on the event
 * thread with user.home pointed at a temporary folder. Components are found by type and state, not
 * by field, and buttons are clicked by their label text. One MockWebServer is shared by every
 * test, and its URL reaches the app through the tts.api.url property set before any app exists.
 * Each successful synthesis needs two queued responses: a JSON reply naming an audio URL, then the
 * audio bytes. Tests poll the log area for a completion line before checking requests and the
 * files saved into home.
 */
package com.zenmevik.tts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the window as main builds it, against a MockWebServer reached through tts.api.url. */
class TtsSynthesizerAppTest {

    /**
     * Fixed bytes served as the audio body; saved files are compared with them byte for byte.
     */
    private static final byte[] MP3 = {(byte) 0xFF, (byte) 0xFB, 0x10, 0x00};
    /**
     * Static, so one server outlives all tests; queued responses are served in order across tests,
     * so each test should use up what it enqueues.
     */
    private static final MockWebServer server = new MockWebServer();

    @TempDir
    Path home;
    private TtsSynthesizerApp app;

    @BeforeAll
    static void startServer() throws Exception {
        server.start();
        // Set once before any app is built; the /tts/convert path is what the batch test's request
        // filter matches.
        System.setProperty("tts.api.url", server.url("/tts/convert").toString());
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.shutdown();
    }

    @BeforeEach
    void createApp() throws Exception {
        // Each test gets a new empty home, so log and mp3 files from one test are not seen by
        // another.
        System.setProperty("user.home", home.toString());
        // Swing components are built on the event thread; a constructor failure surfaces as an
        // InvocationTargetException wrapping an IllegalStateException.
        app = onEdt(TtsSynthesizerApp::new);
    }

    @AfterEach
    void disposeApp() throws Exception {
        onEdt(() -> { app.dispose(); return null; });
    }

    @Test
    void startLoadsLanguagesAndSpeakersFromResources() throws Exception {
        // Takes the first combo box whose first item is a String as the language box; the speaker
        // box is then the first other combo box.
        JComboBox<?> languages = find(JComboBox.class, c -> c.getItemAt(0) instanceof String);
        JComboBox<?> speakers = find(JComboBox.class, c -> c != languages);
        assertEquals("英语 (English)", onEdt(languages::getSelectedItem));
        assertEquals("[男声 1 (Male 1), 女声 1 (Female 1), 男声 2 (Male 2), 女声 2 (Female 2)]", items(speakers));

        // The speaker list is read right after with no waiting, so the refill must happen inside
        // this selection call.
        onEdt(() -> { languages.setSelectedItem("中文 (Chinese)"); return null; });
        assertEquals("[男声 (Male), 女声 (Female)]", items(speakers));
        String log = onEdt(logArea()::getText);
        assertTrue(log.contains("Language 映射数据从资源文件加载成功") && log.contains("Speaker 映射数据从资源文件加载成功"), log);
    }

    @Test
    void typingUpdatesCharacterCount() throws Exception {
        onEdt(() -> { inputArea().setText("你好 TTS"); return null; });
        // Six because "你好 TTS" is two Chinese characters, a space and three letters; counting
        // UTF-8 bytes would give 10.
        assertEquals("字符数: 6", onEdt(find(JLabel.class, l -> l.getText().startsWith("字符数"))::getText));
    }

    @Test
    void switchingToBatchModeIsWrittenToLogFile() throws Exception {
        click("批量模式");
        // Read at once with no polling, so the mode-change line must already be in the file when
        // the click returns.
        String file = Files.readString(home.resolve("TtsSynthesizerApp.log"), StandardCharsets.UTF_8);
        assertTrue(file.contains("INFO: 模式切换为 [批量模式]"), file);
    }

    @Test
    void simpleModeSendsWholeTextAndSavesMp3() throws Exception {
        // Whole text goes out in one request, and the saved file is expected to be named
        // whole.mp3, matching the last segment of the audio URL.
        enqueueAudio("/audio/whole.mp3");
        String log = synthesize("hello world\nsecond line");

        HttpUrl url = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        // FREE, en and m1 are what the default English language and first male speaker are
        // expected to send.
        assertEquals("FREE", url.queryParameter("accessKey"));
        assertEquals("en", url.queryParameter("language"));
        assertEquals("m1", url.queryParameter("speaker"));
        // In simple mode the newline stays inside a single text parameter.
        assertEquals("hello world\nsecond line", url.queryParameter("text"));
        // The second request must be the download of the URL named in the JSON reply.
        assertEquals("/audio/whole.mp3", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertArrayEquals(MP3, Files.readAllBytes(home.resolve("whole.mp3")));
        assertTrue(log.contains("SUCCESS:"), log);
        assertTrue(Files.readString(home.resolve("TtsSynthesizerApp.log")).contains("SUCCESS:"));
    }

    @Test
    void batchModeSendsOneRequestPerNonBlankLine() throws Exception {
        click("批量模式");
        enqueueAudio("/audio/a.mp3");
        enqueueAudio("/audio/b.mp3");
        // "a\n \nb " gives two requests: the whitespace-only line is skipped and the trailing
        // space of "b " is dropped.
        synthesize("a\n \nb ");

        List<String> texts = new ArrayList<>();
        // Two conversions plus two downloads; filtering on the path keeps the check independent of
        // how they interleave.
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request.getPath().startsWith("/tts/convert")) {
                texts.add(request.getRequestUrl().queryParameter("text"));
            }
        }
        assertEquals(List.of("a", "b"), texts);
        // Files are numbered by sent line, so "b" on the third input line still gets 0002.
        assertArrayEquals(MP3, Files.readAllBytes(home.resolve("0001-a.mp3")));
        assertArrayEquals(MP3, Files.readAllBytes(home.resolve("0002-b.mp3")));
    }

    @Test
    void refusedRunsSaveNothing() throws Exception {
        // Baseline taken because the shared server counts requests from earlier tests.
        int before = server.getRequestCount();
        // Spaces and a newline count as empty text, so the run is refused before any request.
        onEdt(() -> { inputArea().setText("  \n "); click("合成 (Synthesize)"); return null; });
        waitForLog("错误: 文本输入、语言或朗读者选择不能为空！");
        assertEquals(before, server.getRequestCount());

        // The 401 reply still carries an audio URL, so this checks that the non-zero code alone
        // stops the download and the save.
        server.enqueue(new MockResponse().setBody("{\"code\": 401, \"message\": \"账号无效\", \"audio\": \"" + server.url("/audio/x.mp3") + "\"}"));
        String log = synthesize("hello");
        // Consumes the conversion request so a later test's takeRequest does not receive it.
        server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(log.contains("ERROR: TTS 接口返回错误: 账号无效"), log);
        try (var files = Files.list(home)) {
            assertFalse(files.anyMatch(p -> p.toString().endsWith(".mp3")));
        }
    }

    @Test
    void browseChoosesSaveFolder() throws Exception {
        File chosen = Files.createDirectory(home.resolve("out")).toFile();
        // invokeLater rather than onEdt: the chooser is modal, so invokeAndWait would block until
        // it closed.
        SwingUtilities.invokeLater(() -> click("浏览"));
        JFileChooser dialog = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Skips the main window and looks for a chooser inside any other showing window.
                if (w.isShowing() && w != app) {
                    List<JFileChooser> found = new ArrayList<>();
                    collect(w, JFileChooser.class, c -> true, found);
                    if (!found.isEmpty()) return found.get(0);
                }
            }
            return null;
        }, chooser -> chooser != null);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, dialog.getFileSelectionMode());
        // Approving closes the modal dialog, letting the queued click finish and fill the folder
        // field.
        onEdt(() -> { dialog.setSelectedFile(chosen); dialog.approveSelection(); return null; });
        // The first read-only text field is taken as the save folder field.
        JTextField folder = find(JTextField.class, f -> !f.isEditable());
        assertEquals(chosen.getAbsolutePath(), onEdt(folder::getText));
    }

    private void enqueueAudio(String path) {
        // The audio URL points back at this server, so the app's download is answered by the next
        // queued response.
        server.enqueue(new MockResponse().setBody("{\"code\": 0, \"audio\": \"" + server.url(path) + "\"}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(MP3)));
    }

    private String synthesize(String text) throws Exception {
        onEdt(() -> { inputArea().setText(text); click("合成 (Synthesize)"); return null; });
        return waitForLog("--- 合成任务完成 ---");
    }

    private String waitForLog(String line) throws Exception {
        return waitFor(logArea()::getText, log -> log.contains(line));
    }

    /** Reads on the event thread every 100 ms, for up to 10 s, until done accepts the value. */
    private static <T> T waitFor(Callable<T> read, Predicate<T> done) throws Exception {
        T value = null;
        // A null read never ends the loop; after 100 tries the last value, possibly null, is
        // returned and the caller's assertion reports the timeout.
        for (int i = 0; i < 100 && (value == null || !done.test(value)); i++) {
            Thread.sleep(100);
            value = onEdt(read);
        }
        return value;
    }

    private void click(String text) {
        // Exact label match; find throws IndexOutOfBoundsException when no button has that text.
        find(AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }

    private JTextArea inputArea() {
        // The input area is the first editable text area; logArea takes the first read-only one.
        return find(JTextArea.class, JTextArea::isEditable);
    }

    private JTextArea logArea() {
        return find(JTextArea.class, a -> !a.isEditable());
    }

    private static String items(JComboBox<?> box) throws Exception {
        return onEdt(() -> {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
            return items.toString();
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Component> T find(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // Searches only inside the app frame, depth-first in component order, and the first match
        // wins.
        collect(app, type, c -> test.test((T) c), found);
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> void collect(Container parent, Class<T> type, Predicate<Component> test, List<T> found) {
        for (Component c : parent.getComponents()) {
            // The component is tested before its children, so a container precedes anything it
            // holds.
            if (type.isInstance(c) && test.test(c)) found.add((T) c);
            if (c instanceof Container) collect((Container) c, type, test, found);
        }
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // Checked exceptions cannot leave a Runnable, so they are wrapped; invokeAndWait
                // rethrows this inside an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }
}
