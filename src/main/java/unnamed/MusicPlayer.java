package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import game.CMidlet;

/**
 * Music through the phone's media API (music id n is "/music/n.mid" in the jar; a missing one
 * stays silent, and all stay silent while sound is off), and the phone's text entry for the login,
 * registration and role-name fields.
 */
public class MusicPlayer implements CommandListener {
    /**
     * These are track ids, and each plays "/music/<id>.mid".
     */
    private static final byte MUSIC_LOAD = 1;
    private static final byte MUSIC_FIELD = 2;
    private static final byte MUSIC_BATTLE = 3;
    /** Text entry modes of openInput, and the role-name entry of openNameInput. */
    private static final byte INPUT_LOGIN = 0;
    private static final byte INPUT_REGISTER = 1;
    private static final byte INPUT_NAME = 3;

    private static MusicPlayer instance;
    private Player music;
    /** The music track of where the player is, played again by resume; 0 for none. */
    private int musicId;
    private byte inputMode;
    private TextField first;
    private TextField second;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /** Music while a map loads on entering the world. */
    public void playLoad() {
        play(MUSIC_LOAD);
    }

    /** Music of a map reached in the world. */
    public void playBattle() {
        play(MUSIC_BATTLE);
    }

    public void setBattleMode(boolean battle) {
        play(battle ? MUSIC_BATTLE : MUSIC_FIELD);
    }

    /** Stops the music and forgets the track: the player has left the world. */
    public void stop() {
        // Clearing musicId after the pause stops resume from restarting any music.
        pause();
        musicId = 0;
    }

    /** Stops the music; resume plays the track of where the player is again. */
    public void pause() {
        stopPlayer(music);
        music = null;
    }

    public void resume() {
        if (musicId != 0) {
            play(musicId);
        }
    }

    /** Plays music track id, repeated until stopped. */
    public void play(int id) {
        // The old player is closed before the next one opens, so only one player is held.
        stopPlayer(music);
        // The id is kept even when the track cannot open, so a later resume tries it again.
        musicId = id;
        music = open("/music/" + id + ".mid");
    }

    /** A started player of the jar's music, repeated until stopped, or null when sound is off or it cannot play. */
    private Player open(String path) {
        // With sound off no player is created, but musicId still records the track.
        if (!LoginHelper.soundOn) {
            return null;
        }
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            // A loop count of -1 repeats the track without end until the player is closed.
            p.setLoopCount(-1);
            p.start();
            return p;
        } catch (Throwable e) {
            Logger.getInstance().log("cannot play " + path + ": " + e);
            return null;
        }
    }

    private void stopPlayer(Player p) {
        if (p != null) {
            try {
                // close also stops playback and frees the player's media resources.
                p.close();
            } catch (Throwable e) {
                Logger.getInstance().log("player close: " + e);
            }
        }
    }

    /**
     * The phone's text entry over the canvas. Mode 0: account and password of the login form;
     * mode 1: account and password of a new account, sent as a registration; mode 2: one text
     * field (MenuController.roleNameInput).
     */
    public void openInput(String title, byte mode) {
        MenuController menu = MenuController.getInstance();
        Form form = new Form(title == null ? "" : title);
        if (mode == INPUT_LOGIN) {
            // fit keeps the initial text within the maximum size, since TextField rejects longer
            // text with IllegalArgumentException.
            first = new TextField("", fit(menu.accountInput, 20), 20, TextField.ANY);
            second = new TextField("", fit(menu.passwordInput, 11), 11, TextField.PASSWORD);
        } else if (mode == INPUT_REGISTER) {
            GameState state = GameState.getInstance();
            first = new TextField("", fit(state.registerAccount, 20), 20, TextField.ANY);
            // The registration password always starts empty.
            second = new TextField("", "", 11, TextField.PASSWORD);
        } else {
            // Mode 2, and any mode not handled above, gets a single text field.
            first = new TextField("", fit(menu.roleNameInput, 20), 20, TextField.ANY);
            second = null;
        }
        form.append(first);
        if (second != null) {
            form.append(second);
        }
        // The mode is recorded so commandAction knows which fields to read back.
        inputMode = mode;
        show(form);
    }

    /** The role-name entry of the creation screen; maxLength is the longest name allowed. */
    public void openNameInput(byte maxLength) {
        MenuController menu = MenuController.getInstance();
        inputMode = INPUT_NAME;
        // TextBox needs a maximum size above zero, so a length of 0 or less becomes 1.
        int size = Math.max(1, (int) maxLength);
        TextBox box = new TextBox("", fit(menu.roleNameInput, size), size, TextField.ANY);
        // This mode has no form fields, because commandAction reads the TextBox directly.
        first = null;
        second = null;
        show(box);
    }

    /** text cut to at most size characters (null gives ""). */
    private static String fit(String text, int size) {
        if (text == null) {
            return "";
        }
        return text.length() > size ? text.substring(0, size) : text;
    }

    private void show(Displayable screen) {
        MenuController menu = MenuController.getInstance();
        // Both commands have priority 1; commandAction tells them apart by their type.
        screen.addCommand(new Command(menu.strOk, Command.OK, 1));
        screen.addCommand(new Command(menu.strBack, Command.BACK, 1));
        screen.setCommandListener(this);
        Display.getDisplay(CMidlet.getInstance()).setCurrent(screen);
    }

    /** OK takes the text into the form it was opened from; both commands return to the canvas. */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            MenuController menu = MenuController.getInstance();
            if (inputMode == INPUT_NAME) {
                // Text is trimmed in every mode, so leading and trailing spaces are never stored.
                menu.roleNameInput = ((TextBox) d).getString().trim();
            } else if (inputMode == INPUT_LOGIN) {
                menu.accountInput = first.getString().trim();
                menu.passwordInput = second.getString().trim();
            } else if (inputMode == INPUT_REGISTER) {
                String account = first.getString().trim();
                String pw = second.getString().trim();
                // An empty account or password is not sent.
                if (account.length() > 0 && pw.length() > 0) {
                    GameState.getInstance().registerAccount = account;
                    GameState.getInstance().registerPassword = pw;
                    // Busy is set before the registration request is sent.
                    GameContext.getInstance().setBusy(true);
                    BattleController.getInstance().register(account, pw);
                }
            } else {
                menu.roleNameInput = first.getString().trim();
            }
        }
        // The fields are dropped after both OK and Back, so the closed screen's fields are not
        // held.
        first = null;
        second = null;
        // Back discards the typed text; only OK stores it.
        Display.getDisplay(CMidlet.getInstance()).setCurrent(GameContext.getInstance());
    }
}
