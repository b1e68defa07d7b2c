/*
 * Bootstraps and runs the whole MIDlet: it loads fonts, strings and images, builds every menu
 * page, and routes all soft-key commands between pages. A background thread runs initApp once and
 * then drives the current page's animation at roughly ten frames per second while the app is
 * active. Navigation works as a stack kept in each page's parentPage, pushed by show and popped by
 * goBack. Settings live in the shared saveData array, with byte 0 holding bit flags and byte 1 the
 * language index, persisted as record 1 of one RecordStore. initApp runs again after a language
 * change, rebuilding pages with the new strings but skipping one-time work guarded by started.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class App extends MIDlet implements CommandListener, Runnable {
    /**
     * Position within menuKinds of the kind-7 entry; it is overwritten only when that entry is
     * actually added to the menu.
     */
    static int moreIndex = 7;
    /**
     * Persisted settings block: bit 1 of byte 0 enables sound, bit 2 enables vibration, bits 16
     * and 32 mark a saved game for mode 0 and for any other mode, and byte 1 selects the string
     * table.
     */
    static byte[] saveData = new byte[8000];
    static BitmapFont fontRegular;
    static BitmapFont fontBold;
    public static boolean active;
    private static String[] strings;
    static boolean saveFailed;
    static boolean loadFailed;

    /**
     * Builds the options page text: a sound line and a vibration line, each followed by a "\r1" or
     * "\r0" suffix read from bits 1 and 2 of byte 0, then a third line text(83), which is the
     * language row handled as selection 2 in commandAction.
     */
    static String soundText() {
        return text(54) + ((saveData[0] & 1) != 0 ? "\r1" : "\r0") + '\n' + text(55) + ((saveData[0] & 2) != 0 ? "\r1" : "\r0") + '\n' + text(83);
    }

    static boolean hasSavedGame(int mode) {
        // Mode 0 tests bit value 16, and every other mode, not just mode 1, shares bit value 32.
        return (saveData[0] & (mode == 0 ? 16 : 32)) != 0;
    }

    static void setSavedGame(int mode, boolean on) {
        // Uses the same mode-to-bit mapping as hasSavedGame, so setting and clearing always touch
        // the bit that check reads.
        if (on) saveData[0] |= (mode == 0 ? 16 : 32);
        else saveData[0] &= ~(mode == 0 ? 16 : 32);
    }

    static void initApp() {
        // Fonts and the loading page are created only on the first run, because show and advance
        // below repaint loadingPage.
        if (!started) loadFonts();
        try {
            try {
                String lang = null;
                try {
                    lang = app.getAppProperty("Lang");
                } catch (Exception ignored) {}
                if (lang == null) lang = System.getProperty("microedition.locale");
                // Only a match at position 0 or 2 counts: a locale starting "ru" gives 2, so the
                // language byte becomes 1, while "en", an unknown code or an odd-position match
                // gives 0 or 1 and then 0 after halving.
                int langIndex = "enru".indexOf(lang.substring(0, 2).toLowerCase());
                if (langIndex < 0) langIndex = 0;
                // This is only a default, because loadSettings then copies the stored record over
                // saveData, including byte 1.
                saveData[1] = (byte)(langIndex / 2);
            } catch (Exception ignored) {}
            // Any exception from reading the record, not only a RecordStoreException, is absorbed
            // by the outer catch, so start-up continues with the defaults.
            loadSettings();
        } catch (Exception ignored) {}
        // Strings must be loaded before any Command or page is built, since every label below
        // comes from text().
        loadStrings();
        pauseCommand = new Command(text(23), Command.SCREEN, 2);
        selectCommand = new Command(text(13), Command.SCREEN, 2);
        okCommand = new Command(text(14), Command.OK, 1);
        cancelCommand = new Command(text(15), Command.BACK, 2);
        backCommand = new Command(text(16), Command.OK, 1);
        helpCommand = new Command(text(20), Command.SCREEN, 2);
        scoreCommand = new Command(text(8), Command.SCREEN, 1);
        quitCommand = new Command(text(9), Command.BACK, 2);
        startCommand = new Command(text(17), Command.OK, 1);
        closeCommand = new Command(text(18), Command.BACK, 2);
        nextCommand = new Command(text(19), Command.OK, 1);
        doneCommand = new Command(text(22), Command.OK, 1);
        continueCommand = new Command(text(21), Command.SCREEN, 1);
        infoCommand = new Command(text(73), Command.SCREEN, 1);
        hintCommand = new Command(text(80), Command.SCREEN, 2);
        soundCommand = new Command(text(85), Command.SCREEN, 2);
        // loadingPage exists before this method runs because loadFonts creates it, so its listener
        // and quit command can be attached at once.
        loadingPage.setCommandListener(app);
        loadingPage.addCommand(quitCommand);
        if (!started) {
            show(loadingPage);
            loadingPage.transitionState = 0;
            // Each advance call repaints the loading screen with the new step and stops
            // initialisation when running has gone false during loading.
            if (!advance(1)) {
                return;
            }
            try {
                backImage = Image.createImage("/Back.png");
                menuImage = Image.createImage("/mmimg.png");
                PageScreen.checkImage = Image.createImage("/tws.png");
                PageScreen.edgeTile = Image.createImage("/obv.png");
                PageScreen.tiles = new FrameSheet(1);
                GameScreen.markerImage = Image.createImage("/bomb.png");
                GameScreen.flyImage = Image.createImage("/dark.png");
                GameScreen.frameSheet = new FrameSheet(2);
            }
            catch (IOException e) {}
        }
        // A negative text id makes text() return null, so this page has no title.
        nameEntryPage = makePage(-1, false, backCommand, null);
        pausePage = makePage(65, true, okCommand, cancelCommand);
        pausePage.setText(text(61));
        if (!advance(2)) {
            return;
        }
        helpMenuPage = makePage(52, true, okCommand, cancelCommand);
        helpMenuPage.setText(text(63) + "\n" + text(64));
        detailPage = makePage(63, false, null, cancelCommand);
        confirmPage = makePage(4, false, nextCommand, closeCommand);
        confirmPage.setText(text(89));
        confirmPage.style = Graphics.HCENTER;
        optionsPage = makePage(53, true, okCommand, cancelCommand);
        modeSelectPage = makePage(62, true, okCommand, cancelCommand);
        modeHelpPage = makePage(63, true, okCommand, cancelCommand);
        modeHelpPage.setText(text(26));
        rulesPage = makePage(64, false, null, cancelCommand);
        rulesPage.setText(text(5));
        // Reuses the second line of the help menu as this page's title, so helpMenuPage must have
        // had setText called first.
        rulesPage.title = helpMenuPage.lines[1];
        creditsPage = makePage(6, false, null, cancelCommand);
        creditsPage.setText(text(7));
        gameModePage = makePage(73, true, okCommand, cancelCommand);
        gameModePage.setText(text(26));
        if (!advance(3)) {
            return;
        }
        languagePage = makePage(83, true, okCommand, cancelCommand);
        languagePage.setText(text(84));
        int moreFlag = 0;
        if (!started) {
            uploader = new ScoreUploader();
            String netProperty = app.getAppProperty("G4RT-Net");
            String friendProperty = app.getAppProperty("G4RT-Friend");
            // The network entry is added only when the property exists and has more than one
            // character.
            hasNetwork = netProperty != null && netProperty.length() > 1;
            if (hasNetwork) {
                menuKinds[menuCount++] = 4;
            }
            menuKinds[menuCount++] = 5;
            menuKinds[menuCount++] = 6;
            // Entries 7 and 8 exist only for language index 1; entry 7 is also added when its
            // property is missing, and omitted only when the property has one character or none.
            if (saveData[1] == 1) {
                String moreProperty = app.getAppProperty("G4RT-More");
                moreFlag = (moreProperty == null || moreProperty.length() > 1) ? 1 : 0;
                if (moreFlag != 0) {
                    moreIndex = menuCount;
                    menuKinds[menuCount++] = 7;
                }
                if (friendProperty != null && friendProperty.length() > 1) {
                    menuKinds[menuCount++] = 8;
                }
            }
            // Kind 9 is always the last entry, which is why the text loop below stops one short of
            // menuCount and appends text(9) separately.
            menuKinds[menuCount++] = 9;
            try {
                // On a re-run menuPage already exists and only gets its commands re-added in the
                // else branch.
                menuPage = makePage(-1, true, okCommand, quitCommand);
                menuPage.titleImage = menuImage;
            }
            catch (Exception e) {}
        } else {
            menuPage.addCommand(okCommand);
            menuPage.addCommand(quitCommand);
        }
        String menuText = text(25);
        // menuAction picks the action through menuKinds[selectedIndex], so these lines must keep
        // menuKinds order; kind k uses text(89 + k), for example kind 5 gives text(94).
        for (int i = 4; i < menuCount - 1; ++i) {
            menuText += '\n' + text(93 + menuKinds[i] - 4);
        }
        menuText += '\n' + text(9);
        menuPage.setText(menuText);
        if (moreFlag != 0) {
            ScoreUploader.loadConfig();
        }
        if (started) {
            // After a language change the menu cursor is placed on entry 2, which is the options
            // entry that led to the language page.
            menuPage.selectedIndex = 2;
        }
        resultPage = makePage(51, true, okCommand, cancelCommand);
        resultPage.setText(text(26));
        aboutPage = makePage(27, false, null, cancelCommand);
        // Appends the MIDlet-Version property from the application descriptor to the about text.
        aboutPage.setText(text(4) + "\n" + text(28) + ' ' + app.getAppProperty("MIDlet-Version") + "\n" + text(10));
        if (!advance(4)) {
            return;
        }
        infoPage = makePage(29, false, nextCommand, closeCommand);
        infoPage.setText(text(30));
        quitPage = makePage(75, false, nextCommand, closeCommand);
        quitPage.setText(text(76));
        continuePage = makePage(4, true, okCommand, cancelCommand);
        continuePage.setText(text(77));
        if (!advance(5)) {
            return;
        }
        saveErrorPage = makePage(4, false, backCommand, null);
        saveErrorPage.setText(text(31));
        helpIndexPage = makePage(4, false, backCommand, null);
        helpIndexPage.setText(text(32));
        scorePage = makePage(29, false, nextCommand, closeCommand);
        scorePage.setText(text(69));
        if (!advance(6)) {
            return;
        }
        if (!started) {
            // Track loading, the intro page and the pause below happen only on the first start.
            SoundPlayer.loadTracks(app);
            if (!advance(7)) {
                return;
            }
        }
        highScores = new HighScores();
        highScores.setCommandListener(app);
        if (!started) {
            introPage = makePage(4, false, nextCommand, closeCommand);
            introPage.style = Graphics.HCENTER;
            introPage.setText(text(82));
            // Clearing currentPage first leaves introPage with no parent, so its only exit is
            // commandAction, which shows loadingPage.
            currentPage = null;
            show(introPage);
            introPage.transitionState = 0;
            try {
                loadingPage.backgroundImage = null;
                // The background is set to null before the new image is loaded, so the Logo image
                // is released even if intro.png fails to load.
                loadingPage.backgroundImage = Image.createImage("/intro.png");
            }
            catch (Exception e) {}
            // Wait until the intro page hands control back to the loading page
            while (currentPage != loadingPage && running) {
                // Animation is driven here because the run loop is still inside initApp and cannot
                // do it.
                currentPage.updateAnimation();
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                }
                catch (Exception e) {}
            }
            loadingPage.transitionState = 0;
            loadingPage.repaint();
        }
        if (!advance(8)) {
            return;
        }
        gameScreen = new GameScreen();
        gameScreen.setCommandListener(app);
        if (!advance(9)) {
            return;
        }
        if (!started) {
            // A first write of the settings record checks storage early; if it fails, the app
            // stops on the error page, whose back command maps to quit.
            saveSettings();
            if (saveFailed) {
                show(saveErrorPage);
                return;
            }
        }
        if (!advance(10)) {
            return;
        }
        if (!started) {
            try {
                // Keeps the finished loading screen visible for two seconds before the menu
                // appears.
                Thread.sleep(2000L);
            }
            catch (InterruptedException e) {}
        }
        if (!started) {
            started = true;
            currentPage = null;
            show(menuPage);
        } else {
            // After a language change the menu becomes the parent of the options page, so
            // cancelling options via goBack returns to the rebuilt menu.
            lastPage = menuPage;
            optionsPage.setText(soundText());
            // Places the cursor on the last options line, the language row that was just used.
            optionsPage.selectedIndex = optionsPage.lines.length - 1;
            currentPage = menuPage;
            show(optionsPage);
        }
    }

    public static void setActive(boolean on) {
        // Written by the MIDlet lifecycle methods and polled by the run loop through awaitActive.
        active = on;
    }

    public static void awaitActive() {
        // Polls every 100 ms instead of waiting on a lock, and also returns once running is
        // cleared so the thread can finish.
        while (!active && running) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {}
        }
    }

    public App() {
        // Static methods reach the MIDlet through this reference to read application properties
        // and resources.
        app = this;
        currentPage = null;
        canvas = null;
        started = false;
        running = true;
    }

    public void startApp() throws MIDletStateChangeException {
        // Only the first start creates the canvas and the worker thread; later resume calls just
        // reactivate the existing ones.
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
        if (currentPage != null) {
            currentPage.resetSlide();
        }
        setActive(true);
        canvas.showNotify();
    }

    public void pauseApp() {
        canvas.hideNotify();
        if (currentPage != null) {
            currentPage.onHide();
        }
        setActive(false);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Saves a running game before the settings so its state is stored along with the
        // saved-game flags.
        if (currentPage == gameScreen && gameScreen != null) {
            GameScreen.saveGame();
        }
        saveSettings();
        running = false;
    }

    /**
     * lastPage is set to the menu before any sub-page opens, giving pages that read it a way back.
     */
    static void menuAction(Command command) {
        lastPage = menuPage;
        if (command == okCommand) {
            // selectedIndex is a menu line, mapped to an action kind through menuKinds because
            // optional entries shift later positions.
            switch (menuKinds[menuPage.selectedIndex]) {
                case 0: {
                    showFresh(gameModePage);
                    break;
                }
                case 1: {
                    showFresh(helpMenuPage);
                    return;
                }
                case 2: {
                    optionsPage.setText(soundText());
                    show(optionsPage);
                    return;
                }
                case 3: {
                    HighScores.lastRank = -1;
                    HighScores.selected = 0;
                    highScores.addCommand(cancelCommand);
                    highScores.removeCommand(backCommand);
                    show(highScores);
                    return;
                }
                case 4: {
                    ScoreUploader.startTask(HighScores.defaultName, HighScores.maxScore);
                    return;
                }
                case 5: {
                    showFresh(aboutPage);
                    return;
                }
                case 6: {
                    showFresh(creditsPage);
                    return;
                }
                case 7: {
                    ScoreUploader.showPromo();
                    return;
                }
                case 8: {
                    show(new FriendScreen());
                    return;
                }
                case 9: {
                    showFresh(confirmPage);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        // Any command other than OK on the menu, which is the quit command, first asks for
        // confirmation.
        showFresh(confirmPage);
    }

    /**
     * Dispatches on the page currently shown, not on the Displayable argument; each branch either
     * navigates or returns, and confirm, saveError, about and highScores fall through to the
     * shared handling at the end.
     */
    public void commandAction(Command command, Displayable displayable) {
        Command command2 = command;
        PageScreen page = currentPage;
        if (command2 == backCommand && page == loadingPage) {
            show(menuPage);
            return;
        }
        if (page == gameScreen) {
            SoundPlayer.stopPlayback();
            if (command2 == pauseCommand) {
                showFresh(pausePage);
            } else {
                // Any game command other than pause is forwarded to the game as the 5 key.
                gameScreen.keyPressed(Canvas.KEY_NUM5);
            }
            return;
        }
        if (page == menuPage) {
            menuAction(command2);
            return;
        }
        if (page == helpMenuPage) {
            if (command2 == okCommand) {
                if (helpMenuPage.selectedIndex == 2) {
                    detailPage.title = helpMenuPage.lines[helpMenuPage.selectedIndex];
                    detailPage.setText(text(88));
                    showFresh(detailPage);
                } else {
                    showFresh(helpMenuPage.selectedIndex == 0 ? modeHelpPage : rulesPage);
                }
            } else {
                goBack();
            }
            return;
        }
        if (page == detailPage) {
            goBack();
            return;
        }
        if (page == optionsPage) {
            int sel = optionsPage.selectedIndex;
            if (command2 == okCommand) {
                switch (optionsPage.selectedIndex) {
                    case 0: {
                        // Toggles the sound bit; the click is played only when sound has just been
                        // turned on, since playSound checks the same bit.
                        saveData[0] ^= 1;
                        optionsPage.setText(soundText());
                        optionsPage.selectedIndex = 0;
                        if ((saveData[0] & 1) != 0) {
                            playSound(1);
                            break;
                        }
                        SoundPlayer.stopPlayback();
                        break;
                    }
                    case 1: {
                        // vibrate checks bit 2 itself, so feedback occurs only when vibration has
                        // just been switched on.
                        saveData[0] ^= 2;
                        optionsPage.setText(soundText());
                        optionsPage.selectedIndex = 1;
                        vibrate();
                        break;
                    }
                    case 2: {
                        languagePage.selectedIndex = saveData[1];
                        // Scrolls the language list so the current language is visible; for
                        // example, index 1 with one visible row gives topIndex 1.
                        if (languagePage.selectedIndex >= languagePage.visibleRows) {
                            languagePage.topIndex = languagePage.selectedIndex + 1 - languagePage.visibleRows;
                        }
                        show(languagePage);
                        return;
                    }
                    default:
                        break;
                }
                // setText may reset the selection, so the row that was chosen is restored before
                // the page is redrawn without a transition.
                optionsPage.selectedIndex = sel;
                optionsPage.transitionState = 0;
                optionsPage.updateAnimation();
                optionsPage.repaint();
            } else {
                // Leaving options stores the high-score data as well before returning to the
                // previous page.
                HighScores.saveScores();
                goBack();
            }
            return;
        }
        if (modeHelpPage == page || rulesPage == page) {
            if (modeHelpPage == page && command2 == okCommand) {
                detailPage.title = modeHelpPage.lines[modeHelpPage.selectedIndex];
                // Detail text ids follow the mode help rows: row 0 uses 86, row 1 uses 87, while
                // the help menu's third row uses 88.
                detailPage.setText(text(86 + modeHelpPage.selectedIndex));
                showFresh(detailPage);
            } else {
                goBack();
            }
            return;
        }
        if (page == pausePage) {
            lastPage = pausePage;
            if (command2 == okCommand) {
                switch (pausePage.selectedIndex) {
                    case 0: {
                        goBack();
                        return;
                    }
                    // Ending a game records its score and resets the game, then goBack returns to
                    // the game screen.
                    case 1: {
                        highScores.addScore(GameScreen.score);
                        GameScreen.resetGame();
                        goBack();
                        return;
                    }
                    case 2: {
                        showFresh(helpMenuPage);
                        break;
                    }
                    case 3: {
                        optionsPage.setText(soundText());
                        show(optionsPage);
                        break;
                    }
                    case 4: {
                        // Saves the game in progress before leaving for the menu, so it can be
                        // resumed through continuePage.
                        GameScreen.saveGame();
                        show(menuPage);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            goBack();
            return;
        }
        if (page == quitPage) {
            // Ignores the next command on the quit page and leaves it shown.
            if (command2 == nextCommand) return;
            goBack();
            return;
        }
        if (page == continuePage) {
            if (command2 == okCommand) {
                GameScreen.mode = (byte)gameModePage.selectedIndex;
                // The saved game for the chosen mode is always loaded first; a non-zero choice
                // then records its score and starts that mode fresh.
                GameScreen.loadGame();
                if (continuePage.selectedIndex != 0) {
                    highScores.addScore(GameScreen.score);
                    GameScreen.setMode((byte)gameModePage.selectedIndex);
                }
                show(gameScreen);
                return;
            }
            goBack();
            return;
        }
        if (page == introPage) {
            if (command2 == nextCommand) {
                // The intro choice sets or clears the sound bit, and showing loadingPage ends the
                // wait loop in initApp.
                saveData[0] |= 1;
                playSound(0);
            } else {
                saveData[0] &= ~1;
            }
            show(loadingPage);
            return;
        }
        if (page == languagePage) {
            if (command2 == okCommand) {
                saveData[1] = (byte)languagePage.selectedIndex;
                HighScores.saveScores();
                saveSettings();
                // Rerunning initApp with started true reloads the chosen string table and rebuilds
                // all commands and pages, then opens the options page again.
                initApp();
                return;
            }
            goBack();
            return;
        }
        if (page == confirmPage) {
            if (command2 != nextCommand) {
                goBack();
                return;
            }
            // Confirming turns into a quit command that is handled by the shared code below.
            command2 = quitCommand;
        } else {
            if (page == gameModePage) {
                if (command2 == okCommand) {
                    // With no saved game for the chosen mode a new game starts at once; otherwise
                    // the continue page, titled with the mode name, asks what to do.
                    if (!hasSavedGame(gameModePage.selectedIndex)) {
                        GameScreen.setMode((byte)gameModePage.selectedIndex);
                        show(gameScreen);
                    } else {
                        continuePage.title = gameModePage.lines[gameModePage.selectedIndex];
                        showFresh(continuePage);
                    }
                    return;
                }
                goBack();
                return;
            }
            if (page == nameEntryPage) {
                // Blank or whitespace-only names are ignored, leaving the entry page shown.
                if (PageScreen.inputText.trim().length() > 0) {
                    HighScores.nameEntered = true;
                    HighScores.defaultName = PageScreen.inputText;
                    highScores.addScore(GameScreen.score);
                    // Once a score is recorded, the saved-game flag for its mode is cleared.
                    setSavedGame(GameScreen.mode, false);
                    highScores.addCommand(backCommand);
                    show(highScores);
                }
                return;
            }
            if (page == uploader && command2 == ScoreUploader.actionCommand) {
                ScoreUploader.startOpenUrl();
                return;
            }
        }
        if (page != aboutPage && page != highScores) {
            // The storage error page's only command, back, is treated as quit.
            if (command2 == backCommand && page == saveErrorPage) {
                command2 = quitCommand;
            }
            if (command2 == scoreCommand) {
                show(resultPage);
                return;
            }
            if (command2 == cancelCommand) {
                goBack();
                return;
            }
            if (command2 == quitCommand) {
                try {
                    destroyApp(true);
                }
                catch (Exception ignored) {}
                // running is cleared again in case destroyApp threw before it reached that line,
                // so both loops stop before notifyDestroyed.
                running = false;
                notifyDestroyed();
            }
            return;
        }
        // From the high-score table, back offers an upload only when the last game's score equals
        // the best score and the network entry is enabled; every other command there and on the
        // about page returns to the menu.
        if (page == highScores && command2 == backCommand && GameScreen.score == HighScores.maxScore && hasNetwork) {
            ScoreUploader.startTask(HighScores.defaultName, HighScores.maxScore);
            return;
        }
        show(menuPage);
    }

    static void loadStrings() {
        try {
            // The table file name carries the language index from byte 1, so the language must be
            // set before this call.
            InputStream stream = app.getClass().getResourceAsStream("/st" + saveData[1] + ".txt");
            DataInputStream dataInput = new DataInputStream(stream);
            String string = dataInput.readUTF();
            dataInput.close();
            // At most 107 entries are read; a shorter file leaves the remaining slots null, which
            // text() returns unchanged.
            strings = new String[107];
            int index = 0;
            int position = 0;
            // Lines are CRLF-terminated; the character before '\n' is dropped
            while (index < 107 && position < string.length()) {
                int endIndex = string.indexOf('\n', position);
                if (endIndex < 0) {
                    // The last line may lack a newline; length + 1 makes the substring run to the
                    // end. For example, "ab\r\ncd" gives "ab" and "cd".
                    endIndex = string.length() + 1;
                }
                // A caret inside a line becomes a real line break, so one entry can hold text for
                // several lines.
                strings[index++] = string.substring(position, endIndex - 1).replace('^', '\n');
                position = endIndex + 1;
            }
        }
        catch (Exception ex) {}
    }

    static String text(int index) {
        try {
            // Returns null for a negative id, a missing entry or an id past the table, and when
            // strings was never loaded.
            if (index >= 0) return strings[index];
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    static void show(PageScreen screen) {
        // Showing the page that is already current does nothing, which keeps its parent link from
        // pointing to itself.
        if (currentPage != screen) {
            // The page being left becomes both the back target and the page the slide transition
            // starts from.
            screen.parentPage = currentPage;
            screen.nextPage = currentPage;
            screen.transitionState = 2;
            currentPage = screen;
            currentPage.resetSlide();
            canvas.repaint();
        }
    }

    static void showFresh(PageScreen screen) {
        show(screen);
        // The selection is reset after show, so the reset also applies when the page was already
        // current.
        screen.selectedIndex = 0;
    }

    public void run() {
        try {
            // Initialisation runs on this worker thread, and the animation loop starts only after
            // initApp returns or fails.
            initApp();
        }
        catch (Exception ignored) { }
        while (running) {
            awaitActive();
            if (currentPage != null) {
                long now = System.currentTimeMillis();
                currentPage.updateAnimation();
                try {
                    // Sleeps whatever remains of a 100 ms frame, clamped to 30–100 ms; for
                    // example, an update taking 20 ms gives an 80 ms sleep, and one taking 90 ms
                    // still sleeps 30.
                    long elapsed = 100L + now - System.currentTimeMillis();
                    elapsed = Math.min(100L, Math.max(elapsed, 30L));
                    Thread.sleep(elapsed);
                }
                catch (Exception ex) { }
            }
        }
    }

    static void playSound(int index) {
        if ((saveData[0] & 1) != 0) {
            SoundPlayer.playTrack(index);
        }
    }

    static void vibrate() {
        if ((saveData[0] & 2) != 0) {
            SoundPlayer.vibrate();
        }
    }

    static void goBack() {
        // The grandparent must be read first, because show overwrites the target's parent with the
        // page being left; restoring it afterwards keeps the chain intact, so menu, help, rules,
        // back returns to help with menu still its parent.
        PageScreen grandParent = currentPage.parentPage.parentPage;
        show(currentPage.parentPage);
        currentPage.parentPage = grandParent;
    }

    static void loadSettings() {
        // Stays true unless record 1 is actually read; a store with no records also counts as a
        // failed load.
        loadFailed = true;
        try {
            RecordStore store = RecordStore.openRecordStore("WordEater", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    // Copies the full length of saveData, so the stored record is expected to be
                    // at least 8000 bytes.
                    System.arraycopy(data, 0, saveData, 0, saveData.length);
                    loadFailed = false;
                }
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {}
    }

    static void saveSettings() {
        // Cleared only after the record is written and the store closed, so initApp can test it
        // after the call.
        saveFailed = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("WordEater", true);
            if (store.getNumRecords() > 0) {
                // The settings always occupy record 1: it is replaced when the store has records
                // and added as the first record otherwise.
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
            store.closeRecordStore();
            saveFailed = false;
        }
        catch (RecordStoreException e) {
            try {
                store.closeRecordStore();
            }
            catch (Throwable t) {}
        }
    }

    public static byte[] readResource(String resourcePath) {
        InputStream stream = null;
        try {
            // Relative paths get a leading slash so getResourceAsStream looks in the root of the
            // JAR; an empty path throws and returns null.
            if (resourcePath.charAt(0) != '/') {
                resourcePath = '/' + resourcePath;
            }
            stream = app.getClass().getResourceAsStream(resourcePath);
            int count = 0;
            byte[] array = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 1 KB blocks until read returns -1; a zero-length read just loops again.
            while (count >= 0) {
                count = stream.read(array, 0, 1024);
                if (count > 0) {
                    bytes.write(array, 0, count);
                }
            }
            stream.close();
            return bytes.toByteArray();
        }
        catch (Throwable t) {
            try {
                stream.close();
            }
            catch (Throwable t2) {}
            return null;
        }
    }

    static void loadFonts() {
        fontRegular = new BitmapFont("font");
        fontBold = new BitmapFont("fontb");
        // When the regular font has no image data, the bold font is used for both styles.
        if (fontRegular.pngData == null) fontRegular = fontBold;
        // The loading page is built here, not by makePage, because backImage and the strings are
        // not loaded yet.
        loadingPage = new PageScreen(null, 16777215, 16711680, 16777215, 16777215, false);
        try {
            loadingPage.backgroundImage = Image.createImage("/Logo.png");
        }
        catch (Exception e) {}
    }

    static boolean advance(int stepNumber) {
        // stepIndex records the current loading step, shown when loadingPage repaints.
        stepIndex = stepNumber;
        if (!started) {
            loadingPage.repaint();
            try { Thread.sleep(100L); } catch (Exception e) {}
        }
        // Returns false once the app is shutting down, so every caller in initApp stops
        // initialising.
        return running;
    }

    static PageScreen makePage(int textId, boolean selectable, Command cmd1, Command cmd2) {
        // Selectable pages get a different third constructor value than text-only pages.
        PageScreen page = new PageScreen(text(textId), 16777215, 16711680, selectable ? 720381 : 16777215, 16448250, selectable);
        if (cmd1 != null) page.addCommand(cmd1);
        if (cmd2 != null) page.addCommand(cmd2);
        page.backgroundImage = backImage;
        page.tiled = true;
        // Only text pages show the menu image as a title graphic; selectable pages keep the title
        // text.
        if (!selectable) page.titleImage = menuImage;
        page.setCommandListener(app);
        return page;
    }

    static App app;
    static GameScreen gameScreen;
    static PageScreen modeHelpPage;
    static PageScreen rulesPage;
    static PageScreen detailPage;
    static PageScreen aboutPage;
    static PageScreen helpMenuPage;
    static PageScreen infoPage;
    static PageScreen optionsPage;
    static PageScreen saveErrorPage;
    static PageScreen menuPage;
    static PageScreen pausePage;
    static PageScreen resultPage;
    static HighScores highScores;
    static ScoreUploader uploader;
    static PageScreen nameEntryPage;
    static PageScreen languagePage;
    static PageScreen introPage;
    static PageScreen scorePage;
    static PageScreen confirmPage;
    static PageScreen modeSelectPage;
    static PageScreen quitPage;
    static PageScreen continuePage;
    static PageScreen helpIndexPage;
    static PageScreen creditsPage;
    static PageScreen gameModePage;
    /**
     * Set before opening some sub-pages to record where navigation started.
     */
    static PageScreen lastPage;
    /**
     * The page that receives commands, animation updates and navigation; null until the first
     * show.
     */
    static PageScreen currentPage;
    static MainCanvas canvas;
    static Command pauseCommand;
    static Command selectCommand;
    static Command okCommand;
    static Command cancelCommand;
    static Command backCommand;
    static Command helpCommand;
    static Command scoreCommand;
    static Command quitCommand;
    static Command startCommand;
    static Command closeCommand;
    static Command nextCommand;
    static Command infoCommand;
    static Command hintCommand;
    static Command soundCommand;
    static Command doneCommand;
    static Command continueCommand;
    /**
     * Cleared by destroyApp or quit; stops the run loop, the intro wait loop and awaitActive.
     */
    static boolean running;
    static PageScreen loadingPage;
    static Image backImage;
    static Image menuImage;
    static boolean hasNetwork;
    /**
     * Entries 0–3 are fixed by the static block; initApp appends the optional and trailing entries
     * from index 4.
     */
    static int menuCount = 4;
    /**
     * Maps each menu line to its action kind; ten slots hold at most the four fixed kinds plus the
     * six optional and trailing ones.
     */
    static int[] menuKinds = new int[10];
    static int stepIndex = 0;
    /**
     * Stays false until the first initialisation finishes, so later initApp runs skip one-time
     * setup.
     */
    static boolean started;
    static {
        menuKinds[0] = 0;
        menuKinds[1] = 1;
        menuKinds[2] = 2;
        menuKinds[3] = 3;
    }
}
