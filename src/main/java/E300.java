/*
 * Loads a pipe-separated table of up to 500 records from a bundled resource at start-up, then lets
 * the user search it by case-insensitive substring and page through the matches one at a time.
 * startApp shows a splash, clears the record array, parses the database and only then builds the
 * forms. The search state (query, matchCount, recordNumber, currentIndex) is shared by
 * commandAction, countMatches, advanceToMatch and showRecord. Find resets and counts; each step
 * moves currentIndex forward to the next match until recordNumber reaches matchCount.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class E300 extends MIDlet implements CommandListener, ItemStateListener {
    Display display;
    Form mainForm, splashForm, resultForm;
    TextField searchField;
    StringItem nameItem, infoItem, remarksItem;
    ImageItem imageItem;
    Image splashImage;
    Command exitCommand, findCommand, moreCommand, menuCommand;

    String query;
    int matchCount;
    int recordNumber;
    int currentIndex;
    int recordTotal;
    /**
     * Each row holds, by its use in showRecord, a label in column 0, the text in column 1, the
     * letter codes for describeCodes in column 2 and remarks in column 3; rows are filled in file
     * order by parseDatabase.
     */
    String records[][] = new String[500][4];
    String spare[][] = new String [20][2];

    public void buildUi() {
        exitCommand = new Command("Exit", Command.EXIT, 1);
        findCommand = new Command("Find", Command.SCREEN, 1);
        moreCommand = new Command("More", Command.SCREEN, 1);
        menuCommand = new Command("Menu", Command.BACK, 1);

        mainForm = new Form("E300");
        // Uses splashImage, so loadImage must already have run; startApp loads it before calling
        // buildUi.
        imageItem = new ImageItem("",splashImage,ImageItem.LAYOUT_CENTER,"");
        searchField = new TextField("Enter the 'E' index or name (or a part)", "", 100, TextField.ANY);
        mainForm.append(searchField);
        mainForm.append(imageItem);
        mainForm.addCommand(exitCommand);
        mainForm.addCommand(findCommand);

        resultForm = new Form("Result");
        nameItem = new StringItem("","");
        infoItem = new StringItem("","");
        remarksItem = new StringItem("","");
        resultForm.append(nameItem);
        resultForm.append(infoItem);
        resultForm.append(remarksItem);
        resultForm.addCommand(menuCommand);
        resultForm.addCommand(moreCommand);

        mainForm.setItemStateListener(this);
        mainForm.setCommandListener(this);
        resultForm.setItemStateListener(this);
        resultForm.setCommandListener(this);
    }

    public void showMainForm() {
        display.setCurrent(mainForm);
    }

    public void showResultForm() {
        display.setCurrent(resultForm);
    }

    /**
     * Each recognised letter appends one line and other characters are ignored. For example, "AD"
     * yields "Possible animal origin" then "DANGEROUS", and a repeated letter repeats its line.
     */
    public String describeCodes(String s) {
        String out = "";
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case 'A': out += "Possible animal origin\n"; break;
                case 'C': out += "Cancerogenic\n"; break;
                case 'D': out += "DANGEROUS\n"; break;
                case 'G': out += "Possible genetic modification\n"; break;
                case 'H': out += "High cholesterol levels\n"; break;
                case 'L': out += "Possible allergic reaction\n"; break;
                case 'S': out += "Skin disorders\n"; break;
                case 'U': out += "Upset and stomach disorders\n"; break;
                case 'X': out += "VERY DANGEROUS\n"; break;
            }
        }
        return out;
    }

    public void showRecord() {
        // After the second of five matches this reads "Rec 2/5"; recordNumber is 1-based because
        // advanceToMatch increments it before each display.
        resultForm.setTitle("Rec " + recordNumber + "/" + matchCount);
        // currentIndex is -1 after resetSearch; in that state only the title is updated.
        if (currentIndex >= 0 && currentIndex < recordTotal) {
            nameItem.setLabel(records[currentIndex][0] + " : ");
            nameItem.setText(records[currentIndex][1]);

            infoItem.setLabel("- Info : ");
            if (records[currentIndex][2].length() == 0) {
                infoItem.setText("No info to be dangerous.");
            } else {
                infoItem.setText(describeCodes(records[currentIndex][2]));
            }
            remarksItem.setLabel("- Remarks : ");

            // A remark of one character or fewer is treated as empty.
            if (records[currentIndex][3].length() <=1) {
                remarksItem.setText("None");
            } else {
                remarksItem.setText(records[currentIndex][3]);
            }
        }
    }

    public void startApp() {
        display = Display.getDisplay(this);

        splashForm = new Form("E300");
        splashImage = loadImage("splash.png");
        splashForm.append(splashImage);
        display.setCurrent(splashForm);

        // parseDatabase appends characters to the existing cell strings, so every cell must start
        // as "" rather than null.
        clearRecords();
        // On failure the MIDlet ends here, before buildUi, so no form other than the splash ever
        // exists.
        if (!loadDatabase()) {
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        buildUi();
        resetSearch();
        display.setCurrent(mainForm);
    }

    public void resetSearch() {
        recordNumber = 0;
        matchCount = 0;
        // Starting at -1 makes the first advanceToMatch scan from row 0.
        currentIndex = -1;
        query = "";
    }

    public boolean matchesRecord(int i) {
        // The bound of 500 matches the row count of records.
        if (i < recordTotal && i < 500) {
            String name = records[i][0].toLowerCase();
            String text = records[i][1].toLowerCase();

            // query is lowercased in commandAction, so the match is case-insensitive on both
            // sides. An empty query matches every row, since indexOf("") returns 0.
            if (name.indexOf(query) >= 0 || text.indexOf(query) >= 0) {
                return true;
            }
        }
        return false;
    }

    public void countMatches() {
        matchCount = 0;
        for (int i = 0; i < recordTotal; i++) {
            if (matchesRecord(i)) {
                matchCount++;
            }
        }
    }

    public void advanceToMatch() {
        // If no later row matches, currentIndex and recordNumber stay unchanged.
        for (int i = currentIndex + 1; i < recordTotal; i++) {
            if (matchesRecord(i)) {
                currentIndex = i;
                recordNumber++;
                return;
            }
        }
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}

    public void itemStateChanged(Item item) {}

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == findCommand) {
            resetSearch();
            query = searchField.getString().toLowerCase();
            countMatches();
            // A positive count guarantees that advanceToMatch finds a row, so showRecord always
            // has a valid index here.
            if (matchCount > 0) {
                showResultForm();
                advanceToMatch();
                showRecord();
            } else {
                searchField.setString("NO RESULTS");
            }
        } else if (c == moreCommand) {
            // Once the last match has been shown (recordNumber equals matchCount), More clears the
            // search and returns to the main form.
            if (recordNumber < matchCount) {
                advanceToMatch();
                showRecord();
            } else {
                resetSearch();
                showMainForm();
            }
        } else if (c == menuCommand) {
            resetSearch();
            showMainForm();
        }
    }
    private void clearRecords() {
        for (int i = 0; i < 500; i++) {
            records[i][0] = "";
            records[i][1] = "";
            records[i][2] = "";
            records[i][3] = "";
        }
        for (int i = 0; i < 20; i++) {
            spare[i][0] = "";
            spare[i][1] = "";
        }

    }

    private boolean loadDatabase() {
    InputStream is = null;
    try {
        is = getClass().getResourceAsStream("/database/enumbersdb.csv");
        if (is != null) {
            parseDatabase(is);
            // The stream is closed only after a successful parse; the IOException path returns
            // without closing it.
            is.close();
            return true;
        } else {
            System.out.println("Could not load the database");
            return false;
        }
    } catch (IOException e) {
        return false;
    }
    }
    private void parseDatabase(InputStream inputStream) {

    int column = 0, row = 0;
    try {
        while (true) {
            int c = inputStream.read();
            if (c == -1) {
                break;
            }
            // A '|' moves to the next column and a '\n' ends the row. Every other byte, including
            // '\r', is appended as a char to the current cell.
            if (c == '|') {
                column++;
            } else if (c == '\n') {
                column = 0;
                row++;
                // Stops after 500 completed rows so the row index stays inside records.
                if (row >= 500) {
                    break;
                }
            } else {
                // regular character
                records[row][column] = records[row][column] + (char) c;
            }
        }
    } catch (IOException e) {
        // After a read error, the rows parsed so far are kept and recordTotal is still set below.
        e.printStackTrace();
    }
    // Only rows ended by '\n' are counted. A final line with no trailing newline is stored but
    // lies outside recordTotal, so searches never reach it.
    recordTotal = row;
    }
    private Image loadImage(String name) {
        Image image = null;
        try {
            // Images are read from the /gfx/ resource folder. On any failure the method returns
            // null.
            image = Image.createImage("/gfx/" +  name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
}
