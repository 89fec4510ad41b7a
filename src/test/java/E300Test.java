/*
 * Tests the E300 MIDlet by running it in MicroEmulator and reading its forms and fields directly.
 * The @Before method starts it again before each test and waits for the main form. Tests then
 * drive it through commandAction and check what it shows. Screen changes can arrive after
 * commandAction returns, so checks go through waitFor, which polls the display. assertRecord uses
 * waitFor the same way, waiting for the result form before it compares the title, label and texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs E300 in MicroEmulator with no screen, one fresh start a test, and presses its soft keys by
 * calling commandAction with the MIDlet's own commands.
 */
public class E300Test {
    /**
     * Set in start from MIDletBridge's current MIDlet; tests read its package-visible fields.
     */
    E300 midlet;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The last argument names the MIDlet class to run, and "--rms memory" selects an in-memory
        // record store.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "E300"});
        midlet = (E300) MIDletBridge.getCurrentMIDlet();
        waitFor(midlet.mainForm);
    }

    void waitFor(Displayable d) throws InterruptedException {
        // Polls at most 100 times every 50 ms, about five seconds, and stops as soon as d is
        // current.
        for (int i = 0; i < 100 && midlet.display.getCurrent() != d; i++) {
            Thread.sleep(50);
        }
        // Compares by reference, so d must be the very same instance that is on screen.
        assertTrue("expected " + d.getTitle(), midlet.display.getCurrent() == d);
    }

    void press(Command c) {
        // Passes the current screen as the source, as a real soft-key press would.
        midlet.commandAction(c, midlet.display.getCurrent());
    }

    void find(String text) {
        midlet.searchField.setString(text);
        press(midlet.findCommand);
    }

    void assertRecord(String title, String index, String name, String info, String remarks)
            throws InterruptedException {
        waitFor(midlet.resultForm);
        assertEquals(title, midlet.resultForm.getTitle());
        // The label is the code followed by " : ", for example "E200 : ".
        assertEquals(index + " : ", midlet.nameItem.getLabel());
        assertEquals(name, midlet.nameItem.getText());
        assertEquals(info, midlet.infoItem.getText());
        assertEquals(remarks, midlet.remarksItem.getText());
    }

    @Test
    public void startShowsTheMainFormWithEveryLineOfTheDatabase() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/database/enumbersdb.csv"), "US-ASCII"));
        int row = 0;
        for (String line; (line = in.readLine()) != null; row++) {
            // The -1 limit keeps trailing empty fields, so a line with blank last columns still
            // yields four entries.
            String[] fields = line.split("\\|", -1);
            for (int column = 0; column < 4; column++) {
                assertEquals(line, fields[column], midlet.records[row][column]);
            }
        }
        // After the loop, row holds the number of CSV lines read.
        assertEquals(row, midlet.recordTotal);
        assertEquals("E300", midlet.mainForm.getTitle());
    }

    @Test
    public void findMatchesPartOfANameInAnyCaseAndListsCodesInFieldOrder() throws Exception {
        find("ACID");
        // "Rec 1/4" means the first of four matches, even though the query is in upper case.
        assertRecord("Rec 1/4", "E200", "Sorbic acid",
                "Skin disorders\nPossible allergic reaction\n", "Preservative");
    }

    @Test
    public void moreWalksTheMatchesThenGoesBackToTheMainForm() throws Exception {
        find("acid");
        press(midlet.moreCommand);
        assertRecord("Rec 2/4", "E300", "Ascorbic acid", "No info to be dangerous.", "Vitamin C");
        press(midlet.moreCommand);
        assertRecord("Rec 3/4", "E330", "Citric acid", "No info to be dangerous.", "None");
        press(midlet.moreCommand);
        assertRecord("Rec 4/4", "E471", "Mono- and diglycerides of fatty acids",
                "Possible animal origin\nHigh cholesterol levels\n", "Emulsifier");
        // More on the last match (4/4) returns to the main form instead of wrapping to the first.
        press(midlet.moreCommand);
        waitFor(midlet.mainForm);
    }

    @Test
    public void menuGoesBackAndTheNextFindStartsOver() throws Exception {
        find("e1");
        press(midlet.moreCommand);
        assertRecord("Rec 2/8", "E102", "Tartrazine", "DANGEROUS\nPossible allergic reaction\n",
                "Azo dye");
        press(midlet.menuCommand);
        waitFor(midlet.mainForm);
        // The search text is unchanged, so Find starts again at "Rec 1/8".
        press(midlet.findCommand);
        assertRecord("Rec 1/8", "E100", "Curcumin", "No info to be dangerous.",
                "Colour from turmeric");
    }

    @Test
    public void aQueryThatMatchesNothingSaysNoResults() throws Exception {
        find("E999");
        // The main form is already current, so this pause lets the no-match handling finish before
        // the field is checked.
        Thread.sleep(200);
        waitFor(midlet.mainForm);
        assertEquals("NO RESULTS", midlet.searchField.getString());
    }

    @Test
    public void exitStopsTheMidlet() throws Exception {
        press(midlet.exitCommand);
        // Same five-second polling as waitFor, ending once E300 is no longer the current MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof E300; i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof E300);
    }
}
