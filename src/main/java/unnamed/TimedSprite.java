package unnamed;

import javax.microedition.lcdui.Image;

public abstract class TimedSprite extends GridSprite
{
    public byte bombs;
    public boolean timerActive;
    public int range = 3;
    public int timerValue;

    public TimedSprite(Board board, byte type, Image[] images)
    {
        super(board, type, images);
    }

    public void update(int deltaTime)
    {
        super.update(deltaTime);
        switch (state)
        {
            // The timer advances only while walking, so a paused, dying or frozen sprite keeps its
            // remaining time.
            case STATE_WALKING:
                if (timerActive)
                {
                    timerValue += deltaTime;
                    // After 10 seconds of walking, deactivateTimer restores normal speed.
                    if (timerValue >= 10000) deactivateTimer();
                }
                break;
        }
    }

    public void reset()
    {
        super.reset();
        bombs = 1;
        deactivateTimer();
        range = 3;
    }

    public boolean addBomb()
    {
        // Bombs are capped at 3. takeBomb stops at 0, so the count is 0 to 3.
        if (bombs != 3)
        {
            bombs++;
            return true;
        }
        return false;
    }

    public boolean takeBomb()
    {
        if (bombs > 0)
        {
            bombs--;
            return true;
        }
        return false;
    }

    public void activateTimer()
    {
        timerValue = 0;
        timerActive = true;
        // 8 still divides 16, so cell alignment holds at double speed.
        speed = 8;
    }

    public void deactivateTimer()
    {
        timerActive = false;
        timerValue = 0;
        speed = 4;
    }

    public boolean extendRange()
    {
        // Range is 3 after reset and goes up to 6.
        if (range != 6)
        {
            range++;
            return true;
        }
        return false;
    }
}
