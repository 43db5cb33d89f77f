package sh;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds the menu system, game progress and RMS persistence. Timing and marker state are shared
 * through GameScreen statics.
 */
public class M extends MIDlet implements Runnable {
    public static String infoText;
    public static boolean appStarted;
    static M instance;
    private MenuCanvas canvas = new MenuCanvas(this);
    boolean paused = false;
    boolean levelIntro = false;
    private int offsetX = 0;
    private int offsetY = 0;
    public static boolean debugMode = false;
    static int frameCount;
    static int tickCount;
    static int loopCount;
    private int[] modWallId = new int[5];
    private int chosenIndex = -1;
    boolean gameActive = false;
    boolean exitRequested = false;
    public static Font font = null;
    static int fontHeight;
    static String language = "en";
    private static int textMargin = 2;
    String appName;
    String appVersion;
    String appAuthor;
    static boolean bossVisible = false;
    static int replayIndex = -1;
    private int actionCode = 0;
    int stage = -1;
    short actionTimer = 0;
    GameScreen world;
    static Image scrollUpImage;
    static Image scrollDownImage;
    private Vector menuEntries;
    private int scrollPixels;
    private int menuCursor;
    private int visibleHeight;
    private int highlightId;
    private boolean arrowsVisible;
    boolean menuOpen = false;
    private boolean confirmPending;
    private String[] menuTitle;
    private int contentHeight;
    private int titleHeight;
    private int boxHeight;
    private boolean scrollable = false;
    private Vector menuItems;
    private int currentMenuId;
    private int menuArg;
    private int menuStyle;
    private int selectedRow;
    private int queuedMenu;
    private int queuedMenuArg;
    private int queuedMenuStyle;
    private int queuedKeyPresses = 0;
    private Vector menuStack = new Vector();
    private int helpTopic = -1;
    private static int[][] helpPages;
    private static int[][] infoPages;
    private static int menuTrack;
    static byte[] itemImageIndex;
    static byte[] itemFlags;
    static byte[] kindActions;
    private static int[] itemPairs;
    int scrollRow;
    int healthLost;
    static byte[] actionBytes = new byte[16];
    private int selectedItem;
    boolean gameOver;
    private int bonusCount;
    static boolean[] flags = new boolean[35];
    static boolean saving = false;
    static boolean newGameStarted;
    private static int introStep;
    private int collectedCount = 0;
    private static int visitCount;
    static boolean menuDismissed;
    static boolean inMenu;
    static boolean vibrationEnabled = true;
    static boolean soundEnabled = true;
    static int pendingSound = -1;
    static boolean effectPending = false;

    private void checkEvents() {
        // Topic 1 is only cleared. The stage 19 check runs before topic 0 is handled, so it takes
        // precedence.
        if (helpTopic == 1) {
            helpTopic = -1;
            return;
        }
        if (stage == 19 && flags[5]) {
            enterLevel(3, (byte) 3);
            return;
        }
        if (helpTopic == 0) {
            helpTopic = -1;
            GameScreen.hintState = 0;
            GameScreen.targetX = 79;
            GameScreen.targetY = 71;
            GameScreen.targetSlot = nextRandom(3);
            // slotOffsets holds an x,y pair per slot, hence slot << 1. The -10 here, the +5 on the
            // sprite and the sprite size of 10 make the sprite span 5 pixels either side of the
            // slot point.
            GameScreen.markX = GameScreen.targetX + GameScreen.slotOffsets[GameScreen.targetSlot << 1] - 10;
            GameScreen.markY = GameScreen.targetY + GameScreen.slotOffsets[(GameScreen.targetSlot << 1) + 1] - 10;
            GameScreen.markerState = 0;
            world.addSprite(lookupText(7435), 49, 3, GameScreen.markX + 5, GameScreen.markY + 5, 10, 10, (byte) 1);
            GameScreen.countdown = GameScreen.typeDurations[49];
            GameScreen.phase = 0;
            GameScreen.phaseTicks = 0;
            GameScreen.lastTime = System.currentTimeMillis();
            GameScreen.startTime = System.currentTimeMillis();
            GameScreen.stageStart = System.currentTimeMillis();
            return;
        }
        if (stage == 16 && flags[27] && flags[28] && flags[29]) {
            enterLevel(17, (byte) 3);
        }
    }

    private void drawMenu(Graphics graphics) {
        graphics.setFont(font);
        int footerHeight = fontHeight + 2;
        int y = MenuCanvas.screenHeight - contentHeight - 2 - footerHeight;
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        graphics.setColor(0);
        graphics.drawLine(0, y, MenuCanvas.screenWidth, y);
        y++;
        graphics.setColor(15458995);
        graphics.fillRect(0, y, MenuCanvas.screenWidth, contentHeight);
        y++;
        graphics.setColor(0);
        if (menuTitle != null) {
            if (menuTitle[0].equals(lookupText(7446))) {
                graphics.setColor(1838704);
            } else if (menuTitle[0].equals(lookupText(7430))) {
                graphics.setColor(10619786);
            }
            for (int line = 0; line < menuTitle.length; line++) {
                TextRenderer.drawText(graphics, menuTitle[line], textMargin, y, 0);
                y += fontHeight;
            }
            graphics.setColor(0);
            graphics.drawLine(0, y, MenuCanvas.screenWidth, y);
            y++;
            y += 2;
        }
        // Clipping keeps scrolled entries out of the title and footer areas.
        graphics.setClip(0, y, MenuCanvas.screenWidth, MenuCanvas.screenHeight - y - footerHeight + 1);
        if (scrollable && arrowsVisible) {
            if (menuCursor > 0 && scrollUpImage != null) {
                graphics.drawImage(scrollUpImage, MenuCanvas.screenWidth - scrollUpImage.getWidth() - 1, y, 0);
            }
            // The height of the first entry serves as the row height for every entry when counting
            // visible rows.
            int visibleRows = (contentHeight - titleHeight) / ((int[]) ((Object[]) menuEntries.elementAt(0))[0])[2];
            if (paused) {
                if (menuCursor + visibleRows <= menuEntries.size() + 1 && scrollDownImage != null) {
                    graphics.drawImage(scrollDownImage, MenuCanvas.screenWidth - scrollDownImage.getWidth() - 1,
                            MenuCanvas.screenHeight - footerHeight - scrollDownImage.getHeight() - 1, 0);
                }
            } else if (menuCursor + visibleRows < menuEntries.size() && scrollDownImage != null) {
                graphics.drawImage(scrollDownImage, MenuCanvas.screenWidth - scrollDownImage.getWidth() - 1,
                        MenuCanvas.screenHeight - footerHeight - scrollDownImage.getHeight() - 1, 0);
            }
        }
        int entryOffset = -scrollPixels;
        if (menuEntries.isEmpty()) {
            return;
        }
        // Each entry is { int[] { type, id, height }, content }
        Enumeration enumeration;
        Object[] entry;
        int[] info = (int[]) (entry = (Object[]) (enumeration = menuEntries.elements()).nextElement())[0];
        // Skip the entries scrolled above the top
        for (; entryOffset + info[2] < 0; entryOffset += info[2], info = (int[]) (entry = (Object[]) enumeration.nextElement())[0]) {}
        // entryOffset is now zero or negative, so the first partly visible entry can start above
        // the clipped top.
        int drawY = y + entryOffset;
        // Stops once the next entry's bottom would pass the footer line, or when the entries run
        // out.
        for (; drawY + info[2] < MenuCanvas.screenHeight - footerHeight + 1; info = (int[]) (entry = (Object[]) enumeration.nextElement())[0]) {
            boolean highlighted = highlightId != -1 && info[1] == highlightId;
            int height = info[2];
            if (highlighted) {
                graphics.setColor(7829367);
                graphics.fillRect(0, drawY - 2, MenuCanvas.screenWidth, height);
            }
            graphics.setColor(0);
            if (info[0] == 0) {
                String text = (String) entry[1];
                if (menuTitle != null) {
                    if (menuTitle[0].equals(lookupText(7446))) {
                        graphics.setColor(1838704);
                    } else if (menuTitle[0].equals(lookupText(7430))) {
                        graphics.setColor(10619786);
                    }
                }
                TextRenderer.drawText(graphics, text, textMargin, drawY, 0);
            } else if (info[0] == 1) {
                graphics.drawImage((Image) entry[1], textMargin, drawY, 0);
            }
            drawY += height;
            if (!enumeration.hasMoreElements()) {
                break;
            }
        }
        graphics.setColor(0);
        graphics.drawLine(0, MenuCanvas.screenHeight - footerHeight - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - footerHeight - 1);
    }

    private void openTextMenu(int textId) {
        // Menu 21 is pushed with its text id so that going back can reopen it
        menuStack.addElement(new Long(0x15000000 | (0xffff & textId) << 16));
        // The text box fills the screen except for one font line plus 4 pixels.
        boxHeight = MenuCanvas.screenHeight - fontHeight - 4;
        addMessage(-1, textId);
        if (menuItems != null) {
            processMenuOps();
        }
        finishMenu(21);
        this.menuArg = textId;
    }

    final void openMenu(int menuId) {
        if (menuId == 0) {
            paused = true;
            stopAllSounds();
            // Turns the absolute start times into elapsed durations while paused. Resuming applies
            // the same expression again, which turns them back into timestamps shifted by the
            // pause. With startTime 1000, pausing at 5000 stores 4000, and resuming at 9000 gives
            // 5000, so 4000 ms still count as elapsed. The two conversions must stay paired.
            GameScreen.startTime = System.currentTimeMillis() - GameScreen.startTime;
            GameScreen.stageStart = System.currentTimeMillis() - GameScreen.stageStart;
        }
        changeState(menuId, 0, 0);
    }

    final void changeState(int menuId, int arg, int style) {
        selectedRow = 0;
        if (menuId == 0 || menuId == 20 || menuId == 14 || menuId == 17 || menuId == 18 || menuId == 19) {
            // Only these menus are recorded for going back. The entry is built from two terms
            // shifted by at least 16 bits, so its low 16 bits are zero and a reopened menu always
            // gets style 0.
            menuStack.addElement(new Long((0xffff & menuId) << 24 | (0xffff & arg) << 16));
        }
        boxHeight = fontHeight * 3 + 4;
        switch (menuId) {
            case 0:
                this.gameActive = false;
                setTextById(2818);
                addOption(4, 2816);
                if (!inMenu && !newGameStarted && stage != 17 && stage != 2 && world.sceneIds[world.sceneIndex] != 139
                        && world.sceneIds[world.sceneIndex] != 148 && (stage != 9 || flags[25])
                        && (stage != 15 || GameScreen.countdown == -1 || flags[34]) && getDemoState() == 0) {
                    addOption(2, 2817);
                }
                addOption(12, 1799);
                addOption(19, 1797);
                addOption(0, 2819);
                if (getDemoState() > 0) {
                    addOption(29, 2057);
                }
                break;
            case 2:
                setText((String) null);
                if (world.selectedKind != 1 && world.selectedKind != 2 || isSpecialStage(stage)) {
                    // One option per bit set in the action mask of the selected kind
                    for (int bit = 0; bit < 8; bit++) {
                        int mask = 1 << bit;
                        if ((kindActions[world.selectedKind] & mask) > 0) {
                            // The option value is the bit mask and the text id is 0x600 plus the
                            // bit, so bit 3 gives option 8 and text 0x603. A byte with bit 7 set
                            // is negative, but sign extension keeps bit 7, so that action is
                            // listed too.
                            addOption(mask, 0x600 | bit);
                        }
                    }
                } else {
                    addOption(4, 1538);
                    addOption(8, 1539);
                }
                confirmPending = false;
                break;
            case 3:
                {
                    int textId = GameScreen.itemTextId(arg);
                    if (arg == 15) {
                        addMessage(textId, textId + 2);
                        break;
                    }
                    addMessage(textId, textId + 1);
                    break;
                }
            case 4:
                addMessage(7446, arg);
                break;
            case 5:
                {
                    selectedItem = (byte) arg;
                    int textId = GameScreen.itemTextId(arg);
                    // From here arg is the image index, and that is what menuArg keeps, not the
                    // item number.
                    arg = itemImageIndex[arg];
                    boxHeight = (fontHeight << 1) + GameScreen.itemImages[arg].getHeight();
                    setTextById(7439);
                    Image image = GameScreen.itemImages[arg];
                    queueMenuImage(-1, image);
                    queueMenuItem(-1, lookupText(textId).replace('^', ' '));
                    break;
                }
            case 8:
                setText((String) null);
                buildPage(arg);
                break;
            case 9:
                {
                    // itemPairs holds a (text id, item) pair per index. The nested call builds
                    // menu 4, after which this menu still finishes as 9, so selecting it opens
                    // menu 5 for the stored item.
                    changeState(4, itemPairs[arg << 1], 0);
                    selectedItem = itemPairs[(arg << 1) + 1];
                    break;
                }
            case 10:
                this.helpTopic = arg;
                for (int index = 0; index < helpPages[arg].length; index += 2) {
                    addMessage(helpPages[arg][index], helpPages[arg][index + 1]);
                }
                break;
            case 11:
                for (int index = 0; index < infoPages[arg].length; index += 2) {
                    addMessage(infoPages[arg][index], infoPages[arg][index + 1]);
                }
                break;
            case 13:
                addMessage(-1, 7427);
                break;
            case 14:
                setTextById(2820);
                addOption(10, 529);
                addOption(11, 523);
                break;
            case 15:
                addMessage(-1, arg);
                break;
            case 16:
                // Any other style leaves the menu empty.
                if (style != 7446 && style != 7430 && style != 7447) {
                    break;
                }
                addMessage(style, arg);
                break;
            case 17:
                setTextById(1799);
                addOption(13, 2307);
                addOption(16, 2308);
                break;
            case 18:
                setTextById(2307);
                addOption(14, 2306);
                addOption(15, 2305);
                // Preselects the row matching the current setting.
                menuCursor = soundEnabled ? 0 : 1;
                break;
            case 19:
                setTextById(2308);
                addOption(17, 2306);
                addOption(18, 2305);
                menuCursor = vibrationEnabled ? 0 : 1;
                break;
            case 20:
                setTextById(1797);
                addOption(20, 1796);
                addOption(21, 1794);
                break;
            default:
                break;
        }
        // Menu 0 skips the queued menu operations.
        if (menuItems != null && menuId != 0) {
            processMenuOps();
        }
        finishMenu(menuId);
        menuArg = arg;
        this.menuStyle = style;
    }

    private void finishMenu(int menuId) {
        if (menuTitle != null) {
            // This height matches drawMenu: one font line per title line, plus the separator line
            // and a 2-pixel gap.
            titleHeight = menuTitle.length * fontHeight + 3;
            contentHeight += titleHeight;
        }
        scrollable = contentHeight - titleHeight < visibleHeight;
        this.currentMenuId = menuId;
        menuOpen = true;
        layoutMenu(true);
    }

    private void onMenuSelect(int option) {
        int menuId = this.currentMenuId;
        menuOpen = false;
        if (!paused) {
            this.gameActive = true;
        }
        menuDismissed = false;
        this.currentMenuId = -1;
        // Closing a help page does nothing more here; checkEvents handles the topic.
        if (menuId == 10) {
            return;
        }
        switch (menuId) {
            case 2:
                // Only the low 16 bits of the selected object's value identify it for
                // performAction.
                performAction((int) (world.objects[world.selectedObject] & 0xffffL), world.selectedKind, (byte) option);
                return;
            case 3:
                return;
            case 5:
                return;
            case 8:
                restoreLevel(stage);
                stopAllSounds();
                if (effectPending) {
                    clearEffect();
                    effectPending = false;
                }
                GameScreen.phase = 4;
                GameScreen.countdown = -1;
                GameScreen.markerState = -1;
                MenuCanvas.setState(3);
                return;
            case 9:
                {
                    int item = this.selectedItem;
                    changeState(5, item, 0);
                    return;
                }
            case 11:
                vibrate(400);
                playTrack(menuTrack);
                return;
            default:
                switch (option) {
                    case 0:
                        // Outside demo mode, quitting first asks for confirmation through menu 14,
                        // whose option 10 performs the quit.
                        if (getDemoState() == 0) {
                            openMenu(14);
                            return;
                        }
                        menuStack.removeAllElements();
                        releaseResources(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        paused = false;
                        restoreLevel(stage);
                        stopAllSounds();
                        if (effectPending) {
                            clearEffect();
                            effectPending = false;
                        }
                        GameScreen.phase = 4;
                        GameScreen.countdown = -1;
                        GameScreen.markerState = -1;
                        MenuCanvas.setState(14);
                        return;
                    case 2:
                        storeGame(true);
                        paused = false;
                        openMenu(13);
                        return;
                    case 4:
                        // Go back: drop the current menu and reopen the previous one
                        if (menuStack.size() != 0) {
                            menuStack.removeElementAt(menuStack.size() - 1);
                        }
                        if (menuStack.size() != 0) {
                            // The top entry was pushed when the current menu opened, so it is
                            // dropped first. The one below is popped too because changeState
                            // pushes it again for the ids it stacks. Each entry keeps the menu id
                            // from bit 24, the argument from bit 16 and the style in the low 16
                            // bits, each read back masked to 16 bits.
                            long packedMenu = ((Long) menuStack.elementAt(menuStack.size() - 1)).longValue();
                            menuStack.removeElementAt(menuStack.size() - 1);
                            changeState((int) (0xffffL & packedMenu >> 24), (int) (0xffffL & packedMenu >> 16),
                                    (int) (0xffffL & packedMenu));
                            return;
                        }
                        paused = false;
                        // This is the inverse of the conversion made when menu 0 opened. It runs
                        // only once the back stack is empty, so the clock resumes when the last
                        // menu closes.
                        GameScreen.startTime = System.currentTimeMillis() - GameScreen.startTime;
                        GameScreen.stageStart = System.currentTimeMillis() - GameScreen.stageStart;
                        this.gameActive = true;
                        if (queuedMenu != -1 && queuedMenu != 0) {
                            changeState(queuedMenu, queuedMenuArg, queuedMenuStyle);
                            queuedMenu = -1;
                            for (int press = 0; press < queuedKeyPresses; press++) {
                                canvas.keyPressed(-6);
                                layoutMenu(false);
                                MenuCanvas.lastKeyTime = Integer.MIN_VALUE;
                            }
                            queuedKeyPresses = 0;
                            return;
                        }
                        break;
                    case 10:
                        menuStack.removeAllElements();
                        releaseResources(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        paused = false;
                        restoreLevel(stage);
                        stopAllSounds();
                        if (effectPending) {
                            clearEffect();
                            effectPending = false;
                        }
                        GameScreen.phase = 4;
                        GameScreen.countdown = -1;
                        GameScreen.markerState = -1;
                        if (getDemoState() > 0) {
                            MenuCanvas.setState(14);
                            return;
                        }
                        MenuCanvas.setState(3);
                        break;
                    case 12:
                        openMenu(17);
                        return;
                    case 13:
                        openMenu(18);
                        return;
                    case 14:
                        soundEnabled = true;
                        pendingSound = 6;
                        MenuCanvas.optionDelay = 5;
                        return;
                    case 15:
                        soundEnabled = false;
                        stopAllSounds();
                        MenuCanvas.optionDelay = 5;
                        return;
                    case 16:
                        openMenu(19);
                        return;
                    case 17:
                        vibrationEnabled = true;
                        vibrate(200);
                        MenuCanvas.optionDelay = 5;
                        return;
                    case 18:
                        vibrationEnabled = false;
                        MenuCanvas.optionDelay = 5;
                        return;
                    case 19:
                        openMenu(20);
                        return;
                    case 20:
                        openTextMenu(1025);
                        return;
                    case 21:
                        openTextMenu(1024);
                        return;
                    case 29:
                        if (!bossVisible) {
                            MenuCanvas.setState(15);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    static void storeSettings(boolean save) {
        byte[] data = new byte[1];
        try {
            RecordStore store;
            if (save) {
                try {
                    // Opening without create throws when the store is missing, and the catch then
                    // creates it.
                    store = RecordStore.openRecordStore("shlang", false);
                } catch (Exception ignored) {
                    store = RecordStore.openRecordStore("shlang", true);
                }
                // Record 1: option bits (0x80 sound, 0x40 vibration)
                data[0] = 0;
                if (soundEnabled) {
                    data[0] |= 0x80;
                } else {
                    data[0] &= 0x7f;
                }
                if (vibrationEnabled) {
                    data[0] |= 0x40;
                } else {
                    data[0] &= 0xbf;
                }
                // RMS numbers records from 1, so the first addRecord on a new store creates record
                // 1 and the next creates record 2.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, 1);
                } else {
                    store.setRecord(1, data, 0, 1);
                }
                // Record 2: language index
                if (language == "en") {
                    data[0] = 0;
                } else if (language == "es") {
                    data[0] = 1;
                } else if (language == "fr") {
                    data[0] = 2;
                } else if (language == "de") {
                    data[0] = 3;
                } else if (language == "it") {
                    data[0] = 4;
                } else if (language == "pt") {
                    data[0] = 5;
                }
                if (store.getNumRecords() == 1) {
                    store.addRecord(data, 0, 1);
                } else {
                    store.setRecord(2, data, 0, 1);
                }
            } else if ((store = RecordStore.openRecordStore("shlang", false)).getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                if ((data[0] & 0x80) != 0) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
                if ((data[0] & 0x40) != 0) {
                    vibrationEnabled = true;
                } else {
                    vibrationEnabled = false;
                }
                store.getRecord(2, data, 0);
                // An unknown index leaves language unchanged.
                switch (data[0]) {
                    case 0:
                        language = "en";
                        break;
                    case 1:
                        language = "es";
                        break;
                    case 2:
                        language = "fr";
                        break;
                    case 3:
                        language = "de";
                        break;
                    case 4:
                        language = "it";
                        break;
                    case 5:
                        language = "pt";
                        break;
                    default:
                        break;
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void storeGame(boolean save) {
        int unused = 0;
        byte[] data = new byte[57];
        try {
            // The store is opened with create set, so even a load leaves an empty "shsav" store
            // behind, and hasSavedGame then reports true.
            RecordStore store = RecordStore.openRecordStore("shsav", true);
            if (save) {
                saving = true;
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
                // Layout: stage, 16 progress bytes, 35 flags, then five counters
                data[0] = (byte) this.stage;
                // Bytes 1-16 hold actionBytes, 17-51 hold one flag each and 52-56 hold the
                // counters, giving 1 + 16 + 35 + 5 = 57 bytes. Each counter is cast to byte, so a
                // value outside -128..127 does not survive a round trip.
                System.arraycopy(actionBytes, 0, data, 1, 16);
                for (int index = 0; index < 35; index++) {
                    if (flags[index]) {
                        data[17 + index] = 1;
                    }
                }
                data[52] = (byte) collectedCount;
                data[53] = (byte) visitCount;
                data[54] = (byte) bonusCount;
                data[55] = (byte) healthLost;
                data[56] = (byte) scrollRow;
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else {
                // Centres a 160-pixel square area: a screen 240 pixels wide gives offsetX = (240 -
                // 160) >> 1 = 40.
                offsetX = MenuCanvas.screenWidth - 160 >> 1;
                offsetY = MenuCanvas.screenHeight - 160 >> 1;
                if (store.getNumRecords() > 0) {
                    store.getRecord(1, data, 0);
                    // The stage comes back as a signed byte.
                    this.stage = data[0];
                    System.arraycopy(data, 1, actionBytes, 0, 16);
                    for (int index = 0; index < 35; index++) {
                        if (data[17 + index] == 1) {
                            flags[index] = true;
                        } else {
                            flags[index] = false;
                        }
                    }
                    collectedCount = data[52];
                    visitCount = data[53];
                    bonusCount = data[54];
                    healthLost = data[55];
                    scrollRow = data[56];
                    // All fields are restored before applyProgress and enterLevel run. levelIntro
                    // and paused are cleared after enterLevel.
                    applyProgress();
                    enterLevel(this.stage, (byte) 3);
                    levelIntro = false;
                    paused = false;
                    if (flags[27] && this.stage == 1) {
                        modWallId[0] = 2;
                        modWallId[1] = 1;
                        modWallId[2] = 5;
                        modWallId[3] = 3;
                        modWallId[4] = 6;
                        chosenIndex = world.addEffect(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ignored) {}
        if (saving) {
            saving = false;
        }
    }

    /**
     * Reports only that the store exists, not that it holds a record.
     */
    static boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("shsav", false);
            found = true;
            store.closeRecordStore();
        } catch (Exception ignored) {}
        return found;
    }

    static boolean hasSettings() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("shlang", false);
            found = true;
            store.closeRecordStore();
        } catch (Exception ignored) {}
        return found;
    }

    public final void resetGame() {
        stage = -1;
        actionCode = 0;
        currentMenuId = -1;
        menuArg = -1;
        menuOpen = false;
        menuItems = null;
        world = null;
        gameOver = false;
        // These are the starting values for a new game. The first two action bytes start at 1 and
        // the rest at 0.
        scrollRow = 10;
        healthLost = 5;
        for (int index = 0; index < 35; index++) {
            flags[index] = false;
        }
        actionBytes[0] = 1;
        actionBytes[1] = 1;
        for (int index = 2; index < actionBytes.length; index++) {
            actionBytes[index] = 0;
        }
        offsetX = MenuCanvas.screenWidth - 160 >> 1;
        offsetY = MenuCanvas.screenHeight - 160 >> 1;
        loadLevel(0);
        inMenu = false;
        this.gameActive = false;
        menuOpen = false;
        newGameStarted = true;
        introStep = 0;
        // Opens message 788 as menu 15 only after the level is loaded and all menu state is reset.
        changeState(15, 788, 0);
    }
}
