/*
 * Loads the game's strings, images and stage data from bundled resources and hands them out by id.
 * Loading runs in three steps, one per advance call: the current language's strings, then every
 * image group through load, then fifteen stages built from l.res layouts. Image groups are chosen
 * by bit flags and recorded in loaded, so each group is decoded once until clear resets it.
 * readResource parses the container format that all the .res files share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AssetLoader
{
	private final PngLoader loader;
	private int loaded = 0;
	
	/**
	 * Static, so every instance shares it; the constructor and reset set it back to 0.
	 */
	public static int loadStep;
	
	private String[] strings;
	private Stage[] stages;
	
	private Image[][] spriteFrames;
	private Image digitImage;
	private Image hudImage;
	private Image[] explosionImages;
	private Image itemImage;
	private Image tileImage;
	private Image headerImage;
	private Image mcImage;
	private Image pcImage;
	private Image backdropImage;
	private Image scrollbarImage;
	private Image cursorImage;
	private Image optionsImage;
	private Image splashImage;
	
	public AssetLoader()
	{
		loadStep = 0;
		loader = new PngLoader();
	}
	
	/**
	 * Runs at most one loading step per call and returns true once step 3 has run; after that each
	 * call does nothing and keeps returning true, so callers can poll it from a loop.
	 */
	public final boolean advance()
	{
		if ( loadStep != 3 )
		{
			++loadStep;
			
			switch( loadStep )
			{					
				case 1:
					loadStrings();
					break;
					
				case 2:
					// 63 is 0x3F, so all six image groups are decoded in this step.
					load( 63 );
					break;
						
				case 3:
					loadStages();
					break;
			}
		}
	
		if ( loadStep == 3 )
			return true;
		else 
			return false;
	}
	
	/**
	 * Drops the cached assets and rewinds loadStep, so the following advance calls load everything
	 * again from step 1.
	 */
	public final void reset()
	{
		clear( true );
		strings = null;
		stages = null;
		loadStep = 0;
	}
	
	/**
	 * Decodes each image group whose bit is set in flags but not yet in loaded, then records that
	 * bit, so groups already loaded are skipped. Bits 0x01 and 0x04 both decode the header and
	 * cursor from m.res, so whichever runs later replaces them.
	 */
	public final void load( int flags )
	{
		if ( ( flags & 0x01 ) != 0 && ( loaded & 0x01 ) == 0 ) 
		{
			Object[] res = readResource( "m.res" );
			byte[] bytes = (byte[]) res[ 0 ];				
			headerImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 1 ];
			cursorImage = Image.createImage( bytes, 0, bytes.length );
			
			// Only the first image of the set decoded with the current language index is kept.
			mcImage = loadImageSet( "mc", HighScores.language )[ 0 ];

			loaded |= 1;
		}

		if ( ( flags & 0x02 ) != 0 && ( loaded & 0x02 ) == 0 ) 
		{
			// Each decoded frame becomes a three-entry row holding the same image, so getImages
			// with id 0 returns a row of three.
			Image[] tmp = loadImageSet( "c" );
			spriteFrames = new Image[ tmp.length ][];

			for ( int i = 0; i < spriteFrames.length; i++ ) 
				spriteFrames[ i ] = new Image[] { tmp[ i ], tmp[ i ], tmp[ i ] };

			// b.res entries are read by position: 0 digits, 1 explosion, 2 item, 3 splash, 4 HUD,
			// 5 tiles.
			Object[] res = readResource( "b.res" );
			byte[] bytes = (byte[]) res[ 0 ];				
			digitImage = Image.createImage( bytes, 0, bytes.length );

			explosionImages = new Image[ 3 ];				

			bytes = (byte[]) res[ 1 ];				
			explosionImages[ 0 ] = Image.createImage( bytes, 0, bytes.length );
			// All three explosion entries share one image.
			explosionImages[ 1 ] = explosionImages[ 0 ];
			explosionImages[ 2 ] = explosionImages[ 0 ];

			bytes = (byte[]) res[ 2 ];
			itemImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 3 ];
			splashImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 4 ];
			hudImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 5 ];				
			tileImage = Image.createImage( bytes, 0, bytes.length );				

			loaded |= 2;
		}

		if ( ( flags & 0x04 ) != 0 && ( loaded & 0x04 ) == 0 ) 
		{
			Object[] res = readResource( "m.res" );
			byte[] bytes = (byte[]) res[ 0 ];				
			headerImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 1 ];
			cursorImage = Image.createImage( bytes, 0, bytes.length );
			
			pcImage = loadImageSet( "pc", HighScores.language )[ 0 ];				

			loaded |= 4;
		}

		if ( ( flags & 0x08 ) != 0 && ( loaded & 0x08 ) == 0 ) 
		{
			Object[] res = readResource( "s.res" );
			byte[] bytes = (byte[]) res[ 0 ];				
			optionsImage = Image.createImage( bytes, 0, bytes.length );

			loaded |= 8;
		}

		if ( ( flags & 0x10 ) != 0 && ( loaded & 0x10 ) == 0 ) 
		{
			Object[] res = readResource( "ti.res" );
			byte[] bytes = (byte[]) res[ 0 ];				
			scrollbarImage = Image.createImage( bytes, 0, bytes.length );

			bytes = (byte[]) res[ 1 ];				
			backdropImage = Image.createImage( bytes, 0, bytes.length );

			loaded |= 0x10;
		}

		// Decodes only the splash from entry 3 of b.res, though readResource still reads the whole
		// file.
		if ( ( flags & 0x20) != 0 && ( loaded & 0x20 ) == 0 ) 
		{
			Object[] res = readResource( "b.res" );
			byte[] bytes = (byte[]) res[ 3 ];
			splashImage = Image.createImage( bytes, 0, bytes.length );

			loaded |= 0x20;
		}
	}

	/**
	 * With all false nothing changes; with all true the image references are dropped and loaded
	 * becomes 0, so each group is decoded again on its next load request, while strings and stages
	 * stay.
	 */
	public final void clear( boolean all )
	{
		if ( all )
		{
			spriteFrames = null;
			digitImage = null;
			hudImage = null;
			explosionImages = null;
			itemImage = null;
			tileImage = null;
			headerImage = null;
			mcImage = null;
			pcImage = null;
			backdropImage = null;
			scrollbarImage = null;
			cursorImage = null;
			optionsImage = null;
			loaded = 0;
		}
	}

	public final void reloadImages() 
	{
		// Reloads the strings and any loaded language images after the language changes; images
		// not yet loaded stay null.
		strings = readStringTable( "t.res" )[ HighScores.language ];
		
		if ( mcImage != null ) 	
			mcImage = loadImageSet( "mc", HighScores.language )[ 0 ];
			
		if ( pcImage != null )
			pcImage = loadImageSet( "pc", HighScores.language )[ 0 ];

		System.gc();
	}
	
	/**
	 * Builds 15 stages, which the getters index as (episode - 1) * 5 + level - 1. Entry i of l.res
	 * is stage i's layout, and i / 5 + 1 gives its tier: for i = 7, 7 / 5 = 1, so the tier is 2.
	 */
	private void loadStages()
	{		
		final int numEpisodes = 3;
		final int levelsPerEpisode = 5;
		final int numLevels = numEpisodes * levelsPerEpisode;

		// Every stage gets 180000 ms and 12 items; the tier is its episode, 1 to 3.
		final int timeLimit = 180000;
		final byte itemCount = 12;
		
		stages = new Stage[ numLevels ];		
		String[][] layouts = readStringTable( "l.res" );
		
		for ( int i = 0; i < numLevels; i++ )
		{
			stages[ i ] = new Stage( layouts[ i ], timeLimit, itemCount, (byte)( i / levelsPerEpisode + 1 ) );
		}	
	}
	
	private void loadStrings()
	{
		// t.res holds one string array per language; only the row for HighScores.language is kept.
		strings = readStringTable( "t.res" )[ HighScores.language ];
	}
	
	public final Image[] getImages( byte id )
	{
		return getImages( id, (byte) 0 );
	}
	
	/**
	 * Id 0 returns the stored sprite row for index and id 3 the stored explosion array; every
	 * other known id wraps its single image in a new one-element array, whose entry is null if
	 * that group is not loaded. An unknown id returns null.
	 */
	public final Image[] getImages( byte id, byte index )
	{
		Image[] images = null;
	
 		switch ( id )
 		{
 			case 0:
 				images = spriteFrames[ index ];
 				break;

 			case 1:
 				images = new Image[] { digitImage };
 				break;
 				
 			case 2:
 				images = new Image[] { hudImage };
 				break;
 				
 			case 3:
 				images = explosionImages;
 				break;
 				
 			case 4:
 				images = new Image[] { itemImage };
 				break;
 				
 			case 5:
 				images = new Image[] { tileImage };
 				break;
 				
 			case 6:
 				images = new Image[] { headerImage };
 				break;

 			case 7:
 				images = new Image[] { mcImage };
 				break;

 			case 8:
 				images = new Image[] { pcImage };
 				break;
 				
 			case 9:
 				images = new Image[] { backdropImage };
 				break;

 			case 10:
 				images = new Image[] { scrollbarImage };
 				break;

 			case 11:
 				images = new Image[] { cursorImage };
 				break;

 			case 12:
 				images = new Image[] { optionsImage };
 				break;

 			case 13:
 				images = new Image[] { splashImage };
 				break;
 		}
 	 	
 		return images;
	}
	
	private Image[] loadImageSet( String name, int colorIndex )
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "/" ).append( name ).append( ".img" );
		
		return decodeImages( getClass().getResourceAsStream( buf.toString() ), null, colorIndex );
	}
	
	/**
	 * Any exception from decoding is rethrown as IllegalStateException carrying only its text;
	 * release runs only after a successful decode.
	 */
	private final Image[] decodeImages( InputStream in, byte[] buf, int colorIndex )
	{
		Image[] values = null;
		
		try 
		{
			values = loader.loadImages( in, buf, colorIndex );
			loader.release();
		}
		catch ( Exception e ) 
		{
			throw new IllegalStateException( e.toString() );
		}
		
		return values;
	}

	private Image[] loadImageSet( String name )
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "/" ).append( name ).append( ".img" );
		
		return decodeImages( getClass().getResourceAsStream( buf.toString() ), null );
	}
	
	private final Image[] decodeImages( InputStream in, byte[] buf )
	{
		Image[] values = null;
		
		try 
		{
			values = loader.loadImages( in, buf );
			loader.release();
		}
		catch ( Exception e ) 
		{
			throw new IllegalStateException( e.toString() );
		}
		
		return values;
	}
	
	/**
	 * Static and independent of the loader: reads /name.png directly and turns any failure into
	 * IllegalArgumentException.
	 */
	public static Image loadPng( String name )
	{
		Image i = null;
		
		try 
		{
			i = Image.createImage( new StringBuffer().append( "/" ).append( name ).append( ".png" ).toString() );
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( e.toString() );
		}
			
		return i;
	}
	
	public final String getString( byte id )
	{
		return strings[ id ];
	}
	
	public final String[] getLayout( byte episode, byte level )
	{
		// Episode and level are 1-based: episode 2, level 3 gives (2 - 1) * 5 + 3 - 1 = 7.
		return stages[ ( episode - 1 ) * 5 + level - 1 ].layout;
	}
	
	public final byte getItemCount( byte episode, byte level )
	{
		return stages[ ( episode - 1 ) * 5 + level - 1 ].itemCount;
	}
	
	public final int getTimeLimit( byte episode, byte level )
	{
		return stages[ ( episode - 1 ) * 5 + level - 1 ].timeLimit;
	}
	
	/**
	 * Returns the stage's stored tier when it is 1 or less and 1 otherwise; the do-while runs once
	 * and only gives the break a target.
	 */
	public final byte getTier( byte episode, byte level )
	{
		byte maxTier;
		
		do
		{
			if ( ( maxTier = stages[ ( episode - 1 ) * 5 + level - 1 ].tier ) <= 1 ) {
				break;
			}
			maxTier = 1;
			
		} while ( false );
		
		return maxTier;
	}
	
	/**
	 * Format: one signed count byte, so at most 127 entries, then for each entry an int length and
	 * a type byte. Type 0 means length UTF strings, stored as String[]; any other type means
	 * length raw bytes, stored as byte[]. Any read failure becomes IllegalStateException, and the
	 * stream is closed either way.
	 */
	public final Object[] readResource( String name )
	{			
		Object res[] = null;		
		DataInputStream is = null;			
		
		try 
		{
			StringBuffer buf = new StringBuffer();
			buf.append( "/" ).append( name );			
			is = new DataInputStream( getClass().getResourceAsStream( buf.toString() ) );

			res = new Object[ is.readByte() ];

			for ( int i = 0; i < res.length; i++ ) 
			{
 				int len = is. readInt();
				byte type = is.readByte();				

 				switch ( type ) 
 				{
 					case 0:	
 						String[] stringRes = new String[ len ];
 						res[ i ] = stringRes;

 						for ( int j = 0; j < len; j++ )
 						{
 							stringRes[ j ] = is.readUTF();
 						}
 												
 						break;

 					default:
 						byte[] byteRes = new byte[ len ];
 						res[ i ] = byteRes;

 						for ( int j = 0; j < len; j++ ) 
 							byteRes[ j ] = is.readByte();
 						break;
 				}
 			}			
 		}
 		catch ( Exception e ) 
 		{
 		    throw new IllegalStateException( e.toString() );
 		}
 		finally 
 		{ 			
 			try 
 			{
 				is.close();
				is = null;				
 			}
 			catch ( Exception e ) {}
 		}

 		return res;	   	  		  
	}
	
	/**
	 * Casts each entry to String[], so every entry in the file must be type 0; a byte entry would
	 * throw ClassCastException here, outside readResource's wrapping.
	 */
	private String[][] readStringTable( String resName ) 
	{
		Object[] data = readResource( resName );
		String[][] table = new String[ data.length ][];

		for ( int i = 0; i < data.length; i++ ) 
			table[ i ] = (String[]) data[ i ];

		return table;
	}
}
