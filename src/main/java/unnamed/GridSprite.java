/*
 * Base class for an actor that moves across a board of 16-pixel cells, tracking both its cell and
 * its exact pixel position. Each walking update either continues a move already under way or, when
 * standing still, shows the facing frame for the current direction and asks the subclass through
 * canTurn whether to start a one-cell move. A move advances by speed pixels per step until the
 * position is grid-aligned again. At that point the cell is refreshed, the board is asked to pick
 * up any item there, and the move ends. Drawing shows one 16-pixel column of a sprite sheet chosen
 * by state and frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GridSprite
{
    public final byte type;
    static final byte STATE_IDLE     = 0;
    static final byte STATE_WALKING  = 1;
    static final byte STATE_DYING    = 2;
    static final byte STATE_FROZEN   = 3;
    static final byte STATE_PAUSED   = 4;
    static final int DRAW_ANCHOR = Graphics.TOP | Graphics.LEFT;

    public final Board board;
    public byte state;
    public byte cellX;
    public byte cellY;
    public int pixelX;
    public int pixelY;
    /**
     * direction is the facing asked for the next move. nextDirection is non-zero only while a move
     * between cells is in progress, and it is cleared on arrival.
     */
    public int direction;
    public int nextDirection;
    public Image walkImage;   // walking sprite sheet
    public Image altImage;    // frozen sprite
    public Image idleImage;   // dying sprite
    /**
     * frame is the base sheet column: 0, 3, 6 or 9 for down, left, right and up while walking.
     * frameOffset, from 0 to 2, is added to it for the stride pose.
     */
    public int frame;
    private int frameOffset;
    private boolean toggle;
    public int elapsed;
    public int tickCount;
    private final int ticksPerFrame;
    public int speed;

    public GridSprite(Board board, byte type, Image[] images)
    {
        this.board = board;
        this.type = type;
        // images must hold at least three sheets, in the order walking, frozen, dying.
        walkImage = images[0];
        altImage = images[1];
        idleImage = images[2];
        // Type 2 needs two updates per movement step, so it walks at half the rate of the other
        // types.
        ticksPerFrame = (type == 2) ? 2 : 1;
    }

    public void reset()
    {
        state = STATE_IDLE;
        elapsed = 0;
        tickCount = 0;
        nextDirection = 0;
        direction = 0;
        frame = 0;
        frameOffset = 0;
        // At speed 4 a one-cell move takes four steps. Each step must land exactly on a multiple
        // of 16, or moveStep never sees the sprite aligned.
        speed = 4;
    }

    public void setCell(byte x, byte y)
    {
        cellX = x;
        cellY = y;
        pixelX = x * 16;
        pixelY = y * 16;
        syncCell();
    }

    public final void draw(Graphics g)
    {
        // Idle sprites draw nothing. Each sheet is drawn shifted left by column times 16 inside a
        // 16x16 clip, so only that column shows. For example, frame 6 with offset 1 is drawn at
        // pixelX - 112.
        switch (state)
        {
            case STATE_WALKING:
            case STATE_PAUSED:
                if (board.clipToView(pixelX, pixelY, 16, 16, g))
                    board.drawInView(walkImage, pixelX - (frame + frameOffset) * 16,
                            pixelY, DRAW_ANCHOR, g);
                break;
            case STATE_DYING:
                if (board.clipToView(pixelX, pixelY, 16, 16, g))
                    board.drawInView(idleImage, pixelX - frame * 16,
                            pixelY, DRAW_ANCHOR, g);
                break;
            case STATE_FROZEN:
                if (board.clipToView(pixelX, pixelY, 16, 16, g))
                    board.drawInView(altImage, pixelX - frame * 16,
                            pixelY, DRAW_ANCHOR, g);
                break;
        }
    }

    public void update(int deltaTime)
    {
        elapsed += deltaTime;
        // tickCount rises in every state but is cleared only while walking, so a sprite that comes
        // back to walking steps on its first update.
        tickCount++;
        switch (state)
        {
            case STATE_WALKING:
                if (tickCount < ticksPerFrame) break;
                tickCount = 0;
                // A move already started is finished before any new direction is taken, so turns
                // happen only on cell boundaries.
                if (nextDirection != 0)
                {
                    moveStep();
                }
                else
                {
                    // direction codes: 1 up, 2 left, 5 right, 6 down
                    switch (direction)
                    {
                        case 1:
                            frame = 9;
                            if (canTurn(direction))
                            {
                                nextDirection = 1;
                                moveStep();
                            }
                            break;
                        case 2:
                            frame = 3;
                            if (canTurn(direction))
                            {
                                nextDirection = 2;
                                moveStep();
                            }
                            break;
                        case 5:
                            frame = 6;
                            if (canTurn(direction))
                            {
                                nextDirection = 5;
                                moveStep();
                            }
                            break;
                        case 6:
                            frame = 0;
                            if (canTurn(direction))
                            {
                                nextDirection = 6;
                                moveStep();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case STATE_DYING:
                updateDying();
                break;
            case STATE_FROZEN:
                updateFrozen();
                break;
        }
    }

    /**
     * At speed 4, starting from an aligned cell, the four steps give frameOffset 2, 0, 1 and then
     * the aligned branch. toggle flips each time a pose is set, so the next cell begins with the
     * other pose order.
     */
    private void moveStep()
    {
        step();
        if (pixelX % 16 == 0 && pixelY % 16 == 0)
        {
            syncCell();
            board.pickUpItem(this, cellX, cellY);
            nextDirection = 0;
            frameOffset = 0;
        }
        else if (frameOffset == 0)
        {
            frameOffset = toggle ? 1 : 2;
            toggle = !toggle;
        }
        else
        {
            frameOffset = 0;
        }
        // The board is notified after every step, whether or not the sprite is aligned.
        board.handleActorAt(this, pixelX, pixelY);
    }

    public void step()
    {
        pixelX = shiftX(pixelX, nextDirection);
        pixelY = shiftY(pixelY, nextDirection);
    }

    private void syncCell()
    {
        cellX = (byte)(pixelX / 16);
        cellY = (byte)(pixelY / 16);
    }

    public final int shiftX(int x, int direction)
    {
        switch (direction)
        {
            case 2: x -= speed; break;
            case 5: x += speed; break;
            default: break;
        }
        return x;
    }

    public final int shiftY(int y, int direction)
    {
        switch (direction)
        {
            case 1: y -= speed; break;
            case 6: y += speed; break;
            default: break;
        }
        return y;
    }

    /**
     * Rotates a direction code counter-clockwise: up to left, left to down, down to right, right
     * to up. Any unknown code yields left.
     */
    public static int turnLeft(int direction)
    {
        switch (direction)
        {
            case 1: return 2;
            case 2: return 6;
            case 5: return 1;
            case 6: return 5;
            default: return 2;
        }
    }

    /**
     * Rotates a direction code clockwise: up to right, right to down, down to left, left to up.
     * Any unknown code yields down.
     */
    public static int turnRight(int direction)
    {
        switch (direction)
        {
            case 1: return 5;
            case 2: return 1;
            case 5: return 6;
            case 6: return 2;
            default: return 6;
        }
    }

    public final boolean isWalking()
    {
        return state == STATE_WALKING;
    }

    public final void halt()
    {
        // A paused sprite stays drawn with its walking frame, but update no longer moves it.
        state = STATE_PAUSED;
    }

    /**
     * True when any of the sprite's four corner pixels, spanning pixelX to pixelX+15, lies inside
     * the inclusive rectangle.
     */
    public final boolean overlaps(int minX, int minY, int maxX, int maxY)
    {
        int endX = pixelX + 16 - 1;
        int endY = pixelY + 16 - 1;
        return (pixelX >= minX && pixelX <= maxX && pixelY >= minY && pixelY <= maxY) ||
               (endX >= minX && endX <= maxX && pixelY >= minY && pixelY <= maxY) ||
               (pixelX >= minX && pixelX <= maxX && endY >= minY && endY <= maxY) ||
               (endX >= minX && endX <= maxX && endY >= minY && endY <= maxY);
    }

    /**
     * A sprite between cells covers up to two cells on each axis. For example, pixelX 20 gives
     * columns 1 and 2, so the sprite counts as being at either one.
     */
    public final boolean isAtCell(byte x, byte y)
    {
        byte cx0 = (byte)(pixelX / 16);
        byte cy0 = (byte)(pixelY / 16);
        byte cx1 = (byte)((pixelX + 16 - 1) / 16);
        byte cy1 = (byte)((pixelY + 16 - 1) / 16);
        return (cx0 == x && cy0 == y) || (cx0 == x && cy1 == y) ||
               (cx1 == x && cy0 == y) || (cx1 == x && cy1 == y);
    }

    public final void startWalking()
    {
        state = STATE_WALKING;
    }

    /**
     * Called while standing still, with the facing direction. Returning true starts a one-cell
     * move that way.
     */
    public abstract boolean canTurn(int direction);

    public abstract void updateFrozen();

    public abstract void updateDying();

    public abstract void interact(Marker marker);
}
