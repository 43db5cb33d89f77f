package game;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    private GameCanvas canvas = new GameCanvas(this);
    String message;
    int stage = -1;
    private static int[] flags;
    GameWorld world;
    Image backBuffer;
    private short[][] tileMap;
    private String[] labels;
    private static byte[] levelData;
    static byte[] saveData;

    public static boolean debugMode = false;
    static int frameCount2;
    private static int lastSubState;
    private static int highlightColor = 166;
    static boolean clearSave = false;
    static boolean[] unlocked = new boolean[35];

    private int direction = 0;
    private Vector history = new Vector<>();
    private int lastLevelStage;

    private boolean doorOpened;

    private int actionRow = 0;
    private int passCount = 0;
    private static int nextState;

    private boolean dirty2 = false;
    boolean active3 = false;
    boolean active4 = false;

    // Leaves the current stage, frees its images and prepares the resources of the given one
    private void loadLevel(int n) {
        // The history vector is emptied on every stage change, including when n has no case.
        this.history.removeAllElements();
        if (this.stage > 2) {
            // Read only when leaving a stage above 2. levelData holds three bytes per stage,
            // counted from stage 3, and this takes the first of them: leaving stage 5 reads index
            // (5 - 3) * 3 = 6. When the stage being left is 0 to 2, direction keeps the value from
            // an earlier call, and case 2 below branches on it.
            this.direction = GameMidlet.levelData[(this.stage - 3) * 3];
            GameMidlet.lastSubState = this.direction;
            this.lastLevelStage = this.stage;
        }
        // This must run before line 55 overwrites stage, because it is given the stage being left.
        // For stages 14 and 15 it also checks actionRow, so actionRow must already hold the
        // destination here.
        this.unloadLevel(this.stage);
        // clearSave is consumed once here: themes are unloaded a single time, and then the flag is
        // turned off.
        if (GameMidlet.clearSave){
            this.unloadThemes();
            GameMidlet.clearSave = false;
        }

        // passCount keeps the stage being left. The new stage is taken from actionRow, not from n,
        // so the caller has to set actionRow before calling this.
        this.passCount = this.stage;
        // From here on, stage names the destination. Anything that needs the old stage has to run
        // above this line.
        this.stage = this.actionRow;

        // The back buffer, overlay, tile map, labels and tile cache references are dropped before
        // the collection, so their memory can be reclaimed before the next stage loads.
        this.backBuffer = null;
        GameCanvas.overlay = null;

        GameMidlet.debugMode = false;
        this.tileMap = null;
        this.labels = null;
        System.gc();
        this.tileMap = null;
        this.labels = null;
        GameWorld.tileCache = null;
        // These images are released on every stage change, whichever stage is being left or
        // entered.
        this.releaseImage(113);
        this.releaseImage(110);
        this.releaseImage(107);
        this.releaseImage(85);
        this.releaseImage(112);
        this.releaseImage(131);
        this.releaseImage(118);
        this.releaseImage(123);
        this.releaseImage(106);
        this.releaseImage(105);
        this.releaseImage(122);
        this.releaseImage(94);
        this.releaseImage(96);
        this.releaseImage(108);
        this.releaseImage(104);
        this.releaseImage(120);
        this.releaseImage(157);
        this.releaseImage(159);
        this.releaseImage(151);
        this.releaseImage(139);
        this.releaseImage(148);
        this.releaseImage(39);
        this.releaseImage(89);
        this.releaseImage(140);
        this.releaseImage(156);
        this.releaseImage(116);
        this.releaseImage(134);
        // The image cache reference is cleared after the releases and before the second
        // collection.
        GameWorld.imageCache = null;
        System.gc();

        // The default loads only theme 6. Stages 5, 11, 14, 15, 17 and 18 replace this array with
        // their own.
        boolean[] themeLoaded = {
            false, false, false, false, false, false, true, false
        };

        int[] r9 = null;

        // Each stage case zeroes flags whose indices largely match the image ids that unloadLevel
        // releases for that same stage. It sets nextState before calling buildScreenImage, and may
        // replace the theme and resource lists. An n with no case changes nothing here, so r9
        // stays null and the default themes are used.
        switch (n) {
            case 0: {
                // Stage 0 adds id 3 to the ten shared ids. Stage 2 further down uses only the ten.
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 3};
                break;
            }
            case 1: {
                flags[18] = 0;
                flags[167] = 0;
                flags[168] = 0;
                nextState = 21;
                this.buildScreenImage();
                break;
            }
            case 2: {
                // This resets highlightColor to the same value it starts with, 166.
                GameMidlet.highlightColor = 166;
                flags[166] = 0;
                // direction comes from the stage left (see line 44). Only 0 and 1 pick a branch;
                // any other value leaves just flags[166] cleared before the screen image is built.
                switch (this.direction) {
                case 0:
                    // unlocked[30] decides which of two state pairs is used for both directions:
                    // 12/6 versus 14/4, and 15/7 versus 16/5.
                    if (GameMidlet.unlocked[30]){
                        flags[12] = 0;
                        nextState = 6;
                    }else{
                        flags[14] = 0;
                        nextState = 4;
                    }
                    break;
                case 1:
                    if (GameMidlet.unlocked[30]){
                        flags[15] = 0;
                        nextState = 7;
                    }else{
                        flags[16] = 0;
                        // Only one of flags 153 and 164 is cleared, chosen by unlocked[5].
                        // unloadLevel(2) releases both.
                        if (GameMidlet.unlocked[5]){
                            flags[153] = 0;
                        }else{ 
                            flags[164] = 0;
                        }
                        nextState = 5;
                    }
                    break;
                default:
                    break;
                }
                this.buildScreenImage();
                r9 = new int[]{8,2,11,7,10,9,4,29,5,6};
                break;
            }
            case 3: {
                flags[99] = 0;
                flags[77] = 0;
                flags[84] = 0;
                flags[46] = 0;
                flags[93] = 0;
                flags[86] = 0;
                flags[28] = 0;
                flags[7] = 0;
                flags[49] = 0;
                // The flag at 141 is left as it is once unlocked[6] is set.
                if (!GameMidlet.unlocked[6]){
                    flags[141] = 0;
                }
                flags[146] = 0;
                nextState = 2;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 12};
                break;
            }
            case 4: {
                flags[61] = 0;
                flags[87] = 0;
                flags[27] = 0;
                flags[73] = 0;
                flags[63] = 0;
                flags[20] = 0;
                flags[40] = 0;
                flags[74] = 0;
                flags[160] = 0;
                nextState = 13;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 13};
                break;
            }
            case 5: {
                flags[61] = 0;
                flags[101] = 0;
                flags[67] = 0;
                flags[149] = 0;
                flags[135] = 0;
                flags[65] = 0;
                flags[59] = 0;
                flags[47] = 0;
                flags[111] = 0;
                flags[25] = 0;
                flags[34] = 0;
                flags[33] = 0;
                nextState = 1;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, false, false, false, false, false, true, true
                };
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 14};
                break;
            }
            case 6: {
                flags[11] = 0;
                flags[45] = 0;
                flags[121] = 0;
                flags[127] = 0;
                flags[35] = 0;
                flags[41] = 0;
                flags[31] = 0;
                flags[91] = 0;
                flags[98] = 0;
                nextState = 14;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 15};
                break;
            }
            case 7: {
                flags[11] = 0;
                flags[45] = 0;
                flags[121] = 0;
                flags[127] = 0;
                flags[35] = 0;
                flags[41] = 0;
                flags[31] = 0;
                flags[91] = 0;
                flags[163] = 0;
                flags[137] = 0;
                nextState = 15;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 16};
                break;
            }
            case 8: {
                flags[11] = 0;
                flags[45] = 0;
                flags[121] = 0;
                flags[127] = 0;
                flags[35] = 0;
                flags[41] = 0;
                flags[31] = 0;
                flags[91] = 0;
                nextState = 16;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 17};
                break;
            }
            case 9: {
                // Once unlocked[26] or unlocked[25] is set, the matching flags are kept rather
                // than zeroed.
                if(!GameMidlet.unlocked[26]) flags[143] = 0;
                flags[9] = 0;
                flags[50] = 0;
                if(!GameMidlet.unlocked[25]){
                    flags[102] = 0;
                    flags[128] = 0;
                    flags[161] = 0;
                    flags[158] = 0;
                    flags[165] = 0;
                    flags[95] = 0;
                    flags[147] = 0;
                    flags[125] = 0;
                    flags[115] = 0;
                    flags[144] = 0;
                    flags[126] = 0;
                    flags[114] = 0;
                    flags[169] = 0;
                }
                nextState = 10;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 18};
                break;
            }
            case 10: {
                flags[19] = 0;
                flags[52] = 0;
                flags[6] = 0;
                if (!GameMidlet.unlocked[17]){
                    flags[132] = 0;
                }
                if (!GameMidlet.unlocked[16]){
                    flags[83] = 0;
                }
                flags[58] = 0;
                flags[56] = 0;
                flags[60] = 0;
                nextState = 11;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 19};
                break;
            }
            case 11: {
                flags[19] = 0;
                flags[52] = 0;
                flags[6] = 0;
                flags[62] = 0;
                flags[54] = 0;
                if(!GameMidlet.unlocked[15]){
                    flags[162] = 0;
                }
                flags[78] = 0;
                nextState = 12;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, false, false, false, true, false, true, false
                };
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 20};
                break;
            }
            case 12: {
                flags[61] = 0;
                flags[124] = 0;
                flags[68] = 0;
                flags[57] = 0;
                flags[100] = 0;
                flags[154] = 0;
                flags[32] = 0;
                flags[17] = 0;
                flags[13] = 0;
                nextState = 17;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 21};
                break;
            }
            case 13: {
                flags[21] = 0;
                flags[37] = 0;
                if(!GameMidlet.unlocked[7]){
                    flags[26] = 0;
                    flags[133] = 0;
                    flags[103] = 0;
                }
                flags[24] = 0;
                flags[17] = 0;
                nextState = 20;
                this.buildScreenImage();
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 22};
                break;
            }
            case 14: {
                if(!GameMidlet.unlocked[18]){
                    flags[155] = 0;
                }
                flags[82] = 0;
                flags[30] = 0;
                flags[119] = 0;
                flags[76] = 0;
                flags[80] = 0;
                flags[43] = 0;
                flags[64] = 0;
                flags[51] = 0;
                flags[55] = 0;
                flags[22] = 0;
                flags[29] = 0;
                nextState = 3;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, true, false, false, false, false, true, false
                };
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 23};
                break;
            }
            case 15: {
                flags[79] = 0;
                flags[71] = 0;
                flags[142] = 0;
                flags[150] = 0;
                flags[48] = 0;
                flags[38] = 0;
                flags[129] = 0;
                flags[42] = 0;
                // This block runs only while unlocked[8] is set and unlocked[34] is not.
                // unloadLevel(15) releases all of these images regardless.
                if(GameMidlet.unlocked[8] && !GameMidlet.unlocked[34]){
                    flags[53] = 0;
                    flags[102] = 0;
                    flags[128] = 0;
                    flags[97] = 0;
                    flags[161] = 0;
                    flags[158] = 0;
                    flags[165] = 0;
                    flags[75] = 0;
                    flags[72] = 0;
                    flags[66] = 0;
                    flags[69] = 0;
                    flags[169] = 0;
                }
                // doorOpened is reset only when entering stage 15.
                this.doorOpened = false;
                nextState = 9;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, false, true, false, false, false, true, false
                };
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 24};
                break;
            }
            case 16: {
                flags[1] = 0;
                flags[117] = 0;
                flags[130] = 0;
                flags[136] = 0;
                flags[145] = 0;
                nextState = 19;
                this.buildScreenImage();
                break;
            }
            case 17: {
                flags[60] = 0;
                flags[2] = 0;
                flags[10] = 0;
                flags[19] = 0;
                flags[88] = 0;
                flags[90] = 0;
                flags[92] = 0;
                nextState = 8;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, false, false, true, false, false, true, false
                };
                break;
            }
            case 18: {
                flags[36] = 0;
                flags[111] = 0;
                flags[25] = 0;
                flags[67] = 0;
                if(!GameMidlet.unlocked[0]){
                    flags[109] = 0;
                }
                flags[149] = 0;
                flags[135] = 0;
                flags[34] = 0;
                flags[33] = 0;
                flags[44] = 0;
                flags[70] = 0;
                flags[81] = 0;
                if(!GameMidlet.unlocked[1]){
                    flags[152] = 0;
                }
                nextState = 0;
                this.buildScreenImage();
                
                // The theme at index 5 is loaded for stage 18 only until unlocked[33] is set.
                // Index 7 is loaded in both cases.
                if(!GameMidlet.unlocked[33]){
                    themeLoaded = new boolean[]{
                        false, false, false, false, false, true, true, true
                    };
                }else{
                    themeLoaded = new boolean[]{
                        false, false, false, false, false, false, true, true
                    };
                }
                r9 = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 27};
                break;
            }
            case 19: {
                flags[1] = 0;
                flags[117] = 0;
                nextState = 18;
                this.buildScreenImage();
                break;
            }
            default:
                break;
        }
        // r9 is null for stages 1, 16, 17 and 19 and for unmatched n, and it is passed on as it
        // is. Every non-null list starts with the same ten ids, 8, 2, 11, 7, 10, 9, 4, 29, 5, 6,
        // and cases other than 2 add one stage-specific id.
        this.loadResources(r9);
        // GameWorld is created only on the first load and reused afterward. It is built after
        // loadResources and before loadThemes.
        if (this.world == null) {
            this.world = new GameWorld(this, this.canvas);
        }
        // Themes are loaded last, after the world exists.
        this.loadThemes(themeLoaded);
        System.gc();
    }

    // Releases the images used by the given stage
    private void unloadLevel(final int n) {
        // n is the stage being left. Stage 0 and unmatched values release nothing, but the
        // collection below still runs.
        switch (n) {
        // Several stages share image ids, such as 11, 45 and 121 in stages 6 to 8, or 4, 2, 23 and
        // 8 in stages 9 to 15. Leaving any of these stages releases the shared ones too.
        case 1:
            this.releaseImage(18);
            this.releaseImage(167);
            this.releaseImage(168);
            break;
        case 2:
            this.releaseImage(14);
            this.releaseImage(16);
            this.releaseImage(12);
            this.releaseImage(15);
            this.releaseImage(166);
            this.releaseImage(153);
            this.releaseImage(164);
            break;
        case 3:
            this.releaseImage(99);
            this.releaseImage(77);
            this.releaseImage(84);
            this.releaseImage(86);
            this.releaseImage(46);
            this.releaseImage(93);
            this.releaseImage(28);
            this.releaseImage(7);
            this.releaseImage(49);
            this.releaseImage(141);
            this.releaseImage(146);
            break;
        case 4:
            this.releaseImage(61);
            this.releaseImage(87);
            this.releaseImage(27);
            this.releaseImage(73);
            this.releaseImage(63);
            this.releaseImage(20);
            this.releaseImage(40);
            this.releaseImage(74);
            this.releaseImage(160);
            break;
        case 5:
            this.releaseImage(61);
            this.releaseImage(65);
            this.releaseImage(59);
            this.releaseImage(47);
            this.releaseImage(101);
            this.releaseImage(111);
            this.releaseImage(25);
            this.releaseImage(67);
            this.releaseImage(149);
            this.releaseImage(135);
            this.releaseImage(34);
            this.releaseImage(33);
            break;
        case 6:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            this.releaseImage(98);
            break;
        case 7:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            this.releaseImage(163);
            this.releaseImage(137);
            break;
        case 8:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            break;
        case 9:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(143);
            this.releaseImage(9);
            this.releaseImage(50);
            this.releaseImage(102);
            this.releaseImage(128);
            this.releaseImage(161);
            this.releaseImage(158);
            this.releaseImage(165);
            this.releaseImage(95);
            this.releaseImage(147);
            this.releaseImage(125);
            this.releaseImage(115);
            this.releaseImage(144);
            this.releaseImage(126);
            this.releaseImage(114);
            this.releaseImage(169);
            break;
        case 10:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(19);
            this.releaseImage(52);
            this.releaseImage(6);
            this.releaseImage(132);
            this.releaseImage(83);
            this.releaseImage(58);
            this.releaseImage(56);
            this.releaseImage(60);
            break;
        case 11:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(19);
            this.releaseImage(52);
            this.releaseImage(6);
            this.releaseImage(62);
            this.releaseImage(54);
            this.releaseImage(162);
            this.releaseImage(78);
            break;
        case 12:
            this.releaseImage(61);
            this.releaseImage(124);
            this.releaseImage(68);
            this.releaseImage(57);
            this.releaseImage(100);
            this.releaseImage(154);
            this.releaseImage(32);
            this.releaseImage(17);
            this.releaseImage(13);
            break;
        case 13:
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(21);
            this.releaseImage(37);
            this.releaseImage(26);
            this.releaseImage(133);
            this.releaseImage(103);
            this.releaseImage(24);
            this.releaseImage(17);
            // Image 171 is released when leaving stage 13, although case 13 in loadLevel does not
            // zero flags[171].
            this.releaseImage(171);
            break;
        case 14:
            // Images 3, 10 and 0 are released only when moving from stage 14 to 15. Any other exit
            // from 14 keeps them.
            if(this.actionRow == 15){
                this.releaseImage(3);
                this.releaseImage(10);
                this.releaseImage(0);
            }
            this.releaseImage(155);
            this.releaseImage(43);
            this.releaseImage(64);
            this.releaseImage(82);
            this.releaseImage(30);
            this.releaseImage(51);
            this.releaseImage(119);
            this.releaseImage(55);
            this.releaseImage(76);
            this.releaseImage(80);
            this.releaseImage(22);
            this.releaseImage(29);
            break;
        case 15:
            // Image 5 is released only when heading to stage 14. Every other destination from 15
            // keeps it loaded, while 4, 2, 23 and 8 are released either way.
            if(this.actionRow == 14){
                this.releaseImage(4);
                this.releaseImage(5);
                this.releaseImage(2);
                this.releaseImage(23);
                this.releaseImage(8);
            }else{
                this.releaseImage(4);
                this.releaseImage(2);
                this.releaseImage(23);
                this.releaseImage(8);
            }
            this.releaseImage(79);
            this.releaseImage(142);
            this.releaseImage(48);
            this.releaseImage(71);
            this.releaseImage(150);
            this.releaseImage(38);
            this.releaseImage(129);
            this.releaseImage(42);
            this.releaseImage(53);
            this.releaseImage(102);
            this.releaseImage(128);
            this.releaseImage(97);
            this.releaseImage(161);
            this.releaseImage(158);
            this.releaseImage(165);
            this.releaseImage(75);
            this.releaseImage(72);
            this.releaseImage(66);
            this.releaseImage(69);
            this.releaseImage(169);
            break;
        case 16:
            this.releaseImage(1);
            this.releaseImage(117);
            this.releaseImage(130);
            this.releaseImage(136);
            this.releaseImage(145);
            break;
        case 17:
            this.releaseImage(60);
            this.releaseImage(2);
            this.releaseImage(10);
            this.releaseImage(19);
            this.releaseImage(88);
            this.releaseImage(90);
            this.releaseImage(92);
            break;
        case 18:
            this.releaseImage(36);
            this.releaseImage(111);
            this.releaseImage(25);
            this.releaseImage(67);
            this.releaseImage(109);
            this.releaseImage(149);
            this.releaseImage(135);
            this.releaseImage(34);
            this.releaseImage(33);
            this.releaseImage(44);
            this.releaseImage(70);
            this.releaseImage(81);
            this.releaseImage(152);
            break;
        case 19:
            this.releaseImage(1);
            this.releaseImage(117);
            break;
        default:
            break;
        }
        // The collection runs after every unload, even when nothing was released.
        System.gc();
    }
}
