/*
 * Runs the game app behind a start and end ad flow driven by VservManager. On start, if
 * VservManager.startMainApp is set it shows the RaceCanvas; otherwise it builds an ad
 * configuration table and asks VservManager to show the start ad, at most once per run thanks to
 * isStartInstanceRunning. exitGame does the same for the end ad, guarded by isEndInstanceRunning.
 * constructorMainApp is the only place that creates the display and canvas, so startMainApp and
 * pauseMainApp need it to have run first.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet 
	{
		Display display;
		RaceCanvas gameCore;
		static Hashtable configHashTable;
		static MIDlet vservMidlet;
		static boolean isStartInstanceRunning;
		static boolean isEndInstanceRunning;
		public final void startMainApp()
			{
				display.setCurrent(gameCore);
			}
		public final void pauseMainApp()
			{
				gameCore.hideNotify();
			}
		public final void destroyApp( boolean force )
			{
				// Only a forced destroy stops the race loop and drops the canvas; the call from
				// exitGame passes false and leaves both in place.
				if ( force )
					{
						RaceCanvas.running = false;
						gameCore = null;
					}
			}
		public final void exitGame()
			 {
				destroyApp(false);
				vservMidlet = this;
				// The flag is set before the ad is requested, so repeated exit calls show the end
				// ad only once.
				if(isEndInstanceRunning) return;
				isEndInstanceRunning= true;
				configHashTable = new Hashtable() ;
				configHashTable.put("cache","YOUR_ZONE_ID");
				configHashTable.put("staticAdOnlyOnFailure","false");
				configHashTable.put("viewMandatory","false");
				configHashTable.put("zoneId","YOUR_ZONE_ID");
				configHashTable.put("showAt","both");
				configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
				configHashTable.put("staticAdPosition","0");
				configHashTable.put("showAds","true");
				new VservManager(vservMidlet, configHashTable).showAtEnd();
			}
		public final void pauseApp() 
			{
				// gameCore stays null until constructorMainApp runs, so pausing before the main
				// app has started would fail.
				if(!VservManager.startMainApp) return;
					pauseMainApp();
			}	
				
		public void constructorMainApp() 
			{
				display = Display.getDisplay( this );
				gameCore = new RaceCanvas( this );
				gameCore.startGame();
			} 

		protected void startApp()
			{
				if(VservManager.startMainApp)
					{ 
						startMainApp();
					}
				else
					{
						// A second startApp call while the start ad is pending returns here, so
						// only one start VservManager is made.
						if(isStartInstanceRunning) return;
						isStartInstanceRunning=true;
						configHashTable = new Hashtable() ;
						configHashTable.put("cache","YOUR_ZONE_ID");
						configHashTable.put("staticAdOnlyOnFailure","false");
						configHashTable.put("zoneId","YOUR_ZONE_ID");
						configHashTable.put("viewMandatory","false");
						configHashTable.put("staticAdPosition","0");
						configHashTable.put("showAt","both");
						configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
						configHashTable.put("showAds","true");	
						new VservManager(this,configHashTable).showAtStart();
					}
			} 
	}
