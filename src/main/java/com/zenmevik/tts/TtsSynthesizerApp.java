/*
 * Builds a Swing window that sends text to a remote text-to-speech HTTP service and saves the
 * returned MP3 audio in a chosen directory. The constructor loads language and speaker tables from
 * two JSON classpath resources, lays out the controls and fills the speaker list for the
 * preselected language. Pressing the synthesize button checks the inputs on the event thread. A
 * background thread then sends either one request for the whole text or one request per non-blank
 * line, and each reply that names an audio URL is downloaded before the next request. Messages
 * pass through appendToLog, which queues them onto the log area, and writeLogToFile, which appends
 * them to a log file in the same output directory.
 */
package com.zenmevik.tts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文本转语音（TTS）合成工具应用程序。
 * <p>
 * 提供多种语言和发音人选择，并支持简单模式（全篇合成）和
 * 批量模式（按行合成多个文件），支持通过持久 HTTP 客户端进行文件下载。
 */
public class TtsSynthesizerApp extends JFrame {

    /**
     * Chooses how synthesizeAction splits the input: SIMPLE sends the trimmed text as one request,
     * and BATCH sends each non-blank trimmed line as its own request.
     */
    private enum Mode {
        SIMPLE, BATCH
    }

    /**
     * The radio button listeners write this field on the event thread, and the worker thread in
     * synthesizeAction reads it. It starts as SIMPLE to match the preselected radio button.
     */
    private Mode currentMode = Mode.SIMPLE;

    // --- UI 组件声明 ---
    private JTextArea inputTextArea;
    /**
     * Shows the current character count and is refreshed by the document listener on every edit.
     */
    private JLabel charCountLabel;
    private JTextField accessKeyField;
    private JComboBox<String> languageComboBox;
    private JComboBox<SpeakerItem> speakerComboBox;
    /**
     * Holds the output directory for both the MP3 files and the log file. It is not editable, so
     * the user changes it only through selectDirectory.
     */
    private JTextField directoryField;
    private JButton synthesizeButton;
    private JTextArea logTextArea;
    private JRadioButton simpleModeRadio;
    private JRadioButton batchModeRadio;

    // --- 内部数据类 ---
    private static class SpeakerItem {
        /**
         * Label shown in the speaker combo box, which displays items through toString.
         */
        private final String displayName;
        /**
         * Speaker code sent as the speaker query parameter. An empty value marks the placeholder
         * entry that updateSpeakers adds for a language with no speakers, and synthesizeAction
         * refuses to run with it.
         */
        private final String value;

        public SpeakerItem(String displayName, String value) {
            this.displayName = displayName;
            this.value = value;
        }

        public String getValue() { return value; }

        /**
         * Returns the display name to be shown in the combo box.
         */
        @Override
        public String toString() { return displayName; }
    }

    /**
     * One client serves both the TTS requests and the MP3 downloads, so they share its connection
     * pool. Every call on it is made synchronously on the worker thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient(); // 持久 HTTP 客户端
    private final ObjectMapper objectMapper = new ObjectMapper();

    // API 基础 URL
    private static final String API_BASE_URL = System.getProperty("tts.api.url", "https://speech-portal.example/tts/convert");
    // 输出文件名时间戳格式
    private static final DateTimeFormatter FILENAME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    // 语言映射文件名
    private static final String LANGUAGE_MAP_FILE = "language_map.json";
    // 发音人映射文件名
    private static final String SPEAKER_MAP_FILE = "speaker_map.json";

    // 自定义字体
    private static final Font UI_FONT = new Font("Microsoft YaHei", Font.BOLD, 14);

    // 显示名称与语言代码的映射
    private final Map<String, String> LANGUAGES = new LinkedHashMap<>();
    // 语言代码 -> [SpeakerItem 列表] 的映射
    private Map<String, List<SpeakerItem>> speakerMap = new HashMap<>();

    /**
     * TtsSynthesizerApp 类的构造函数。
     * 初始化数据映射、设置主窗口属性以及创建所有 UI 组件。
     */
    public TtsSynthesizerApp() {
        // Both tables must be loaded before the layout code below builds the language combo box
        // from LANGUAGES. These loaders log while directoryField is still null, so writeLogToFile
        // skips the file. Their queued appends run after this constructor returns, because the
        // constructor itself runs on the event thread.
        initializeLanguages();
        initializeSpeakerMap(); // 初始化发音人映射

        // --- 主窗口属性 ---
        setTitle("TTS 文本转语音合成工具");
        // Closing the window ends the JVM, along with any synthesis thread still running.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        Container contentPane = getContentPane();
        // The 10-pixel gaps separate the control panel, the log panel and the link panel.
        contentPane.setLayout(new BorderLayout(10, 10));

        // --- 控制面板（顶部区域） ---
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for every cell, and add copies it. Settings such as
        // fill, weightx and gridwidth therefore carry over to later cells until changed. For
        // example, the HORIZONTAL fill set for the access key field still applies to the language
        // and speaker combo boxes.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Incremented after each use, so every row below lands on the next grid line.
        int row = 0;

        // 行 0: 模式选择
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel modeLabel = new JLabel("模式 (Mode):");
        applyUiFont(modeLabel);
        controlPanel.add(modeLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        simpleModeRadio = new JRadioButton("简单模式", true);
        batchModeRadio = new JRadioButton("批量模式", false);
        applyUiFont(simpleModeRadio);
        applyUiFont(batchModeRadio);
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(simpleModeRadio);
        modeGroup.add(batchModeRadio);

        // The worker reads currentMode once, when a run starts. Requests and downloads go by
        // their line number, so switching during a run takes effect with the next run.
        simpleModeRadio.addActionListener(e -> {
            currentMode = Mode.SIMPLE;
            String logContent = appendToLog("INFO: 模式切换为 [简单模式] (一次请求发送全部文本)");
            writeLogToFile(logContent);
        });

        batchModeRadio.addActionListener(e -> {
            currentMode = Mode.BATCH;
            String logContent = appendToLog("INFO: 模式切换为 [批量模式] (按行分隔，每行一次请求)");
            writeLogToFile(logContent);
        });

        radioPanel.add(simpleModeRadio);
        radioPanel.add(batchModeRadio);
        controlPanel.add(radioPanel, gbc);

        gbc.gridx = 2;
        // Empty labels fill the third column in rows that have no extra control, which keeps the
        // grid three columns wide.
        controlPanel.add(new JLabel(""), gbc);

        // 行 1: 文本输入区域
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel textLabel = new JLabel("文本 (Text):");
        applyUiFont(textLabel);
        controlPanel.add(textLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        inputTextArea = new JTextArea(3, 30);
        applyUiFont(inputTextArea);
        inputTextArea.setLineWrap(true);

        JScrollPane textScrollPane = new JScrollPane(inputTextArea);

        // Sizes the text box to six lines of UI_FONT. With a 19-pixel line height, for example,
        // the scroll pane is 114 pixels tall and keeps that height as its minimum.
        int preferredHeight = inputTextArea.getFontMetrics(UI_FONT).getHeight() * 6;
        textScrollPane.setPreferredSize(new Dimension(300, preferredHeight));
        textScrollPane.setMinimumSize(new Dimension(200, preferredHeight));

        controlPanel.add(textScrollPane, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        charCountLabel = new JLabel("字符数: 0");
        applyUiFont(charCountLabel);
        // The fixed size stops the label from changing width as the count grows and shifting the
        // text box.
        charCountLabel.setPreferredSize(new Dimension(80, 20));
        controlPanel.add(charCountLabel, gbc);

        // All three callbacks recount, so typing, deleting and pasting all refresh the label.
        inputTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateCharCount(); }
            @Override public void removeUpdate(DocumentEvent e) { updateCharCount(); }
            @Override public void changedUpdate(DocumentEvent e) { updateCharCount(); }
        });

        // 行 2: 账号
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel accessKeyLabel = new JLabel("账号 (AccessKey):");
        applyUiFont(accessKeyLabel);
        controlPanel.add(accessKeyLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Prefilled with a default key. The value is trimmed in synthesizeAction and URL-encoded
        // before it is sent.
        accessKeyField = new JTextField("FREE", 15);
        applyUiFont(accessKeyField);
        controlPanel.add(accessKeyField, gbc);

        gbc.gridx = 2;
        controlPanel.add(new JLabel(""), gbc);

        // 行 3: 语言选择
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel languageLabel = new JLabel("语言 (Language):");
        applyUiFont(languageLabel);
        controlPanel.add(languageLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // The items are the LANGUAGES keys in map order. The language code for a selection is
        // looked up again in LANGUAGES whenever it is needed.
        languageComboBox = new JComboBox<>(LANGUAGES.keySet().toArray(new String[0]));
        applyUiFont(languageComboBox);

        // Falls back to the first entry when the English display name is absent. With an empty map
        // nothing is selected, and later lookups yield null.
        if (LANGUAGES.containsKey("英语 (English)")) {
            languageComboBox.setSelectedItem("英语 (English)");
        } else {
            if (languageComboBox.getItemCount() > 0) {
                languageComboBox.setSelectedIndex(0);
            }
        }

        // Attached after the initial selection, so setSelectedItem above cannot call
        // updateSpeakers before speakerComboBox exists.
        languageComboBox.addActionListener(e -> updateSpeakers());

        controlPanel.add(languageComboBox, gbc);
        gbc.gridx = 2;
        controlPanel.add(new JLabel(""), gbc);

        // 行 4: 朗读者选择
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel speakerLabel = new JLabel("朗读者 (Speaker):");
        applyUiFont(speakerLabel);
        controlPanel.add(speakerLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        speakerComboBox = new JComboBox<>();
        applyUiFont(speakerComboBox);
        controlPanel.add(speakerComboBox, gbc);
        gbc.gridx = 2;
        controlPanel.add(new JLabel(""), gbc);

        // 行 5: 保存目录和选择按钮
        gbc.gridy = row++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        JLabel dirLabel = new JLabel("保存目录:");
        applyUiFont(dirLabel);
        controlPanel.add(dirLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // Starts at the user's home directory, so the log file and the downloads have an existing
        // target before the user browses.
        directoryField = new JTextField(System.getProperty("user.home"));
        applyUiFont(directoryField);
        directoryField.setEditable(false);
        controlPanel.add(directoryField, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        JButton browseButton = new JButton("浏览");
        applyUiFont(browseButton);
        browseButton.addActionListener(e -> selectDirectory());
        controlPanel.add(browseButton, gbc);

        // 行 6: 合成按钮
        gbc.gridy = row++;
        gbc.gridx = 0;
        // Spans all three columns. gridwidth is not reset because this is the last cell added to
        // the grid.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        synthesizeButton = new JButton("合成 (Synthesize)");
        applyUiFont(synthesizeButton);
        synthesizeButton.addActionListener(this::synthesizeAction);
        controlPanel.add(synthesizeButton, gbc);

        contentPane.add(controlPanel, BorderLayout.NORTH);

        // --- 日志输出区域（中部区域） ---
        logTextArea = new JTextArea();
        applyUiFont(logTextArea);
        logTextArea.setEditable(false);
        logTextArea.setBackground(new Color(240, 240, 240));
        JScrollPane logScrollPane = new JScrollPane(logTextArea);

        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createTitledBorder("日志输出 (Log Output)"));
        logPanel.setPreferredSize(new Dimension(550, 200));
        logPanel.add(logScrollPane, BorderLayout.CENTER);
        contentPane.add(logPanel, BorderLayout.CENTER);

        // --- 底部链接区域 ---
        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.Y_AXIS));
        linkPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        JLabel websiteLabel = new JLabel("<html>网站：<a href=\"https://speech-portal.example/\">https://speech-portal.example/</a></html>");
        applyUiFont(websiteLabel);
        websiteLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        websiteLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Opens the site in the default browser when the desktop supports browsing. Otherwise, or
        // when the call throws, an error goes to both the area and the file.
        websiteLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(new URI("https://speech-portal.example/"));
                    } else {
                        String logContent = appendToLog("ERROR: 当前系统不支持自动打开浏览器。请手动访问网址。");
                        writeLogToFile(logContent);
                    }
                } catch (Exception ex) {
                    String logContent = appendToLog("ERROR: 打开链接失败: " + ex.getMessage());
                    writeLogToFile(logContent);
                }
            }
        });

        JLabel contactLabel = new JLabel("购买账号请联系微信 12300000000");
        applyUiFont(contactLabel);
        contactLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        linkPanel.add(websiteLabel);
        linkPanel.add(contactLabel);
        contentPane.add(linkPanel, BorderLayout.SOUTH);

        // pack sizes the window from the preferred sizes, including the fixed ones set above,
        // before the window is centered on screen.
        pack();
        setLocationRelativeTo(null);

        // Fills the speaker list for the preselected language, because the combo box listener was
        // not yet attached when that selection was made.
        updateSpeakers();
    }

    /**
     * 从资源文件 language_map.json 加载显示名称与语言代码的映射。
     */
    private void initializeLanguages() {
        // Loaded through the class loader, so the name is resolved from the classpath root. The
        // JSON must be an object mapping display names to language codes, and a missing file
        // leaves LANGUAGES empty.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(LANGUAGE_MAP_FILE)) {
            if (is == null) {
                System.err.println("错误：未找到资源文件: " + LANGUAGE_MAP_FILE + "。请确保文件在 src/main/resources 目录下。");
                return;
            }

            JsonNode rootNode = objectMapper.readTree(is);
            Iterator<Map.Entry<String, JsonNode>> fields = rootNode.fields();

            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String chineseName = field.getKey();
                // asText turns non-string values into text instead of rejecting them.
                String languageCode = field.getValue().asText();
                LANGUAGES.put(chineseName, languageCode);
            }
            String logContent = appendToLog("INFO: Language 映射数据从资源文件加载成功。");
            writeLogToFile(logContent);
        } catch (IOException e) {
            // readTree parses the whole stream before any entry is put, so a parse failure leaves
            // the map empty.
            System.err.println("错误：加载或解析 Language 映射 JSON 失败: " + e.getMessage());
        }
    }

    /**
     * 从资源文件 speaker_map.json 加载语言代码到发音人列表的映射。
     */
    private void initializeSpeakerMap() {
        // Expects an object keyed by language code, where each value is an array of objects with
        // displayName and value fields.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(SPEAKER_MAP_FILE)) {
            if (is == null) {
                System.err.println("错误：未找到资源文件: " + SPEAKER_MAP_FILE + "。请确保文件在 src/main/resources 目录下。");
                speakerMap = new HashMap<>();
                return;
            }

            JsonNode rootNode = objectMapper.readTree(is);
            Iterator<Map.Entry<String, JsonNode>> fields = rootNode.fields();

            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String languageKey = field.getKey();
                JsonNode speakersArray = field.getValue();

                List<SpeakerItem> speakerList = new ArrayList<>();
                // A value that is not an array yields an empty list, which updateSpeakers treats
                // the same as a missing language.
                if (speakersArray.isArray()) {
                    for (JsonNode speakerNode : speakersArray) {
                        String displayName = speakerNode.path("displayName").asText();
                        String value = speakerNode.path("value").asText();
                        // Entries with a missing or empty value are dropped, since the empty value
                        // is reserved for the placeholder. A missing displayName becomes an empty
                        // label.
                        if (!value.isEmpty()) {
                            speakerList.add(new SpeakerItem(displayName, value));
                        }
                    }
                }
                speakerMap.put(languageKey, speakerList);
            }
            String logContent = appendToLog("INFO: Speaker 映射数据从资源文件加载成功。");
            writeLogToFile(logContent);
        } catch (IOException e) {
            System.err.println("错误：加载或解析 Speaker 映射 JSON 失败: " + e.getMessage());
            // On a parse error the map is replaced with an empty one. Every language then shows
            // only the placeholder speaker, and synthesis is refused.
            speakerMap = new HashMap<>();
        }
    }

    /**
     * 更新朗读者下拉框，基于当前选定的语言。
     */
    private void updateSpeakers() {
        // Maps the displayed name back to its code. speakerMap is keyed by code, so the values in
        // the language file must match the keys in the speaker file.
        String selectedDisplayLanguage = (String) languageComboBox.getSelectedItem();
        String languageParam = LANGUAGES.get(selectedDisplayLanguage);

        if (languageParam == null) {
            // With no selection or an unknown name, the speaker list is left unchanged.
            return;
        }

        List<SpeakerItem> speakers = speakerMap.get(languageParam);

        // A fresh model replaces the old one, so no speakers from the previous language remain.
        // The first element added becomes the selection.
        DefaultComboBoxModel<SpeakerItem> model = new DefaultComboBoxModel<>();
        if (speakers != null && !speakers.isEmpty()) {
            for (SpeakerItem speaker : speakers) {
                model.addElement(speaker);
            }
        } else {
            // A placeholder with an empty value; synthesizeAction checks for that value and stops
            // before sending any request.
            model.addElement(new SpeakerItem("无可用朗读者", ""));
        }
        speakerComboBox.setModel(model);
    }

    private void applyUiFont(JComponent component) {
        component.setFont(UI_FONT);
    }

    /**
     * 打开一个目录选择对话框。
     */
    private void selectDirectory() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Blocks until the modal dialog closes. On cancel the field keeps its previous directory.
        int result = fileChooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            directoryField.setText(selectedFile.getAbsolutePath());
        }
    }

    /**
     * 更新字符计数标签。
     */
    private void updateCharCount() {
        // Counts the UTF-16 chars of the whole text, line breaks included, so "ab\ncd" shows 5.
        int count = inputTextArea.getText().length();
        charCountLabel.setText("字符数: " + count);
    }

    /**
     * 将日志内容追加到指定目录下的 TtsSynthesizerApp.log 文件中。
     * @param logContent 要写入的日志内容字符串。
     */
    private void writeLogToFile(String logContent) {
        // During construction the table loaders log before this field exists. Those messages are
        // shown in the area but not written to the file.
        if (directoryField == null) return; // 防止初始化错误导致的空指针异常

        String dirPath = directoryField.getText();
        if (dirPath.isEmpty()) {
            appendToLog("警告: 未指定日志目录，跳过文件写入。");
            return;
        }

        File logDir = new File(dirPath);
        // The directory must already exist, because nothing here creates it.
        if (!logDir.exists() || !logDir.isDirectory()) {
            appendToLog("错误: 指定的日志目录无效或不存在，无法写入。");
            return;
        }

        String fileName = "TtsSynthesizerApp.log";
        File logFile = new File(logDir, fileName);

        // Opens the file in append mode with UTF-8 and closes it after each message, so every call
        // adds to the end of the same file across runs.
        try (FileWriter writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
            // logContent 已经包含了换行符，直接写入
            writer.write(logContent);
            // This confirmation and the error below go only to the log area. Status lines here are
            // never passed back to writeLogToFile, so one write never triggers another.
            appendToLog("INFO: 日志已成功保存到: " + logFile.getAbsolutePath());
        } catch (IOException ex) {
            appendToLog("ERROR: 写入日志文件失败！" + ex.getMessage());
        }
    }

    /**
     * 使用 OkHttpClient 同步下载文件（MP3 音频）。
     */
    private void downloadFile(String fileUrl, String directoryPath, String originalText, int lineNumber) {
        // Runs on the worker thread, and every message is posted through invokeLater, so area and
        // file writes happen on the event thread. In simple mode lineNumber is -1, so these
        // messages read "[行 0]".
        File dir = new File(directoryPath);
        if (!dir.exists() || !dir.isDirectory()) {
            SwingUtilities.invokeLater(() -> {
                String logContent = appendToLog("ERROR: [行 " + (lineNumber + 1) + "] 保存目录无效或不存在，无法下载 MP3。");
                writeLogToFile(logContent);
            });
            return;
        }

        Request downloadRequest = new Request.Builder().url(fileUrl).build();

        // The download runs synchronously, so in batch mode the next line's request waits until
        // this file is saved.
        try (Response response = httpClient.newCall(downloadRequest).execute()) {

            // Any non-2xx status ends the download without creating a file.
            if (!response.isSuccessful()) {
                SwingUtilities.invokeLater(() -> {
                    String logContent = appendToLog("ERROR: [行 " + (lineNumber + 1) + "] MP3 下载请求失败! 响应码: " + response.code());
                    writeLogToFile(logContent);
                });
                return;
            }

            String fileName;
            try {
                URL url = new URL(fileUrl);
                String path = url.getPath();
                // Takes the last path segment, so "/audio/x/abc.mp3" gives "abc.mp3". A path
                // ending in "/" gives an empty name, which fails the .mp3 check and falls back to
                // a generated name.
                fileName = path.substring(path.lastIndexOf('/') + 1);
                if (!fileName.toLowerCase().endsWith(".mp3")) {
                    // The fallback name comes from the current time in yyyyMMdd_HHmmss form.
                    fileName = "TTS_" + LocalDateTime.now().format(FILENAME_FORMATTER) + ".mp3";
                }
            } catch (Exception e) {
                fileName = "TTS_" + LocalDateTime.now().format(FILENAME_FORMATTER) + ".mp3";
            }

            if (lineNumber >= 0) {
                // Batch files get a four-digit, one-based prefix, so index 2 saved as "abc.mp3"
                // becomes "0003-abc.mp3" and the files sort in line order. Simple mode (-1) keeps
                // the bare name.
                fileName = String.format("%04d-%s", lineNumber + 1, fileName);
            }

            Path targetPath = Paths.get(directoryPath, fileName);

            try (ResponseBody body = response.body(); InputStream inputStream = body.byteStream()) {

                // Streams the body straight to disk and replaces any file of the same name.
                Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);

                SwingUtilities.invokeLater(() -> {
                    String logContent = appendToLog("SUCCESS: [行 " + (lineNumber + 1) + "] MP3 文件已保存到: " + targetPath.toAbsolutePath());
                    writeLogToFile(logContent);
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> {
                    String logContent = appendToLog("ERROR: [行 " + (lineNumber + 1) + "] 保存 MP3 文件时发生异常！" + ex.getMessage());
                    writeLogToFile(logContent);
                });
            }
        } catch (IOException ex) {
            // Covers network failures of the download call itself, as opposed to failures while
            // saving the file.
            SwingUtilities.invokeLater(() -> {
                String logContent = appendToLog("ERROR: [行 " + (lineNumber + 1) + "] MP3 下载请求失败！" + ex.getMessage());
                writeLogToFile(logContent);
            });
        }
    }

    /**
     * 同步发送 TTS 请求并处理音频下载。
     * 在 Worker 线程中运行。
     *
     * @param text 要合成的文本。
     * @param sessionLog 用于收集请求日志的 StringBuilder（不在此处写入文件）。
     * @return true 表示请求成功（或服务器返回的错误信息），false 表示客户端异常。
     */
    private boolean sendTtsRequestSync(String text, String accessKey, String languageParam, String speakerValue, int lineNumber, StringBuilder sessionLog) {
        // Batch lines are tagged with their one-based number, so index 0 gives "[行 1] ". Simple
        // mode uses no tag.
        String prefix = (lineNumber >= 0) ? "[行 " + (lineNumber + 1) + "] " : "";

        try {
            // URLEncoder form-encodes the text: spaces become + and non-ASCII characters become
            // UTF-8 percent escapes.
            String encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8);
            String requestUrl = String.format("%s?accessKey=%s&language=%s&speaker=%s&text=%s",
                    API_BASE_URL,
                    URLEncoder.encode(accessKey, StandardCharsets.UTF_8),
                    languageParam, speakerValue, encodedText);

            // Messages appended to sessionLog appear in the area at once but reach the log file
            // only when the whole run ends.
            sessionLog.append(appendToLog(prefix + "正在发送请求..."));
            // Only simple mode logs the URL, and there the key is shown as ***.
            if (lineNumber < 0) {
                // 日志中隐藏 accessKey
                String maskedUrl = String.format("%s?accessKey=%s&language=%s&speaker=%s&text=%s",
                        API_BASE_URL, "***", languageParam, speakerValue, encodedText);
                sessionLog.append(appendToLog(prefix + "URL: " + maskedUrl));
            }

            Request request = new Request.Builder().url(requestUrl).get().build();

            try (Response response = httpClient.newCall(request).execute()) {
                // The body can be consumed only once, so it is read into a string here and reused
                // for logging and parsing.
                String responseBody = response.body() != null ? response.body().string() : "No response body.";

                // 记录状态码到 sessionLog
                sessionLog.append(appendToLog(prefix + "Response Code: " + response.code()));
                if (lineNumber < 0) {
                    // The full reply body is logged in simple mode only.
                    sessionLog.append(appendToLog("\n--- API 响应内容 ---\n" + responseBody));
                }

                // Only 5xx statuses are thrown. A 4xx reply still goes on to JSON parsing, so the
                // service's own code and message can be reported.
                if (!response.isSuccessful() && response.code() >= 500) {
                    throw new IOException("Server error: HTTP " + response.code());
                }

                // A body that is not JSON makes readTree throw an IOException subtype, which the
                // catch below reports as a failure on this side.
                JsonNode rootNode = objectMapper.readTree(responseBody);
                // A missing code field reads as 0 and a missing audio field reads as "", so
                // success depends on a non-empty audio URL.
                int code = rootNode.path("code").asInt();
                String audioUrl = rootNode.path("audio").asText();

                // On success the download finishes inside this call before it returns, so the
                // worker runs one request-and-download per line, in order.
                if (code == 0 && audioUrl != null && !audioUrl.isEmpty()) {
                    // 实时写入成功日志
                    String logContent = appendToLog(prefix + "INFO: 解析成功，开始下载 MP3 文件...");
                    writeLogToFile(logContent);
                    downloadFile(audioUrl, directoryField.getText(), text, lineNumber);
                    return true;
                } else {
                    String message = rootNode.path("message").asText("未知错误");
                    // 实时写入错误日志
                    String logContent = appendToLog(prefix + "ERROR: TTS 接口返回错误: " + message + " (文本: " + text.substring(0, Math.min(20, text.length())) + "...)");
                    writeLogToFile(logContent);
                    return true;
                }
            } catch (IOException ex) {
                // 客户端异常，保留在 sessionLog 批量输出
                String errMsg = appendToLog(prefix + "ERROR: TTS 请求失败！\n" + ex.getMessage());
                // Handles network errors, 5xx replies and unparseable bodies. The message goes to
                // sessionLog, so it reaches the file only at the end of the run.
                sessionLog.append(errMsg);
                return false;
            }
        } catch (Exception ex) {
            // 客户端异常，保留在 sessionLog 批量输出
            String errMsg = appendToLog(prefix + "ERROR: 构建请求时发生异常！\n" + ex.getMessage());
            // Catches everything else, such as an IllegalArgumentException from the request
            // builder for a malformed URL. That includes a bad audio URL, since downloadFile
            // builds its request outside its own try block.
            sessionLog.append(errMsg);
            return false;
        }
    }

    /**
     * 点击“合成”按钮时的操作。
     */
    private void synthesizeAction(ActionEvent e) {
        // Stays disabled until the worker's final invokeLater re-enables it, so the button starts
        // only one run at a time. Each early return below also re-enables it.
        synthesizeButton.setEnabled(false);
        // Clears only the on-screen log; the log file keeps growing.
        logTextArea.setText("");

        // The text, key, language and speaker are read here on the event thread and captured by
        // the worker, so edits made during a run do not change them.
        String fullText = inputTextArea.getText();
        String accessKey = accessKeyField.getText().trim();
        String selectedDisplayLanguage = (String) languageComboBox.getSelectedItem();
        String languageParam = LANGUAGES.get(selectedDisplayLanguage);
        SpeakerItem selectedSpeakerItem = (SpeakerItem) speakerComboBox.getSelectedItem();

        // These checks run before any thread starts. Blank text, no language or no speaker each
        // log an error and re-enable the button.
        if (fullText.trim().isEmpty() || languageParam == null || selectedSpeakerItem == null) {
            String logContent = appendToLog("错误: 文本输入、语言或朗读者选择不能为空！");
            writeLogToFile(logContent);
            synthesizeButton.setEnabled(true);
            return;
        }

        String speakerValue = selectedSpeakerItem.getValue();
        // Catches the placeholder entry that updateSpeakers adds for a language without speakers.
        if (speakerValue.isEmpty()) {
            String logContent = appendToLog("错误: 当前语言无可用朗读者。");
            writeLogToFile(logContent);
            synthesizeButton.setEnabled(true);
            return;
        }

        // The requests and downloads run on a plain background thread so the window stays
        // responsive. The thread ends after the last line.
        new Thread(() -> {
            boolean overallSuccess = true;
            StringBuilder sessionLog = new StringBuilder();

            if (currentMode == Mode.SIMPLE) {
                String text = fullText.trim();

                if (text.isEmpty()) {
                    String logContent = appendToLog("错误: 简单模式下，文本内容不能为空。");
                    writeLogToFile(logContent);
                    overallSuccess = false;
                } else {
                    String logContent = appendToLog("--- 启动简单模式合成 (总字符数: " + text.length() + ") ---");
                    writeLogToFile(logContent);
                    sendTtsRequestSync(text, accessKey, languageParam, speakerValue, -1, sessionLog);
                }

            } else { // BATCH Mode
                List<String> lines = new ArrayList<>();
                // Splits on LF or CRLF, drops blank lines and trims the rest, so numbering counts
                // only kept lines. For "a\n\n b" the lines are "a" and "b", and b's file gets the
                // prefix 0002.
                String[] rawLines = fullText.split("\\r?\\n");

                for (String line : rawLines) {
                    String trimmedLine = line.trim();
                    if (!trimmedLine.isEmpty()) {
                        lines.add(trimmedLine);
                    }
                }

                if (lines.isEmpty()) {
                    String logContent = appendToLog("错误: 批量模式下，未找到有效文本行。");
                    writeLogToFile(logContent);
                    overallSuccess = false;
                } else {
                    String logContent = appendToLog("--- 启动批量模式合成 (总行数: " + lines.size() + ") ---");
                    writeLogToFile(logContent);

                    // Lines are sent strictly one after another. A failed line is logged, and the
                    // loop goes on to the next one.
                    for (int i = 0; i < lines.size(); i++) {
                        String lineText = lines.get(i);
                        sendTtsRequestSync(lineText, accessKey, languageParam, speakerValue, i, sessionLog);
                    }
                }
            }

            // Queued after every message the worker has already posted. The session log is flushed
            // and the button re-enabled only after those messages appear.
            SwingUtilities.invokeLater(() -> {
                // 批量写入会话日志
                writeLogToFile(sessionLog.toString());
                synthesizeButton.setEnabled(true);
                String logContent = appendToLog("--- 合成任务完成 ---");
                writeLogToFile(logContent);
            });

        }).start();
    }

    /**
     * 将消息追加到 JTextArea（UI 日志）并返回格式化后的消息字符串。
     * @param message 要追加的消息。
     * @return 实际写入日志文件的日志内容（包含换行符）。
     */
    private String appendToLog(String message) {
        // The newline is added once here, so the same string serves both the area and the file
        // without further changes.
        String formattedMessage = message + "\n";
        // Also works from the worker thread, because the append is posted to the event thread.
        // Moving the caret to the end keeps the newest line in view.
        SwingUtilities.invokeLater(() -> {
            logTextArea.append(formattedMessage);
            logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
        });
        // Returns right away, before the text has actually been appended.
        return formattedMessage;
    }

    /**
     * 启动 GUI 和 TTS 客户端的主入口点。
     */
    public static void main(String[] args) {
        // These defaults are set before any component is created, so dialogs such as the file
        // chooser use this font. Components given UI_FONT through applyUiFont override it.
        final Font defaultFont = new Font("Microsoft YaHei", Font.PLAIN, 12);
        try {
            UIManager.put("FileChooser.fileNameFont", defaultFont);
            UIManager.put("FileChooser.folderNameFont", defaultFont);
            UIManager.put("FileChooser.listViewFont", defaultFont);
            UIManager.put("Button.font", defaultFont);
            UIManager.put("Label.font", defaultFont);
            UIManager.put("ComboBox.font", defaultFont);
            UIManager.put("List.font", defaultFont);
            UIManager.put("TextField.font", defaultFont);
            UIManager.put("TextPane.font", defaultFont);
            UIManager.put("TextArea.font", defaultFont);
            UIManager.put("TitledBorder.font", defaultFont);
            UIManager.put("Table.font", defaultFont);
            UIManager.put("TableHeader.font", defaultFont);
            UIManager.put("Panel.font", defaultFont);

        } catch (Exception e) {
            System.err.println("设置 UIManager 字体失败: " + e.getMessage());
        }

        // The window is built on the event thread. The log appends queued by the constructor
        // therefore run after it finishes, when logTextArea already exists.
        SwingUtilities.invokeLater(() -> {
            if (!Desktop.isDesktopSupported()) {
                System.err.println("警告: 当前环境不支持 Java Desktop API，链接可能无法自动打开。");
            }
            new TtsSynthesizerApp().setVisible(true);
        });
    }
}
