/*
 * A board-controlled sprite that, while walking, keeps its heading when the space ahead is clear;
 * otherwise it picks a random heading and tries fallbacks, and it stops if all are blocked.
 * canTurn tests a shifted 16-pixel box against board tiles and other actors. A hit starts a frozen
 * animation that removes the sprite from the board when it ends.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Player2 extends GridSprite
{

	public Player2( Board board, Image[] srcImages, byte type )
	{
		super( board, type, srcImages );
		reset();
	}
	
	public final void update( int delta )
	{	
		// Steering only happens while walking; other states just run the base update.
		if ( state == STATE_WALKING ) 
		{
			boolean turnAllowed = false;
			int direction = this.direction;

			// Direction 0 skips this test, so a stopped sprite goes straight to a random pick.
			if ( direction != 0 )
			{
				turnAllowed = canTurn( direction );
			}

			if ( !turnAllowed ) 
			{
				nextDirection = 0;
			}

			if ( !turnAllowed ) 
			{
				switch ( board.randomInt( 0, 4 ) ) 
				{
				case 0:
					direction = 2;
					break;

				case 1:
					direction = 1;
					break;

				case 2:
					direction = 5;
					break;

				case 3:
					direction = 6;
					break;
				}
				
				turnAllowed = canTurn( direction );						
			}

			// Falls back right, then back to the random pick, then left; if none pass, direction 0
			// stops it.
			if ( !turnAllowed ) 
			{
				direction = turnRight( direction );
				turnAllowed = canTurn( direction );
			}

			if ( !turnAllowed ) 
			{
				direction = turnLeft( direction );
				turnAllowed = canTurn( direction );
			}

			if ( !turnAllowed ) 
			{
				direction = turnLeft( direction );
				turnAllowed = canTurn( direction );
			}
			
			if ( !turnAllowed )
				direction = 0;
			
			this.direction = direction;
		}

		super.update( delta );
	}

	/**
	 * Shifts the 16 by 16 box by shiftX and shiftY for newDir and checks the two corner tiles on
	 * its leading edge: top for 1, bottom for 6, right for 5, left for 2. Tile index is pixel /
	 * 16, so x from 33 to 48 spans tiles 2 and 3. Any other direction is refused. The box must
	 * also not overlap a rival or another actor, nor the player while the player is boosted.
	 */
	public final boolean canTurn( int newDir )
	{
		boolean canTurn = false;

		int newMinX = shiftX( pixelX, newDir );
		int newMinY = shiftY( pixelY, newDir );
		int newMaxX = newMinX + 16 - 1;
		int newMaxY = newMinY + 16 - 1;

		switch ( newDir ) 
		{
		case 1:
			canTurn = board.isFreeTile( (byte)( newMinX / 16 ), (byte)( newMinY / 16 ) ) && board.isFreeTile( (byte)( newMaxX / 16 ), (byte)( newMinY / 16 ) );
			break;

		case 6:
			canTurn = board.isFreeTile( (byte)( newMinX / 16 ), (byte)( newMaxY / 16 ) ) && board.isFreeTile( (byte)( newMaxX / 16 ), (byte)( newMaxY / 16 ) );
			break;

		case 5:
			canTurn = board.isFreeTile( (byte)( newMaxX / 16 ), (byte)( newMinY / 16 ) ) && board.isFreeTile( (byte)( newMaxX / 16 ), (byte)( newMaxY / 16 ) );
			break;

		case 2:
			canTurn = board.isFreeTile( (byte)( newMinX / 16 ), (byte)( newMinY / 16 ) ) && board.isFreeTile( (byte)( newMinX / 16 ), (byte)( newMaxY / 16 ) );
			break;
		}

		if ( canTurn ) 
			canTurn = !board.rivalOverlaps( newMinX, newMinY, newMaxX, newMaxY );
			
		if ( canTurn ) 
			canTurn = !board.anyActorOverlaps( newMinX, newMinY, newMaxX, newMaxY, this );
			
		if ( canTurn)
		{
			if ( board.player.boosted )
				canTurn = !board.playerOverlaps( newMinX, newMinY, newMaxX, newMaxY );
		}

		return canTurn;
	}
	
	/**
	 * Starts the frozen sequence at frame 12 and plays its effect before switching to state 3.
	 */
	public final void hit() 
	{
		if ( state == STATE_WALKING ) 
		{
			frame = 12;
			elapsed = 0;
			board.game.sound.playHit();
			state = STATE_FROZEN;
		}
	}	

	public final void updateFrozen() 
	{
		final int FROZEN_FRAME_DELAY = 150;
		
		// elapsed must pass 150 ms before each frame advance; six advances take frame 12 to 18,
		// and removal happens then.
		if ( elapsed <= FROZEN_FRAME_DELAY ) 
		{
			return;
		}
		
		elapsed = 0;
		++frame;

		if ( frame == 18 ) 
			board.removeMonster( this );
	}

	
	public final void updateDying() 
	{
		// Do nothing	
	}

	public final void interact( Marker m )
	{
		// Do nothing
	}
}
