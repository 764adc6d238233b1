/*
 * Desktop Swing front end that takes a user location and an input, both as dot-separated
 * three-word addresses, and shows ranked did-you-mean suggestions in a table. It also shows two
 * map images for whichever table row the mouse hovers over. The constructor builds the components,
 * loads the SDK, word lists, settings file and lookup data from the working directory and
 * classpath, and wires the four mode buttons. afterShow must run once the frame is visible, to
 * seed the fields, attach listeners and fill the table. Each edit to either text field and each
 * mode change reruns refreshSuggestions, which replaces the suggestion list that both the table
 * model and loadMaps read. Map images are downloaded over HTTP and kept in a bounded
 * least-recently-used cache keyed by URL.
 */
package com.elnevia.dym;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jgoodies.forms.layout.FormLayout;
import com.elnevia.LatLng;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.core.W3wSDK;
import com.elnevia.dym.reversegeocode.City;
import com.elnevia.words.GlobalWordList;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DYMGuiApp {

    /**
     * Maximum number of map images kept in mapCache; each hovered row needs two URLs, so roughly
     * the 50 most recently viewed rows stay cached.
     */
    private static final int cacheSize = 100;
    private JRadioButton anywhereRadioButton;
    private JRadioButton areaRadioButton;
    private JRadioButton countryRadioButton;
    private DidYouMean dym;
    private JPanel gui;
    private JTextField inputText;
    private JLabel leftMap;
    private JRadioButton originalRadioButton;
    private JTextPane output;
    private JTable outputTable;
    private JLabel rightMap;
    private JTextField userLocationText;
    /**
     * Position resolved from the user location field on the last successful refresh; loadMaps uses
     * it for the user marker.
     */
    private W3wPosition userPosition;
    private final ButtonGroup modeButtonGroup = new ButtonGroup();
    private final SuggestionTableModel model = new SuggestionTableModel();
    /**
     * Result of the last refreshSuggestions call; it is null whenever the user location or the
     * input is not a usable three-part address, and loadMaps indexes into it by table row.
     */
    private List<? extends IDYMSuggestion> suggestions = null;
    private final LinkedHashMap<String,ImageIcon> mapCache;
    private W3wSDK sdk;
    private DYMSettings settings;

    public DYMGuiApp() throws IOException, ClassNotFoundException {

        // The components must exist before the button group and listeners below refer to them.
        $$$setupUI$$$();

        // Access-ordered map that drops the least recently used map image once full
        mapCache = new LinkedHashMap<String, ImageIcon>(cacheSize + 1, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Checked after each put: when the 101st entry arrives the eldest is removed, so
                // the map holds at most 100 images after any put returns.
                return size() > cacheSize;
            }
        };

        // Its language code names both the extra word file and the city-name resource loaded
        // below.
        W3wLanguageEnum language = W3wLanguageEnum.PORTUGUESE;
        String languageCode = language.getLanguageCode();

        int[] relatedNos = ConstructTestDYM.loadRelatedNos(language);
        // Data paths are resolved against the working directory.
        sdk = new W3wSDK(System.getProperty("user.dir")+File.separator + "w3w-data");
        String wordsPath =  System.getProperty("user.dir")+ File.separator + "w3w-data" + File.separator + "words" + File.separator;
        GlobalWordList wordList = new GlobalWordList(false);
        wordList.addLanguage(wordsPath + "en.words", W3wLanguageEnum.ENGLISH);
        // English words are always added; the chosen language is added as well only when it
        // differs, so English is never loaded twice.
        if(language != W3wLanguageEnum.ENGLISH) {
            wordList.addLanguage(wordsPath + languageCode + ".words", language);
        }

        // Reads dym_settings.txt from the working directory; DYMSettings.loadSettings lists the
        // keys it needs, and a non-numeric value makes the number parsing there throw.
        settings = DYMSettings.loadSettings(SettingsMap.loadFrom("dym_settings.txt"));
        // kdtree.data is opened read-only from the working directory, while the countries list
        // comes from the classpath.
        dym = new DidYouMean(settings, sdk, language, wordList, relatedNos, new RandomAccessFile("kdtree.data", "r"),
                DYMGuiApp.class.getResourceAsStream("/countries10000.txt"));
        dym.loadCityNames(DYMGuiApp.class.getResourceAsStream("/cities10000."+languageCode + ".txt"));

        // Grouping makes the four mode buttons mutually exclusive; each listener then switches the
        // DidYouMean mode and reruns the search.
        modeButtonGroup.add(originalRadioButton);
        modeButtonGroup.add(areaRadioButton);
        modeButtonGroup.add(countryRadioButton);
        modeButtonGroup.add(anywhereRadioButton);

        originalRadioButton.addActionListener(new ModeButtonListener(DidYouMean.Mode.ORIGINAL_MODE));
        areaRadioButton.addActionListener(new ModeButtonListener(DidYouMean.Mode.AREA_MODE));
        countryRadioButton.addActionListener(new ModeButtonListener(DidYouMean.Mode.COUNTRY_MODE));
        anywhereRadioButton.addActionListener(new ModeButtonListener(DidYouMean.Mode.ANYWHERE_MODE));

    }

    /**
     * Seeds the fields, sizes the message area and map labels, sets up the table columns and hover
     * listener, then runs a first search. The sample input is set before the document listener is
     * attached, so that assignment alone does not trigger a search.
     */
    void afterShow() {

        inputText.setText("soon.yard.brains");
        // Selecting the sample text lets the first keystroke replace it.
        inputText.selectAll();
        inputText.requestFocusInWindow();
        // One listener serves both fields, so any insertion, removal or attribute change in either
        // field reruns the whole search.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshSuggestions();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshSuggestions();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshSuggestions();
            }
        };
        inputText.getDocument().addDocumentListener(documentListener);
        userLocationText.getDocument().addDocumentListener(documentListener);
        output.setText("");
        output.setPreferredSize(new Dimension(40,40));
        output.setMinimumSize(new Dimension(40, 40));
        // setSelected fires no ActionListener, so this only shows the button as chosen and leaves
        // dym's mode unchanged.
        originalRadioButton.setSelected(true);
        // Rebuilds the dotted form from the settings array, so the array needs at least three
        // entries; for example index, home and raft give index.home.raft. The field already has
        // its listener here, so this assignment runs a search.
        userLocationText.setText(String.format("%s.%s.%s", settings.userLocationW3w[0], settings.userLocationW3w[1], settings.userLocationW3w[2]));
        leftMap.setPreferredSize(new Dimension(500,500));
        leftMap.setMinimumSize(new Dimension(500,500));
        leftMap.setText("");
        rightMap.setPreferredSize(new Dimension(500,500));
        rightMap.setMinimumSize(new Dimension(500,500));
        rightMap.setText("");

        File homeDirectory = new File(System.getProperty("user.home"));

        // Column indices below follow SuggestionTableModel's order: the score is right-aligned and
        // the other four columns are centred.
        outputTable.setModel(model);
        DefaultTableCellRenderer centreRenderer = new DefaultTableCellRenderer();
        centreRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        TableColumnModel columnModel =outputTable.getColumnModel();
        columnModel.getColumn(0).setCellRenderer(rightRenderer);
        columnModel.getColumn(1).setCellRenderer(centreRenderer);
        columnModel.getColumn(2).setCellRenderer(centreRenderer);
        columnModel.getColumn(3).setCellRenderer(centreRenderer);
        columnModel.getColumn(4).setCellRenderer(centreRenderer);
        outputTable.setShowGrid(false);
        columnModel.getColumn(0).setPreferredWidth(10);
        columnModel.getColumn(1).setPreferredWidth(130);
        columnModel.getColumn(2).setPreferredWidth(40);
        columnModel.getColumn(3).setPreferredWidth(180);
        columnModel.getColumn(4).setPreferredWidth(10);

        // Maps follow mouse movement rather than clicks; rowAtPoint gives -1 below the last row,
        // and loadMaps ignores that.
        outputTable.addMouseMotionListener(new MouseAdapter(){
            @Override
            public void mouseMoved(MouseEvent e) {
                loadMaps(outputTable.rowAtPoint(e.getPoint()));
            }
        });

        // Runs a search with the seeded fields so the table is filled before any edit.
        refreshSuggestions();
    }

    /**
     * All data is loaded during construction, before any window appears; afterShow runs after
     * setVisible so that requestFocusInWindow acts on a showing window.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        JFrame frame = new JFrame("DidYouMean GUI");
        DYMGuiApp dymGuiApp = new DYMGuiApp();

        JPanel gui = dymGuiApp.gui;
        gui.setPreferredSize(new Dimension(1600, 500));
        frame.setContentPane(gui);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();

        frame.setVisible(true);

        dymGuiApp.afterShow();
    }

    /**
     * Resolves the user location first and stops with a message if it does not split into exactly
     * three parts or the SDK cannot convert it; only then is the input parsed. split drops
     * trailing empty strings, so "a.b.c." still counts as three parts while "a.b" and "a.b.c.d"
     * are rejected. On success the table model gets the new list and the message area is cleared.
     */
    private void refreshSuggestions() {
        // Cleared first, so any early return leaves loadMaps with nothing to show.
        suggestions = null;
        String[] userLocationParts = userLocationText.getText().split("[.]");
        if(userLocationParts.length == 3) {
            userPosition = sdk.convertW3WToPosition(userLocationParts);
            if(userPosition == null) {
                output.setText("Entered user location is not a valid w3w.");
                return;
            }
            // Updates the DidYouMean reference point before suggestionsFor is called, so that call
            // runs against this location.
            dym.setCurrentLocation(userPosition.getLat(), userPosition.getLng());
        }
        else {
            output.setText("Please enter a user location as a w3w.");
            return;
        }
        String[] parts = inputText.getText().split("[.]");
        if(parts.length == 3) {
            suggestions = dym.suggestionsFor(parts);
            model.setSuggestions(suggestions);
            output.setText("");
        }
        else
        {
            output.setText("Please enter a w3w.");
        }
    }

    /**
     * Builds two static map URLs for the hovered row. The left URL has no center or zoom and
     * carries one marker for the suggestion and one for the user, in different colours; the right
     * URL centres on the suggestion at zoom 13. %f always prints six decimals, so the same point
     * yields the same URL text and therefore the same cache key.
     */
    private void loadMaps(int row) {
        // The table may still show rows after the suggestions were cleared
        if (suggestions == null || row < 0 || row >= suggestions.size()) {
            return;
        }
        LatLng w3wLatlng = suggestions.get(row).getLatlng();
        String w3wLatlngString = String.format("%f,%f", w3wLatlng.getLat(), w3wLatlng.getLng());
        String userLatlngString = String.format("%f,%f", userPosition.getLat(), userPosition.getLng());
        try {
            // %%7C in the format string becomes %7C, the URL-encoded bar that separates a marker's
            // style from its position.
            String leftMapUrl = String.format("https://maps.googleapis.com/maps/api/staticmap?size=500x500&markers=color:0xEF4B41%%7C%s&markers=color:0x414BEF%%7C%s",w3wLatlngString, userLatlngString);
            leftMap.setIcon(retrieveGoogleMap(leftMapUrl));
            String rightMapUrl = String.format("https://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=13&size=500x500&markers=color:0xEF4B41%%7C%s", w3wLatlngString, w3wLatlngString);
            rightMap.setIcon(retrieveGoogleMap(rightMapUrl));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached icon for a URL or downloads, wraps and caches it. The URL is printed only
     * on a cache miss, so the console lists each actual fetch.
     */
    private ImageIcon retrieveGoogleMap(String mapUrl) throws IOException {
        if(mapCache.containsKey(mapUrl)) {
            return mapCache.get(mapUrl);
        }

        System.out.println();
        System.out.println(mapUrl);
        ImageIcon icon = new ImageIcon(ImageIO.read(new URL(mapUrl)));
        mapCache.put(mapUrl, icon);
        return icon;
    }

    /**
     * Binds one search mode to a radio button; a click sets that mode and reruns the search so the
     * table reflects it at once.
     */
    class ModeButtonListener implements ActionListener {

        final DidYouMean.Mode mode;
        ModeButtonListener(DidYouMean.Mode mode) {
            this.mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dym.setMode(mode);
            refreshSuggestions();
        }
    }
    /**
     * Read-only table view over the suggestion list; rows map one-to-one to list entries, and each
     * cell is formatted on demand from its suggestion.
     */
    class SuggestionTableModel extends AbstractTableModel {
        final String[] columnNames = new String[]{ "Score", "W3W" , "Distance", "Near",  "Country", "Button"};
        final Class[] columnClasses = new Class[]{String.class, String.class, String.class, String.class, String.class, Boolean.class};
        List<? extends IDYMSuggestion> suggestions = null;

        public void setSuggestions(List<? extends IDYMSuggestion> suggestions) {
            this.suggestions = suggestions;
            // Tells the JTable to requery the row count and every cell.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            // A null list shows as an empty table.
            return suggestions != null ? suggestions.size(): 0;
        }

        @Override
        public int getColumnCount() {
            return 6 -1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            IDYMSuggestion suggestion = suggestions.get(rowIndex);
            City nearestCity = suggestion.getNearestCity();
            switch (columnIndex) {
                // For example, a score of 12.34 shows as 12.3.
                case 0:  return String.format("%.1f",suggestion.getScore());
                case 1:  return String.format("%s.%s.%s",suggestion.getWords()[0],suggestion.getWords()[1],suggestion.getWords()[2]);
                // Divides by 1000 and rounds to a whole number, so a getDUser of 1500 gives 1.5,
                // shown as 2 km.
                case 2:  return String.format("%.0f km", suggestion.getDUser()/1000.0);
                // Suggestions without a nearest city show empty Near and Country cells.
                case 3: return nearestCity != null  ?  nearestCity.detailedName : "";
                case 4: return nearestCity != null ? nearestCity.cc: "";
                case 5: return Boolean.FALSE;
                default: return null;
            }
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            return columnClasses[columnIndex];
        }
    }

    /**
     * Builds the form's components and lays them out.
     */
    private void $$$setupUI$$$() {
        // The root grid bag places the left map in column 0, the two text fields across columns 1
        // and 2, the message area, table and mode buttons in column 2, the right map in column 3
        // and an empty panel in column 4.
        gui = new JPanel();
        gui.setLayout(new GridBagLayout());
        // Empty panel with weighty 1.0 across five rows that takes up spare vertical space.
        final JPanel _tmp = new JPanel();
        _tmp.setLayout(new FormLayout("fill:d:grow", ""));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.gridheight = 5;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gui.add(_tmp, gbc);
        final JScrollPane scrollPane1 = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gui.add(scrollPane1, gbc);
        outputTable = new JTable();
        scrollPane1.setViewportView(outputTable);
        final JPanel _tmp2 = new JPanel();
        _tmp2.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gui.add(_tmp2, gbc);
        userLocationText = new JTextField();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _tmp2.add(userLocationText, gbc);
        inputText = new JTextField();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _tmp2.add(inputText, gbc);
        final JLabel label1 = new JLabel();
        label1.setText("  User Location  ");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        _tmp2.add(label1, gbc);
        final JLabel label2 = new JLabel();
        label2.setText("Input");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        _tmp2.add(label2, gbc);
        leftMap = new JLabel();
        leftMap.setText("LeftMap");
        leftMap.setHorizontalAlignment(0);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 6;
        gbc.anchor = GridBagConstraints.WEST;
        gui.add(leftMap, gbc);
        rightMap = new JLabel();
        rightMap.setText("RightMap");
        rightMap.setHorizontalAlignment(0);
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.gridheight = 6;
        gbc.anchor = GridBagConstraints.WEST;
        gui.add(rightMap, gbc);
        output = new JTextPane();
        output.setFocusable(false);
        output.setMinimumSize(new Dimension(40, 25));
        output.setText("Test");
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gui.add(output, gbc);
        final JPanel _tmp3 = new JPanel();
        // A single row of four cells holds the mode buttons in the order Original, Area, Country,
        // Anywhere.
        _tmp3.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gui.add(_tmp3, gbc);
        originalRadioButton = new JRadioButton();
        originalRadioButton.setText("Original");
        _tmp3.add(originalRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        areaRadioButton = new JRadioButton();
        areaRadioButton.setText("Area");
        _tmp3.add(areaRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        countryRadioButton = new JRadioButton();
        countryRadioButton.setText("Country");
        _tmp3.add(countryRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        anywhereRadioButton = new JRadioButton();
        anywhereRadioButton.setText("Anywhere");
        _tmp3.add(anywhereRadioButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * Returns the root panel built by $$$setupUI$$$, the same panel main installs as the content
     * pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return gui;
    }

}
