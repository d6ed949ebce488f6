/*
 * Keeps the player's progress, settings and a ten-entry high score table in static fields and
 * persists them as record 1 of a record store. load must run first: on an empty store it writes
 * defaults so that record 1 exists, and save later overwrites that record with serialize's bytes.
 * The read order in load matches serialize's write order, and store errors are ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScores
{
	public static String playerName;
	public static byte language = 0;
	public static byte level = 1;
 	public static byte episode = 1;
	public static int score = 0;
	public static byte lives = 3;
	public static boolean soundOn;
	public static boolean musicOn;
	private static boolean cheatsEnabled;
	
	/**
	 * Persisted as bit 3 of the settings byte; saveGame sets it and resetDefaults clears it.
	 */
	private static boolean saved = false;
	
	private static String[] names = new String[ 10 ];
	private static int[] scores = new int[ 10 ];

	public static boolean hasSave()
	{
		return saved;
	}

	public static void saveGame()
	{
		saved = true;
		save();
	}

	/**
	 * Resets progress and the saved flag but keeps settings, name and the score table, then writes
	 * them out.
	 */
	public static void clearGame()
	{
		resetDefaults();
		save();
	}

	private static void resetDefaults()
	{
		level = 1;
		episode = 1;
		score = 0;
		lives = 3;

		saved = false;
	}

	public static void load()
	{
		RecordStore rs = null;
		DataInputStream dataIn = null;

		try
		{
			rs = RecordStore.openRecordStore( "tutenstein", true );

			// New store: defaults are written with addRecord, and a first record gets id 1, which
			// save and the else branch rely on.
			if ( rs.getNumRecords() == 0 ) 
			{
				soundOn = true;
				musicOn = true;
				cheatsEnabled = true;
				saved = false;
				playerName = "";

				for ( int i = 0; i < scores.length; ++i ) 
				{
					scores[ i ] = 0;
					names[ i ] = "empty";
				}

				byte[] buf = serialize();
				rs.addRecord( buf, 0, buf.length );
			}
			else 
			{
				dataIn = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );

				// Bit 0 is sound, bit 1 music, bit 2 cheats, bit 3 saved, matching serialize.
				byte settings = dataIn.readByte();
				soundOn = ( settings & 0x01 ) == 0x01;
				musicOn = ( settings & 0x02 ) == 0x02;
				cheatsEnabled = ( settings & 0x04 ) == 0x04;
				saved = ( settings & 0x08 ) == 0x08;

				playerName = dataIn.readUTF();
				language = dataIn.readByte();
				episode = dataIn.readByte();
				level = dataIn.readByte();
				score = dataIn.readInt();

				for ( int i = 0; i < scores.length; ++i ) 
				{
					names[ i ] = dataIn.readUTF();
					scores[ i ] = dataIn.readInt();
				}
			}
		}
		catch( Exception e ) 
		{
		}
		finally 
		{
			try 
			{
				dataIn.close();
			}
			catch( Exception ex ) {}

			try 
			{
				rs.closeRecordStore();
			}
			catch( Exception ex ) {}
		}
	}
	
	public static String[] getNames()
	{
		String[] list = new String[ names.length ];
		for ( int i = 0; i < names.length; i++ ) 
			list[ i ] = formatEntry( names[ i ], scores[ i ] );
		
		return list;
	}
	
	/**
	 * Pads with numTabs - 1 underscores: for name "empty" and score 0, 12 - 5 - 1 = 6, giving five
	 * underscores and "empty_____0". When name and score fill 11 or more characters, no padding is
	 * added.
	 */
	private static String formatEntry( String name, int score )
	{
		String s = Integer.toString( score );
		
		int numTabs = 12 - name.length() - s.length();
		StringBuffer sb = new StringBuffer( name );
		
		for ( int i = 1; i < numTabs; i++ ) 
			sb.append( '_' );
		
		sb.append( s );
		return sb.toString();
	}
	
	public static boolean isHighScore()
	{
		// True when score is positive and at least the last entry, so a tie with the last entry
		// qualifies.
		if ( score >= scores[ scores.length - 1 ] && score > 0 ) 
			return true;
		else 
			return false;
	}

	/**
	 * Expects isHighScore to hold; otherwise j would become 10, past the arrays. The scan from the
	 * bottom stops at the lowest entry above score and inserts just below it, so a new score goes
	 * above equal ones: with 50, 40, 30 at the top and score 40, j is 1. Lower entries shift down
	 * one and the last is dropped.
	 */
	public static void addScore()
	{
		int j = 0;

		for ( int i = scores.length - 1; i >= 0; i-- ) 
		{
			if ( score < scores[ i ] ) 
			{
				j = i + 1;
				break;
			}
		}

		for ( int i = scores.length - 2; i >= j; i-- ) 
		{
			names[ i + 1 ] = names[ i ];
			scores[ i + 1 ] = scores[ i ];
		}

		scores[ j ] = score;
		names[ j ] = playerName;

		save();
	}	

	/**
	 * Layout: settings byte, name, language, episode, level, score, then ten name and score
	 * pairs.
	 */
	private static byte[] serialize() throws Exception
	{
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;

		try 
		{
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( byteOut );

			byte settings = 0;
			
			if ( soundOn )
				settings = 0x01;

			if ( musicOn )
				settings = (byte) ( settings | 0x02 );
			
			if ( cheatsEnabled )
				settings = (byte) ( settings | 0x04 );
			
			if ( saved )
				settings = (byte) ( settings | 0x08 );

			dataOut.writeByte( settings );
			dataOut.writeUTF( playerName );
			dataOut.writeByte( language );
			dataOut.writeByte( episode );
			dataOut.writeByte( level );
			dataOut.writeInt( score );

			for ( int i = 0; i < scores.length; i++ ) 
			{
				dataOut.writeUTF( names[ i ] );
				dataOut.writeInt( scores[ i ] );
			}

			return byteOut.toByteArray();
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally 
		{
			try 
			{
				if ( dataOut != null ) 
					dataOut.close();
			}
			catch ( Exception ex ) {}
		}
	}

	public static void save()
	{
		RecordStore rs = null;

		try 
		{
			rs = RecordStore.openRecordStore( "tutenstein", true );

			byte[] buf = serialize();
			// Overwrites record 1, so it needs load to have created it; failures are ignored.
			rs.setRecord( 1, buf, 0, buf.length );
		}
		catch ( Exception e ) 
		{
		}
		finally 
		{
			try 
			{
				if ( rs != null )
					rs.closeRecordStore();
			}
			catch ( Exception ex ) {}
		}
	}
}
