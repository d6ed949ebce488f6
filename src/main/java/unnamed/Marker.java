/*
 * Item placed on a board cell. It is drawn only while active, from a sheet column chosen by its
 * kind. Kind 9 also animates once armed. release deactivates the marker and plays the pick-up
 * sound for every other kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Marker
{
    private int pixelX;
    private int pixelY;
    private byte state;
    private boolean armed;
    private int frame;
    private int timer;
    private final Board board;
    public Image image;
    public byte cellX;
    public byte cellY;
    public final byte kind;

    public Marker(Board board, Image image, byte kind)
    {
        this.board = board;
        this.image = image;
        this.kind = kind;
        // A new marker starts inactive and unarmed until place is called.
        reset();
    }

    private void reset()
    {
        pixelX = 0;
        pixelY = 0;
        cellX = 0;
        cellY = 0;
        armed = false;
        frame = 0;
        timer = 0;
        state = 0;
    }

    public final void place(byte x, byte y)
    {
        cellX = x;
        cellY = y;
        pixelX = x * 16;
        pixelY = y * 16;
        state = 1;
    }

    public final boolean isActive()
    {
        return state == 1;
    }

    public final void update(int deltaTime)
    {
        // Each 150 ms of accumulated time advances frame through 0, 1 and 2. Time past 150 is
        // dropped, so a 160 ms delta moves one frame and the timer restarts from zero.
        if (kind == 9 && armed)
        {
            timer += deltaTime;
            if (timer >= 150)
            {
                timer = 0;
                frame++;
                if (frame == 3) frame = 0;
            }
        }
    }

    public final void draw(Graphics g)
    {
        switch (state)
        {
            case 1:
                // Column kind + frame is shown, so kind 9 cycles through columns 9 to 11 while the
                // other kinds stay at column kind.
                if (board.clipToView(pixelX, pixelY, 16, 16, g))
                    board.drawInView(image, pixelX - (kind + frame) * 16, pixelY, Graphics.TOP | Graphics.LEFT, g);
                break;
        }
    }

    public final void release()
    {
        if (kind != 9) board.game.sound.playPickUp();
        state = 0;
    }

    public final void arm()
    {
        armed = true;
    }
}
