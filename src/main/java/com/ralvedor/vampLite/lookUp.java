package com.ralvedor.vampLite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Static helpers that turn speech recognition results into music queue, call and text actions.
 */
public class lookUp 
{
	private static  String TAG = "brogram";
	/**
	 * Turns recognized phrases into MediaStore audio queries. Phrases starting with the play
	 * string or "listen to" replace the queue and play. Phrases starting with the queue string,
	 * the q string or "you" add to the queue. Each tries title and artist first, then shortened
	 * terms, then album.
	 */
	public static void lookUpMusic(ArrayList<String> results, mediaQueue daQueue, Activity activity)
	{
		boolean playing = false;
		int count = 0;
		String working = new String();
		String where = new String();//Selection used to search the media contentProvider
		String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,						//What Fields we want (id, album, song, artist)
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_KEY,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM};//Projection for query
		Cursor music, Songs, Artist;
		String artist, song;
		
				// Results are tried in order, and the first one that fills a cursor ends the loop.
				// An empty list goes straight to the failure handling below.
				while(!playing && count != results.size())//Start the search keeping in mind the order of importance: 1.Artist by 2.Album by 3.Artist
				{
					working = results.get(count);
					
					// The by checks come before the plain play and queue checks. A phrase with the
					// by string also starts with a play or queue prefix and would otherwise be
					// taken as a whole-title search.
					if(working.contains(activity.getApplicationContext().getString(R.string.by)) && (working.startsWith(activity.getApplicationContext().getString(R.string.play)) || working.startsWith("listen to")))//Does the user wish to search for an artist?
					{
						// The artist term starts 3 characters past the start of the by string and
						// runs to the end of the phrase.
						int i = working.indexOf(activity.getApplicationContext().getString(R.string.by))+3;
						StringBuffer temp = new StringBuffer(working.length());
						while(i < working.length())
						{
							// Any character that is not a letter or digit becomes _, which SQL
							// LIKE matches as exactly one arbitrary character. Spaces and
							// punctuation in the phrase then match whatever the stored title has
							// there, and a quote never ends up inside the quoted literal.
							if(Character.isLetterOrDigit(working.charAt(i)))
								temp.append(working.charAt(i));
							else
								temp.append("_");
							i++;
						}
						artist = temp.toString();//This is the temporary search term for Artist
						i = working.indexOf(activity.getApplicationContext().getString(R.string.by));
						temp = new StringBuffer(i);
						if(working.startsWith("listen to"))
						{
							// "listen to" is 9 characters, so starting at 10 also skips the space
							// after it. The loop stops at i-2, leaving out the character just
							// before the by string.
							for(int j = 10; j < i-1; j++)
							{
								if(Character.isLetterOrDigit(working.charAt(j)))
									temp.append(working.charAt(j));
								else
									temp.append("_");
							}
						}
						else
						{
							for(int j = 5; j < i-1; j++)
							{
								if(Character.isLetterOrDigit(working.charAt(j)))
									temp.append(working.charAt(j));
								else
									temp.append("_");
							}
						}
						song = temp.toString();//This is the temporary search term for Song
						
						where = "lower(title) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";//Song AND Artist
						// managedQuery ties the cursor to the activity, so it is not closed in
						// this method.
						music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						music.moveToFirst();
						
						if(music.getCount() == 0)//Keep cutting it down
						{
							
							// Only artist terms longer than 6 characters are shortened. Shorter
							// ones are queried again unchanged.
							if(artist.length() > 6)
							{
								temp = new StringBuffer(artist.length());
								
								// Keeps the middle half of the artist term, dropping a quarter
								// from each end. For "the_blue_band" (13 characters), 13/4 is 3,
								// so indices 3 to 9 remain: "_blue_b".
								for(int j = artist.length()/4; j < artist.length()-artist.length()/4; j ++)
								{
									temp.append(artist.charAt(j));
								}
								artist = temp.toString();//This is the temporary search term for Artist

							}
							
							// The song term is only cut when longer than 4 characters.
							if(song.length() > 4)
							{
								temp = new StringBuffer(song.length());
								
								// Keeps the first third of the song term, rounded down. For
								// "morning_sun" (11 characters) that is "mor".
								for(int j = 0; j < song.length()/3; j++)
								{
									temp.append(song.charAt(j));
								}
								song = temp.toString();
							}
							
							where = "lower(title) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";//Song AND Artist
							music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							music.moveToFirst();
							Log.d("Size of cursor",String.valueOf(music.getCount()));
						}
						// The album term is rebuilt in full from the phrase, but the artist term
						// keeps any shortening done above.
						if(music.getCount() == 0)//We had no luck getting a song with this Artist: next we try Album with exact terms then by dropping letters paradigm
						{
							//Cut down the album search term
							int j;
							i = working.indexOf(activity.getApplicationContext().getString(R.string.by));
							temp = new StringBuffer(i);
							if(working.startsWith("listen to"))
							{
								for(j = 10; j < i-1; j++)
								{
									if(Character.isLetterOrDigit(working.charAt(j)))
										temp.append(working.charAt(j));
									else
										temp.append("_");
								}
							}
							else
							{
								for(j = 5; j < i-1; j++)
								{
									if(Character.isLetterOrDigit(working.charAt(j)))
										temp.append(working.charAt(j));
									else
										temp.append("_");
								}
							}
							song = temp.toString();	
							where = "lower(album) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";//Album AND Artist
							music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							music.moveToFirst();
						}
						// Checks whichever cursor was queried last, so a hit from any of the
						// searches above starts playback.
						if(music.getCount() != 0)//This check lets us just get out of the loop with the good music
						{
							data.tempMain.play.setBackgroundResource(R.drawable.pause);
							playing = true;
							daQueue.setQueue(music);//Set the queue to this fine amount of good music
							daQueue.playNext();//And play it!
						}
					}
					
					else if(working.startsWith(activity.getApplicationContext().getString(R.string.play)) || working.startsWith("listen to"))//The user wishes to search for a song by some other method
					{
						StringBuffer temp = new StringBuffer(working.length());
						int i;
						
						if(working.startsWith("listen to"))
						{
							for(i = 10; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						else
						{
							for(i = 5; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						song = temp.toString();
						where = "lower(title) like '%"+song+"%'";//Song
						Songs = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						temp = new StringBuffer(working.length());
						if(working.startsWith("listen to"))
						{
							for(i = 10; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						else
						{
							for(i = 5; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						artist = temp.toString();
						where = "lower(artist) like '%"+artist+"%'";
						Artist = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						Artist.moveToFirst();
						Songs.moveToFirst();//Start both clean at the beginning
						
						// Both terms are cut here whatever their length. A song term under 3
						// characters becomes empty, and '%%' then matches every title.
						if(Artist.getCount() == 0 && Songs.getCount() == 0)
						{
							temp = new StringBuffer(song.length());
							for(i = 0; i < song.length()/3; i++)
							{
								temp.append(song.charAt(i));
							}
							song = temp.toString();//Shortened song
							where = "lower(title) like '%"+song+"%'";
							Songs = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							
							temp = new StringBuffer(artist.length());
							for(i = artist.length()/4; i < artist.length()-artist.length()/4; i++)
							{
								temp.append(artist.charAt(i));
							}
							artist = temp.toString();//Shortened Artist
							where = "lower(artist) like '%"+artist+"%'";
							Artist = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							Artist.moveToFirst();
							Songs.moveToFirst();//Start both clean at the beginning
						}
						// Ties fall through. Equal nonzero counts queue nothing, and the album
						// search below runs only when both counts are zero.
						if(Artist.getCount() > Songs.getCount())//The Artist cursor has the highhighest amount of results
						{
							data.tempMain.play.setBackgroundResource(R.drawable.pause);
							daQueue.setQueue(Artist);//Set the queue to these wonderful results
							daQueue.playNext();//and play the initial result
							playing = true;//will break out of the loop
						}
						else if(Songs.getCount() > Artist.getCount())//The Song cursor has the most results
						{
							data.tempMain.play.setBackgroundResource(R.drawable.pause);
							daQueue.setQueue(Songs);//Set the queue to these wonderful results
							daQueue.playNext();
							playing = true;//will break out of the loop
						}
						else if(Songs.getCount() == 0 && Artist.getCount() == 0)//Let's see if there was an Album by this name
						{
							temp = new StringBuffer(working.length());
							
							if(working.startsWith("listen to"))
							{
								for(i = 10; i < working.length(); i++)
								{
									if(Character.isLetterOrDigit(working.charAt(i)))
										temp.append(working.charAt(i));
									else
										temp.append("_");
								}
							}
							else
							{
								for(i = 5; i < working.length(); i++)
								{
									if(Character.isLetterOrDigit(working.charAt(i)))
										temp.append(working.charAt(i));
									else
										temp.append("_");
								}
							}
							
							song = temp.toString();	
							
							where = "lower(album) like '%"+song+"%'";
							music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							music.moveToFirst();
							if(music.getCount() != 0)//If it returned something, let's listen to it!
							{
								data.tempMain.play.setBackgroundResource(R.drawable.pause);
								daQueue.setQueue(music);//Set the queue to these albuminous results
								daQueue.playNext();
								playing = true;//this will break out of the loop
							}
						}
					}
					else if(working.contains(activity.getApplicationContext().getString(R.string.by)) && (working.startsWith(activity.getApplicationContext().getString(R.string.queue)) || working.startsWith(activity.getApplicationContext().getString(R.string.q)) || working.startsWith("you")))//The user wishes to search for an artist to add to queue
					{
						// Queue branches add matches to the current queue with addToQueue instead
						// of replacing it, and start no playback. playing still ends the loop once
						// anything was added.
						int i = working.indexOf(activity.getApplicationContext().getString(R.string.by))+3;
						StringBuffer temp = new StringBuffer(working.length());
						
						for(; i < working.length(); i++)
						{
							if(Character.isLetterOrDigit(working.charAt(i)))
								temp.append(working.charAt(i));
							else
								temp.append("_");
						}
						
						artist = temp.toString();//This is the temporary search term for Artist
						i = working.indexOf(activity.getApplicationContext().getString(R.string.by));
						temp = new StringBuffer(i);
						
						if(working.startsWith(activity.getApplicationContext().getString(R.string.queue)))
						{
							for(int j = 6; j < i-1; j++)
							{
								if(Character.isLetterOrDigit(working.charAt(j)))
									temp.append(working.charAt(j));
								else
									temp.append("_");
							}
						}
						else if(working.startsWith(activity.getApplicationContext().getString(R.string.q)))
						{
							// "qq" is tested inside the q case so its extra character is skipped:
							// terms start at 3 instead of 2.
							if(working.startsWith("qq"))
							{
								for(int j = 3; j < i-1; j++)
								{
									if(Character.isLetterOrDigit(working.charAt(j)))
										temp.append(working.charAt(j));
									else
										temp.append("_");
								}
							}
							else
							{
								for(int j = 2; j < i-1; j++)
								{
									if(Character.isLetterOrDigit(working.charAt(j)))
										temp.append(working.charAt(j));
									else
										temp.append("_");
								}
							}
						}
						else if(working.startsWith("you"))
						{
							for(int j = 4; j < i-1; j++)
							{
								if(Character.isLetterOrDigit(working.charAt(j)))
									temp.append(working.charAt(j));
								else
									temp.append("_");
							}
						}
						song = temp.toString();							
						where = "lower(title) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";//Song AND Artist
						music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						music.moveToFirst();
						
						if(music.getCount() != 0)//This check lets us just get out of the loop with the good music(s)
						{
							playing = true;
							daQueue.addToQueue(music);//Add to the current queue this fine amount of good music
						}
						else//let's cut down on the terms and up our results!
						{
							StringBuffer temp1;
							
							// This branch shortens only longer terms than the play branch does:
							// artist above 8 characters, song above 6.
							if(artist.length() > 8)
							{
								temp1 = new StringBuffer(artist.length());
								
								for(int j = artist.length()/4; j < artist.length()-artist.length()/4; j ++)
								{
									temp1.append(artist.charAt(j));
								}
								artist = temp1.toString();//This is the temporary search term for Artist

							}
							
							if(song.length() > 6)
							{
								temp1 = new StringBuffer(song.length());
								
								for(int j = 0; j < song.length()/3; j++)
								{
									temp1.append(song.charAt(j));
								}
								song = temp1.toString();
							}
							
							where = "lower(title) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";//Song AND Artist
							music = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							music.moveToFirst();
							if(music.getCount() != 0)//This check lets us just get out of the loop with the good music(s)
							{
								playing = true;
								daQueue.addToQueue(music);//Add to the current queue this fine amount of good music
							}
							else//alright, if all else fails, try finding the album!
							{
								int j;
								i = working.indexOf(activity.getApplicationContext().getString(R.string.by));
								StringBuffer temp2 = new StringBuffer(i);
								
								if(working.startsWith(activity.getApplicationContext().getString(R.string.queue)))
								{
									for(j = 6; j < i-1; j++)
									{
										if(Character.isLetterOrDigit(working.charAt(j)))
											temp2.append(working.charAt(j));
										else
											temp2.append("_");
									}
								}
								else if(working.startsWith(activity.getApplicationContext().getString(R.string.q)))
								{
									if(working.startsWith("qq"))
									{
										for(j = 3; j < i-1; j++)
										{
											if(Character.isLetterOrDigit(working.charAt(j)))
												temp2.append(working.charAt(j));
											else
												temp2.append("_");
										}
									}
									else
									{
										for(j = 2; j < i-1; j++)
										{
											if(Character.isLetterOrDigit(working.charAt(j)))
												temp2.append(working.charAt(j));
											else
												temp2.append("_");
										}
									}
								}
								else if(working.startsWith("you"))
								{
									for(j = 4; j < i-1; j++)
									{
										if(Character.isLetterOrDigit(working.charAt(j)))
											temp2.append(working.charAt(j));
										else
											temp2.append("_");
									}
								}
								
								song = temp2.toString();	
								
								where = "lower(album) like '%"+song+"%' AND lower(artist) like '%"+artist+"%'";
								Log.d("Where",where);
								
								Cursor Album = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
								Album.moveToFirst();
								if(Album.getCount() != 0)//If it returned something, let's listen to it!
								{
									Log.d("Album",Album.getString(Album.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
									daQueue.addToQueue(Album);//Add these albuminous results to the queue
									playing = true;//this will break out of the loop
								}
							}
						}
					}
					else if(working.startsWith(activity.getApplicationContext().getString(R.string.queue)) || working.startsWith(activity.getApplicationContext().getString(R.string.q)) || working.startsWith("you"))//The user wishes to search for a song by some other method
					{
						StringBuffer temp = new StringBuffer(working.length());
						int i;
						
						Log.d("First Cut","Fuzzy search");
						
						if(working.startsWith(activity.getApplicationContext().getString(R.string.queue)))
						{
							for(i = 6; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						else if(working.startsWith(activity.getApplicationContext().getString(R.string.q)))
						{
							if(working.startsWith("qq"))
							{
								for(i = 3; i < working.length(); i++)
								{
									if(Character.isLetterOrDigit(working.charAt(i)))
										temp.append(working.charAt(i));
									else
										temp.append("_");
								}
							}
							else
							{
								for(i = 2; i < working.length(); i++)
								{
									if(Character.isLetterOrDigit(working.charAt(i)))
										temp.append(working.charAt(i));
									else
										temp.append("_");
								}
							}
						}
						else if(working.startsWith("you"))
						{
							for(i = 4; i < working.length(); i++)
							{
								if(Character.isLetterOrDigit(working.charAt(i)))
									temp.append(working.charAt(i));
								else
									temp.append("_");
							}
						}
						song = temp.toString();
						Log.d("Term",song);
						where = "lower(title) like '%"+song+"%'";
						Log.d("Where",where);
						Songs = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						temp = new StringBuffer(working.length());
						Log.d("First Cut","Fuzzy search");
										
						// The artist term starts where the song term did, after whichever prefix was said.
						for(i = working.length() - song.length(); i < working.length(); i++)
						{
							if(Character.isLetterOrDigit(working.charAt(i)))
								temp.append(working.charAt(i));
							else
								temp.append("_");
						}
						artist = temp.toString();
						Log.d("Term",artist);
						where = "lower(artist) like '%"+artist+"%'";
						Log.d("Where",where);
						Artist = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
						// A fresh cursor sits before its first row, so both must be moved before
						// the getString calls in the log lines below.
						Artist.moveToFirst();
						Songs.moveToFirst();
						
						if(Artist.getCount() > Songs.getCount())//The Artist cursor has the highhighest amount of results
						{
							Log.d("Artist", Artist.getString(Artist.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
							daQueue.addToQueue(Artist);//Add these wonderful results to the queue
							playing = true;//will break out of the loop
						}
						else if(Songs.getCount() > Artist.getCount())//The Song cursor has the most results
						{
							Log.d("Song", Songs.getString(Songs.getColumnIndex(MediaStore.Audio.Media.TITLE)));
							daQueue.addToQueue(Songs);//Add these wonderful results to the queue
							playing = true;//will break out of the loop
						}
						else//We need to further cut down the terms!
						{
							if(song.length() > 8)
							{
								Log.d("Second cut","Fuzzy search");
								temp = new StringBuffer(temp.length());
						
								// Song terms longer than 8 characters are cut to their first half,
								// e.g. "morning_sun" (11) becomes "morni". Shorter terms keep the
								// cursor from the first search.
								for(i = 0; i < song.length()/2; i++)
								{
									temp.append(song.charAt(i));
								}
								
								song = temp.toString();
								
								where = "lower(title) like '%"+song+"%'";
								Log.d("Where",where);
								Songs = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							}
							
							if(artist.length() > 8)
							{
								Log.d("Second cut","Fuzzy search");
								temp = new StringBuffer(temp.length());
								
								for(i = artist.length()/4; i < artist.length()-artist.length()/4; i++)
								{
									temp.append(artist.charAt(i));
								}
								
								artist = temp.toString();
								
								where = "lower(artist) like '%"+artist+"%'";
								Log.d("Where",where);
								Artist = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
							}
							
							// Re-queried cursors start before the first row again and have to be
							// moved before any getString.
							Artist.moveToFirst();
							Songs.moveToFirst();
							
							// Unlike the play branch, a tie here has already gone through a
							// second, shorter search. A second tie goes to the album search.
							if(Artist.getCount() > Songs.getCount())//The Artist cursor has the highhighest amount of results
							{
								Log.d("Artist", Artist.getString(Artist.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
								daQueue.addToQueue(Artist);//Add these wonderful results to the queue
								playing = true;//will break out of the loop
							}
							else if(Songs.getCount() > Artist.getCount())//The Song cursor has the most results
							{
								Log.d("Song", Songs.getString(Songs.getColumnIndex(MediaStore.Audio.Media.TITLE)));
								daQueue.addToQueue(Songs);//Add these wonderful results to the queue
								playing = true;//will break out of the loop
							}
							else //Nothing had any luck getting found: Time to see if they asked for an album and an exact album match
							{
								StringBuffer temp1 = new StringBuffer(working.length());
								
								Log.d("First Cut","Fuzzy search");
								
								if(working.startsWith(activity.getApplicationContext().getString(R.string.queue)))
								{
									for(i = 6; i < working.length(); i++)
									{
										if(Character.isLetterOrDigit(working.charAt(i)))
											temp1.append(working.charAt(i));
										else
											temp1.append("_");
									}
								}
								else if(working.startsWith(activity.getApplicationContext().getString(R.string.q)))
								{
									if(working.startsWith("qq"))
									{
										for(i = 3; i < working.length(); i++)
										{
											if(Character.isLetterOrDigit(working.charAt(i)))
												temp1.append(working.charAt(i));
											else
												temp1.append("_");
										}
									}
									else
									{
										for(i = 2; i < working.length(); i++)
										{
											if(Character.isLetterOrDigit(working.charAt(i)))
												temp1.append(working.charAt(i));
											else
												temp1.append("_");
										}
									}
								}
								else if(working.startsWith("you"))
								{
									for(i = 4; i < working.length(); i++)
									{
										if(Character.isLetterOrDigit(working.charAt(i)))
											temp1.append(working.charAt(i));
										else
											temp1.append("_");
									}
								}
								
								song = temp1.toString();	
								Log.d("Term",song);
								where = "lower(album) like '%"+song+"%'";
								Log.d("Where",where);
								Cursor Album = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
								Album.moveToFirst();
								if(Album.getCount() != 0)//If it returned something, let's listen to it!
								{
									Log.d("Album",Album.getString(Album.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
									daQueue.addToQueue(Album);//Add these albuminous results to the queue
									playing = true;//this will break out of the loop
								}
							}
						}
					}
					count++;
				}
		
				// Nothing matched for any result. Sorry is spoken only when speaking is on, then
				// the volume of daQueue.mp is set to 0.85 on both channels.
				if(!playing)
				{
					 if(data.shouldSpeak)
					 {
						 data.mTts.speak(activity.getApplicationContext().getString(R.string.sorry2), TextToSpeech.QUEUE_FLUSH, null);
					 } 
					 daQueue.mp.setVolume(0.85f, 0.85f);
					 
				}
	}
	/**
	 * Finds a contact from the recognized phrases and places a call. Cursor columns are read as 0
	 * name, 1 number and 2 number type, home, mobile or work. A single row is called
	 * at once. Several rows are narrowed by a type word, or else the user is asked to choose.
	 */
	public static void lookUpCall(ArrayList<String> call, mediaQueue daQueue, main activity)
	{
		Log.d(TAG, "Starting lookUpCall");
		//Let's see what came in to this method
		for(int z = 0; z < call.size(); z++)
		{
			Log.d(TAG,call.get(z));
		}
		boolean foundNumber = false;//We may loop through a list of potential people to call
		
		for(int i = 0; i < call.size() && foundNumber == false; i++)//We have still not found a number and we are not out of search results
		{
			Log.d(TAG, "Current: "+call.get(i));
			//Let's setup some more fields 
			StringBuffer Temp = new StringBuffer(call.get(i).length());//Use a temp to build up and testr
			StringBuffer Temp2 = new StringBuffer(call.get(i).length());
			StringBuffer Temp3 = new StringBuffer(call.get(i).length());
			
			boolean first = false, second = false;//when we hit the first space is will go from false to true while copying the first into temp2  
			String temp = call.get(i);//we will move through the string
			int j = 0;
			Temp2.append('%');//start our SQL Like Syntax for the first name
			// The first word goes to Temp and is not used again. The second word goes to Temp2
			// after a leading %. Each later whitespace adds _ to Temp2, and all later
			// non-whitespace characters are joined into Temp3. For "call john mobile", Temp2 is
			// "%john_" and Temp3 is "mobile". For "call john smith home", Temp2 is "%john__" and
			// Temp3 is "smithhome".
			while(j < temp.length())
			{
				if(Character.isWhitespace(temp.charAt(j)))//we hit a space, second condition here accepts names with more than 2 words??
				{
					if(first == false)
						first = true;
					else
					{
						Temp2.append('_');
						second = true;
					}
				}
				else
					if(!second)//let's accept random whitespace for names but to the max of 2
					{
						if(first == false)//we haven't hit the first space yet
							Temp.append(temp.charAt(j));
						else
							Temp2.append(temp.charAt(j));
					}
					else
						Temp3.append(temp.charAt(j));
				j++;
			}
			
			if(Temp2.toString().toLowerCase().contains("mobile") || Temp2.toString().toLowerCase().contains("cell") || Temp2.toString().toLowerCase().contains("house") || Temp2.toString().toLowerCase().contains("home") || Temp2.toString().toLowerCase().contains("work") || Temp2.toString().toLowerCase().contains("office") || Temp2.toString().toLowerCase().contains("at"))
			{
				Log.d(TAG, "Problem");
				temp = Temp2.toString();
				Temp2 = new StringBuffer(temp.length());
				first = false;
				j = 0;
				while(first == false && j < temp.length())
				{
					if(Character.isWhitespace(temp.charAt(j)))//we hit a space
					{
						first = true;
					}
					else
					{
						Temp2.append(temp.charAt(j));
					}
					j++;
				}
				
				first = false;
				StringBuffer Temp4 = new StringBuffer(temp.length()-j);//Use a temp to build up and testr
				
				while(first == false && j < temp.length())
				{
					if(Character.isWhitespace(temp.charAt(j)))//we hit a space
					{
						first = true;
					}
					else
					{
						Temp4.append(temp.charAt(j));
					}
					j++;
				}
				
				Temp4.append(Temp3);
				Temp3 = Temp4;
				Log.d(TAG, "Temp2: "+Temp2.toString());
				Log.d(TAG, "Temp3: "+Temp3.toString());
			}
			
			// Closes the LIKE pattern, e.g. "%john_%".
			Temp2.append('%');
			// Each pass turns the last remaining quote into _, so the loop ends once none are
			// left.
			while(Temp2.toString().contains("'"))
			{
				Temp2.replace(Temp2.lastIndexOf("'"),Temp2.lastIndexOf("'")+1,"_");
			}
			
			Cursor numbers = activity.getNumbersFromContactName(Temp2.toString());//Get the Corresponding Number(s)
			
			if(numbers != null)//We found something, time to test with the second string, try calling if they have only one name with this first/last name combo
			{
				Log.d(TAG, "Found something");
				Log.d(TAG, "Size: "+numbers.getCount());//log how many different matches we found
				numbers.moveToFirst();//start with the very first result
				// A single row is called whatever type word followed the name.
				if(numbers.getCount() == 1)//there is only one number matching this name, call it
				{
					Log.d(TAG, "Only one number found, let's call it");//debug
					Intent calling = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numbers.getString(1)));
					// While speaking is on, the thread waits until the announcement ends so the
					// call starts after it.
					if(data.shouldSpeak)
					{
						data.mTts.speak("Calling "+numbers.getString(0), TextToSpeech.QUEUE_FLUSH, null);
			    		while(data.mTts.isSpeaking());
					}
					foundNumber = true;
					activity.startActivity(calling);
				}
				else if(numbers.getCount() != 0)//We found more than one
				{
					numbers.moveToFirst();//start with the very first result (again)
					// Type words are compared with the whole of Temp3, so "mobile" or "cell" must
					// be everything after the name.
					if(Temp3.toString().toLowerCase().equals("mobile") || Temp3.toString().toLowerCase().equals("cell"))
					{
						j = 0;
						foundNumber = false;
						// Stops on the first mobile row. j bounds the scan by getCount, so no
						// row past the last is read.
						while(j < numbers.getCount() && !foundNumber)
						{
							if(numbers.getInt(2) == Phone.TYPE_MOBILE)//This is a mobile number, let's call it
							{
								foundNumber = true;
							}
							else
							{
								numbers.moveToNext();
								j++;
							}
							
						}
						
						if(foundNumber)
						{
							Intent calling = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numbers.getString(1)));
							if(data.shouldSpeak)
							{
								data.mTts.speak("Calling "+numbers.getString(0), TextToSpeech.QUEUE_FLUSH, null);
					    		while(data.mTts.isSpeaking());
							}
							foundNumber = true;
							activity.startActivity(calling);
						}
					}
					else if(Temp3.toString().toLowerCase().equals("home") || Temp3.toString().toLowerCase().equals("house"))
					{
						j = 0;
						foundNumber = false;
						while(j < numbers.getCount() && !foundNumber)
						{
							if(numbers.getInt(2) == Phone.TYPE_HOME)//This is a home number, lets call it!
							{
								foundNumber = true;
							}
							else
							{
								numbers.moveToNext();
								j++;
							}
							
						}
						
						if(foundNumber)
						{
							Intent calling = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numbers.getString(1)));
							if(data.shouldSpeak)
							{
								data.mTts.speak("Calling "+numbers.getString(0), TextToSpeech.QUEUE_FLUSH, null);
					    		while(data.mTts.isSpeaking());
							}
							foundNumber = true;
							activity.startActivity(calling);
						}
					}
					else if(Temp3.toString().toLowerCase().startsWith("work") || Temp3.toString().toLowerCase().startsWith("office") || Temp3.toString().toLowerCase().startsWith("at the office") || Temp3.toString().toLowerCase().startsWith("at work"))
					{
						// Work words are matched with startsWith, while mobile and home words need
						// an exact match.
						j = 0;
						foundNumber = false;
						while(j < numbers.getCount() && !foundNumber)
						{
							if(numbers.getInt(2) == Phone.TYPE_WORK)//This is a work number, lets call it!
							{
								foundNumber = true;
							}
							else
							{
								numbers.moveToNext();
								j++;
							}
							
						}
						
						if(foundNumber)
						{
							Intent calling = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numbers.getString(1)));
							if(data.shouldSpeak)
							{
								data.mTts.speak("Calling "+numbers.getString(0), TextToSpeech.QUEUE_FLUSH, null);
					    		while(data.mTts.isSpeaking());
							}
							foundNumber = true;
							activity.startActivity(calling);
						}
					}
				}
				// Also reached when a type word matched but no number of that type exists, so the
				// user gets the prompt instead.
				if(numbers.getCount() != 0 && !foundNumber)//Multiple names were found and no key word in the second half of last utterance was guessed/found, ask user for clarification
				{
					//see if we can match any of the results with any other results
					ArrayList<String> names = new ArrayList<String>();
					ArrayList<Integer> count = new ArrayList<Integer>();
					numbers.moveToFirst();
					int y;
					
					// Counts rows per contact name. names and count stay aligned by index.
					for(y = 0; y < numbers.getCount(); y++)
					{
						if(!names.contains(numbers.getString(0)))//This is a new name in the list, let's add it to the big pile
						{
							names.add(numbers.getString(0));//Add the current name being looked at
							count.add(1);//mark that it's been found once
						}
						else//This name has been found before, we had better increase it's count
						{
							int index = names.indexOf(numbers.getString(0));//get the index of the current name being looked at
							Log.d(TAG, "Trying to access "+index);
							count.set(index, count.get(index)+1);//let's increase it's count
						}
						numbers.moveToNext();
					}
					
					int most = 0, index = 0;
					
					// Strict > keeps the earliest name when two names have the same count.
					for(y = 0; y < count.size(); y++)
					{
						if(count.get(y) > most)
						{
							most = count.get(y);
							index = y;
						}
					}
					
					numbers.moveToFirst();
					
					data.multiNum = new ArrayList<String>();
					data.multiNumType = new ArrayList<String>();
					
					// Only rows of the most frequent name are offered. The cursor was rewound just
					// above.
					for(y = 0; y < numbers.getCount(); y++)
					{
						if(names.get(index).equals(numbers.getString(0)))
						{
							data.multiNum.add(numbers.getString(1));
							switch(numbers.getInt(2))
							{
								case Phone.TYPE_HOME:
									data.multiNumType.add("home");
									break;
								case Phone.TYPE_MOBILE:
									data.multiNumType.add("mobile");
									break;
								case Phone.TYPE_WORK:
									data.multiNumType.add("work");
									break;
								// Every number gets a type word, so the two lists stay the same length.
								default:
									data.multiNumType.add("other");
									break;
							}
						}
						numbers.moveToNext();
					}
					
					// For home then mobile, the text ends "either: home,  or mobile". " or " goes
					// before the last type and ", " after every other one.
					String say = "Multiple numbers found for "+names.get(index)+".. Say where you would like to call, either: ";

					for(y = 0; y < data.multiNum.size(); y++)
					{
						if(y+1 == data.multiNum.size())
							say+=" or ";
						say+=data.multiNumType.get(y);
						if(y+1 != data.multiNum.size())
							say+=", ";
					}
					
					if(data.shouldSpeak)
					{
						data.mTts.speak(say, TextToSpeech.QUEUE_FLUSH, null);
						while(data.mTts.isSpeaking());
					}
					else//not speaking, let's vibrate instead
					{
						// Without speech, a 100 ms vibration and a long toast carry the prompt.
						activity.m_Vibe.vibrate(100);
						Toast.makeText(activity, say, Toast.LENGTH_LONG).show();
					}
					
					activity.loadSpeech(1112, 0);
					
					// Set so the loop stops and the no-match message is skipped, although no call
					// has been placed yet.
					foundNumber = true;
				}
			}
			// Closed on every pass, whether or not a number was used.
			if(numbers != null)
				numbers.close();//We're done, delete the cursor
		}
		
		// Spoken even when data.shouldSpeak is off.
		if(foundNumber == false)
		{
			 data.mTts.speak("I'm sorry, I was unable to find anyone in your contacts by that name", TextToSpeech.QUEUE_FLUSH, null);
			 while(data.mTts.isSpeaking());//Don't say goodbye until they are finished listening dude
		}
	}
	
	/**
	 * Finds a number to text from the recognized phrases, keeps it in data.currNum and prompts for
	 * the message. A single row is used whatever its type. Otherwise the first mobile or work mobile row
	 * is taken, and a contact with neither is skipped.
	 */
	public static void lookUpText(ArrayList<String> text, mediaQueue daQueue, main activity)
	{
		Log.d(TAG, "Starting lookUpText");
		
		for(int z = 0; z < text.size(); z++)
		{
			Log.d(TAG,text.get(z));
		}
		
		boolean foundNumber = false;//We may loop through a list of potential people to text
		
		for(int i = 0; i < text.size() && foundNumber == false; i++)//We have still not found a number and we are not out of search results
		{
			Log.d(TAG, "Current: "+text.get(i));
			//Let's setup some more fields 
			StringBuffer Temp = new StringBuffer();//Use a temp to build up and test
			//strip off the "text "
			int y;
			
			if(text.get(i).startsWith("text "))
			{
				y = 5;
			}
			else
				y = 13;
			
			Temp.append('%');//start our SQL Like Syntax for the first name
			for(; y < text.get(i).length(); y++)//Seperate
			{
				// Spaces and quotes become _, so "john smith" matches any one character between
				// the names and no quote enters the pattern.
				if(Character.isWhitespace(text.get(i).charAt(y)) || text.get(i).charAt(y) == '\'')//we hit a space or a quote
				{
					Temp.append('_');
				}
				else 
				{
					Temp.append(text.get(i).charAt(y));
				}
			}
			
			Temp.append('%');
			
			Cursor numbers = activity.getNumbersFromContactName(Temp.toString());//Get the Corresponding Number(s)
			
			if(numbers != null)//We found something, try texting if they have only one number with this name
			{			
				numbers.moveToFirst();//start with the very first result
				if(numbers.getCount() == 1)//there is only one number matching this name, use it
				{
					data.currNum = numbers.getString(1);
					foundNumber = true;
				}
				else//find a mobile number, MUST HAVE MOBILE NUMBER!
				{
					// An empty cursor is already after its last row here, so the loop does not
					// run.
					while(!numbers.isAfterLast() && !foundNumber)//we need to stop looking if we hit the last entry OR foundNumber is still false
					{
						if(numbers.getInt(2) == Phone.TYPE_MOBILE || numbers.getInt(2) == Phone.TYPE_WORK_MOBILE)//A mobile or work mobile number, use it
						{
							data.currNum = numbers.getString(1);
							foundNumber = true;
						}
						else
							numbers.moveToNext();
					}
				}
			}
			
			// foundNumber is only true when numbers was non-null.
			if(foundNumber)//we know this number exists, so let's speak/create the text message
			{
				if(data.shouldSpeak)
				{
					// numbers still sits on the chosen row, so column 0 is the matched name.
					data.mTts.speak("Say the message you would like to send to "+numbers.getString(0), TextToSpeech.QUEUE_FLUSH, null);
					while(data.mTts.isSpeaking());
				}
				else//not speaking, let's vibrate instead
				{
					activity.m_Vibe.vibrate(100);
					Toast.makeText(activity, "Say the message you would like to send to "+numbers.getString(0), Toast.LENGTH_SHORT).show();
				}

				activity.loadSpeech(1113, 0);
			}
			if(numbers != null)
				numbers.close();
		}
		if(foundNumber == false)
		{
			 data.mTts.speak("I'm sorry, I was unable to find anyone in your contacts by that name", TextToSpeech.QUEUE_FLUSH, null);
			 while(data.mTts.isSpeaking());//Don't say goodbye until they are finished listening dude
		}
	}
}
