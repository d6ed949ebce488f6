/*
 * Full-screen canvas that forwards painting and keys to a GameScreen2 engine and emulates soft-key
 * commands itself. It keeps at most one OK command and one other, draws their labels from the
 * "cmd" image in the bottom corners, and turns the soft keys into engine.commandAction calls.
 * setCommandListener does nothing because commands always go straight to the engine.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas {
  public final GameScreen2 engine;
  private Command okCommand;
  private Command otherCommand;
  private Image commandImage;
  private boolean softKeysVisible;

  public GameScreen(GameScreen2 engine) {
    this.engine = engine;
  }

  public final void loadCommandImage() {
    commandImage = ResourceLoader.loadImage("cmd");
    softKeysVisible = true;
  }

  public final void addCommand(Command cmd) {
    int type;
    // type 4 is Command.OK
    if ((type = cmd.getCommandType()) == 4) {
      okCommand = cmd;
    } else {
      otherCommand = cmd;
    }
  }

  public final void removeCommand(Command cmd) {
    if (okCommand != null && okCommand == cmd) {
      okCommand = null;
      return;
    }
    if (otherCommand != null && otherCommand == cmd) {
      otherCommand = null;
    }
  }

  public final void setCommandListener(CommandListener listener) {
  }

  public final void setSoftKeysHidden(boolean hidden) {
    softKeysVisible = !hidden;
  }

  public final void keyPressed(int keyCode) {
    // In engine state 4 the soft keys reach engine.keyPressed like any other key.
    if (engine.state != 4) {
      // -6 and -7 are the left and right soft keys
      if (keyCode == -6) {
        dispatchCommand(okCommand);
      } else if (keyCode == -7) {
        dispatchCommand(otherCommand);
      } else {
        engine.keyPressed(keyCode);
      }
    } else {
      engine.keyPressed(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {
    engine.keyReleased(keyCode);
  }

  public final int getGameAction(int keyCode) {
    int action;
    // Adds the keypad digits 2, 8, 4, 6 and 5 (key codes 50, 56, 52, 54, 53) as UP, DOWN, LEFT,
    // RIGHT and FIRE.
    if ((action = super.getGameAction(keyCode)) == 1 || keyCode == 50) {
      action = 1;
    } else if (action == 6 || keyCode == 56) {
      action = 6;
    } else if (action == 2 || keyCode == 52) {
      action = 2;
    } else if (action == 5 || keyCode == 54) {
      action = 5;
    } else if (action == 8 || keyCode == 53) {
      action = 8;
    }
    return action;
  }

  private void dispatchCommand(Command cmd) {
    if (cmd != null) {
      engine.commandAction(cmd, this);
    }
  }

  public final void paint(Graphics g) {
    engine.paintScreen(g);
    if (softKeysVisible) {
      if (okCommand != null) {
        g.setClip(0, 191, 40, 17);
        g.drawImage(commandImage, 0, 191, 20);
      }
      if (otherCommand != null) {
        // The label image holds both labels side by side. Drawn at x 96 under a clip starting at
        // 136, only its columns 40-79 show, while the left clip shows columns 0-39.
        g.setClip(136, 191, 40, 17);
        g.drawImage(commandImage, 96, 191, 20);
      }
    }
  }

  public final void hideNotify() {
    engine.onSettingsChanged();
  }
}
