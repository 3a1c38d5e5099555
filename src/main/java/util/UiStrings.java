/*
 * Holds the fixed English text that the user interface shows: screen titles, menu labels, data-row
 * labels, prompts, error messages and help pages. Each piece is a public static field that other
 * code reads directly, with no methods in between. Many arrays are positional tables in which an
 * entry's index is the identifier of a page or product, and null entries hold places for
 * identifiers that have no text. Three messages (lowMemoryMessage, locationErrorMessage and
 * zipcodePrompt) splice in AppSettings.appName when the class is initialized, so they carry
 * whatever value that field has at that moment.
 */
package util;

import entities.AppSettings;

/**
 * Has only static state, so all callers share one copy of every string. Index-aligned tables such
 * as pageNames, mapProductNames and productHelpTexts keep their nulls as spacers. Removing or
 * inserting an entry shifts every later index, so any edit must keep each existing index pointing
 * at the same page or product. A lookup must check for null before using an entry: pageNames[5]
 * through pageNames[9] and pageNames[29] through pageNames[33] are null, and so are
 * productHelpTexts[1] and productHelpTexts[8] through productHelpTexts[18], with the hurricane
 * help at index 19.
 */
public final class UiStrings {
	
	/**
	 * Not final, so any code can replace the title at runtime, and every later reader sees the new
	 * value.
	 */
	public static String helpTitle = "Help";
	
	/**
	 * Starts as null and is not final, so a caller reading it must handle null until some other
	 * code assigns a name.
	 */
	public static String appNameOverride = null;
	
	//main help screen text
	public static String helpText = "brings you up to the minute weather imagery, forecasts, and severe weather tracking for your locations.\n\nUse the direction pad and the middle button to navigate the menus and the entire application. Select from the following options:\n\nRadar & Maps --\nLooping radar, satellite image loops, and a panning weather map with temps, conditions, winds, and more.\n\nForecast --\nGet the 12-hour & 7-day outlook, currents, almanac & textual forecast.\n\nSevere Weather --\nSelect from graphical StormWatch, graphical lightning, hurricane tracker, severe weather bulletins for your location, and Notify Me, a weather alert notification system (may not be available on some carriers).\n\nManage Locations --\nSwitch to another location, delete or add a new one.\n\nA \"!\" in front of Severe Weather indicates an active warning or watch for your current location.  A \"!\" in front of Manage Locations indicates an active warning or watch for one of your other locations.  A hurricane icon in front of Severe Weather indicates that there is an active hurricane listed. ";
	
	//product names for the header of each product display screen. Included are
	//pages for about, settings, etc. that aren't actually found on the map canvas
	public static final String[] pageNames = {
		"Registration",
		"Startup",		//1
		"Add Loc",
		"Remove Loc",
		"Switch Loc",
		null, null, null, null, null,
		"Radar",	// 10
		"Wx Map",
		"Vis Clouds",
		"IR Clouds",
		"Lightning",
		"StormWatch",
		"Alerts",
		"Forecast",
		"Alert-setup",
		"Alert-confirm",
		"alert-snooze",
		"Messages",			// 21
		"GPS",
		"DNR info",			// 23
		"Baro plot",		// 24
		"Fish&Game",	// 25
		"Export fish",		// 26
		"Hurricane Path",	// 27
		"Hurricane Text",    // 28
		null, null, null, null, null,
		"Reload",     // 34
		"Zoom in",			// 35
		"Zoom out",
		null
	};
	
	//menu items for the main map
	public static final String[] mapProductNames = {
		"Radar Loop",
		"Weather Map",
		"Vis Clouds",
		"IR Clouds",
		"Lightning",
		"StormWatch",
		"Alert Text",
		"Forecast",
		null, null, null, null, null, null,
		"Baro Plot",
		"Activity",
		null,
		"Hurricane Tracker",
		null
	};
	
	//Main menu items
	public static final String[] mainMenuItems = {
		//top level
		"Radar & Maps",
		"Forecast",
		"Severe Weather",
		"Help",
		"About",
		
		//Radar and Maps 
		"Radar",
		"Infrared Clouds",
		"Visible Clouds",
		"Currents",
		"2-Day",
		"7-Day",
		"Lightning",
		"StormWatch",
		"Alert Text",
		"Notify Me",
		"Manage Locations",
		"Weather Map",
		"New Message",
		"Help & About"
	};
	
	//forecast menu items
	public static final String[] forecastMenuItems = {
		"Currents",
		"Almanac",
		"Hourly",
		"7-Day",
		"Forecast Text"
	};
	
	//map display options
	public static final String[] mapMenuItems = {
		"Zoom In",
		"Zoom Out",
		"Reload",
		"Locations",
		"Help",
		"Color Key",
		"View Text",
		"Replay",		
		"Back",
		"Animate",	
		"Text Info",
		"Stop Anim"
	};
	
	//location manage menu items
	public static final String[] locationMenuItems = {
		"Switch To",
		"Delete",
		"Rename"
	};
	
	//Add menu items:  search menu
	public static final String[] locationSearchModes = {
		"Zipcode",
		"City/State",
		"Locate Me"
	};
	
	//Current conditions view labels
	//these are the first column of the current conditions data
	public static final String[] currentConditionLabels = {
		"Temperature: ",
		"Winds: ",
		"RH: ",
		"Pressure: ",
		"Feels Like: ",
		"Conditions: ",
		"Dew point: ",
		"Moon: ",
		"Barometer: "
	};
	
	//Almanac view labels.
	//the second column will have the corresponding data for these rows of labels
	public static final String[] climateLabels = {
		"Record Hi: ",
		"Record Low: ",
		"Avg Hi: ",
		"Avg Low: ",
		"Sunset: ",
		"Sunrise: ",
		"Moonset: ",
		"Moonrise: "
	};
	
	//Alert Settings menu items
	public static String[] notifyMenuItems = {
		"Notify Me For...",
		"Review Settings",
		"Enable Notify",
		"Snooze",
		"Help"
	};
	
	//Alert perms
	public static String[] permissionOptions = {
		"Allow once",
		"Allow always",
		"Do not allow",
		"Help"
	};
	
	//Memory low on start up
	public static final String lowMemoryMessage = "System resources have run low.  Exit out of " + AppSettings.appName + " and begin again.";
	
	//help text for each product
	public static final String productHelpTexts[] = {
		"Radar shows type and intensity of precipitation.  \n\nGreen colors indicate light to moderate rainfall.  Yellows and oranges indicate heavier rain and reds and purples indicate very intense rain with possible hail.\n\nLight blues indicate snow with darker tones indicating heavier snowfall.  Light reds (pinks) indicate a mix of rain, snow, sleet, and/or ice.\n\nControl the loop feature with the direction pad:\n\nLEFT = back one frame\nRIGHT = fwd one frame\n\nMoving left or right shuts off the auto-loop. \n\nTo stop or reactivate auto-loop, press the middle button.\n\n",//0
		null,
		"The visible image shows a detailed photo of cloud cover.  The image dims as the sun goes down & shows nothing at night.  Darker grays depict thin clouds.  White usually depicts thick clouds. Control the loop feature with the direction pad:\n\nLEFT = back one frame\nRIGHT = fwd one frame\n\nMoving left or right shuts off the auto-loop. \n\nTo stop or reactivate auto-loop, press the middle button.\n\n",
		"The infrared image depicts temperature of the cloud tops, day and night.  Higher (and thus cooler) cloud tops usually indicate more intense precipitation and will appear whiter in the image, with the very highest shown as light blue.  Lower clouds appear grayer.\n\nControl the loop feature with the direction pad:\n\nLEFT = back one frame\nRIGHT = fwd one frame\n\nMoving left or right shuts off the auto-loop. \n\nTo stop or reactivate auto-loop, press the middle button.\n\n",
		"Recent lightning strikes appear on the map in a time-sequence animation ending at the present time.\n\n  Select 'Replay' to start the time-sequence again.  Press the middle button to start or stop the time sequence at any time.  Press left and right  to move backward and forward one frame.\n\n Strikes occurring in the current minute of the time sequence are depicted as bold white on the image.  As they get older during the time sequence, they change color and disappear.\n\n  1-5 minutes old = yellow, 6-10 minutes = orange-red, and 11-15 minutes = black. \n\n",//4
		"Current National Weather Service alerts (warnings, watches, and advisories) are depicted as colored regions over the map.  Warnings blink while watches and advisories remain a solid color.\n\nThe current selected alert is labeled; scroll through the alerts with the direction pad.  Select the middle button to view the National Weather Service text of the selected alert.\n\n'Color Key' (if present) identifies all alert colors on the map.\n\nShaded areas within warnings such as Severe Thunderstorm and Tornado indicate areas of high alert.\n\n",//5
		"Shows all National Weather Service alerts for your current location.  Note that the NWS may issue updates to an existing alert and all versions of that alert are presented here. Alerts of the same type are organized with the most recent at the top.",//6
		"Select from:\n\nCurrents -- current conditions.\nAlmanac -- historical data.\nHourly -- forecast temp and winds by the hour.\n7-Day -- forecast highs and lows.\nForecast Text -- the National Weather Service outlook for the next several days.\n\nScroll right to view all the panels in the Hourly and 7-Day forecasts.  Scroll down to view the entire Forecast Text.\n\nSelect Locations to get the forecast for a different location.",//7
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		"Hurricane help goes here\n\n"//19
	};
	
	/**
	 * Positional table parallel to mapPageHelpTexts. Both have eighteen entries and are non-null
	 * only at indexes 4, 5, 12, 13 and 14, so index 13 yields the title Winds together with the
	 * wind-arrow help text. Keep both arrays the same length and their nulls in the same places,
	 * or a map page would show a title without help, or help without a title.
	 */
	public static final String[] pageTitles = {
		null,  null,  null,  null,  "Temps",//4
		"Dew Points",  null,  null,  null, null,//9
		null,  null,  "Conditions",  "Winds",  "Wind Speed",//14
		null,  null,  null
	};

	//help text for each page of the weather map
	public static final String[] mapPageHelpTexts = {
		null,  null,  null,  null,  "Temperature in degrees Fahrenheit.\n\nUse the direction pad to pan the map, and  use the middle button to page through the weather maps.\n\nThe pages show various current readings over the base map.  An 'NA' indicates data not available.\n\n",	//4
		"Dew point in degrees Fahrenheit.\n\nUse the direction pad to pan the map, and  use the middle button to page through the weather maps.\n\nThe pages show various current readings over the base map.  An 'NA' indicates data not available.\n\n",
		null,  null,  null, null,  null,  null,
		"This page shows current conditions:  clear, hazy, partly cloudy, mostly cloudy, overcast, fog, drizzle, rain, storm, snow, or mix.\n\nUse the direction pad to pan the map, and  use the middle button to page through the weather maps.\n\nThe pages show various current readings over the base map.  An 'NA' indicates data not available.\n\n",//12
		"Direction and speed of sustained winds, in mph.\n\nGreen =  4 - 9 mph\nYellow = 10-19 mph\nRed = 20-29 mph\nWhite = 30 mph & over\n\nA dot instead of an arrow indicates calm or variable winds, or winds less than 4 mph.\n\nWinds of 15 mph or greater are bold arrows; winds over 25 mph are longer arrows.\n\nUse the direction pad to pan the map, and  use the middle button to page through the weather maps.\n\nThe pages show various current readings over the base map.  An 'NA' indicates data not available.\n\n",
		"Wind speed, in miles per hour.\n\nUse the direction pad to pan the map, and  use the middle button to page through the weather maps.\n\nThe pages show various current readings over the base map.  An 'NA' indicates data not available.\n\n",	//14
		null,
		null,
		null
	};

	/**
	 * Not final, because its value is built in the static block below rather than in the
	 * declaration. Being public and non-final, it can also be replaced by other code after
	 * initialization.
	 */
	public static String locationErrorMessage;

	static {
		// Static initializers run once, in source order, when the class is first initialized, so
		// AppSettings.appName is read at that point and later changes to it do not reach this
		// message. The same holds for lowMemoryMessage and zipcodePrompt. Under Java string
		// concatenation, a null name would appear as the text null.
		locationErrorMessage = 
			  "Unable to find current location. Please move to an open area and try again. You may also press Continue to load "
			+ AppSettings.appName + " at your last known location.";
	}
	
	/**
	 * Final and null, so it can never hold text; code that shows it must test for null first.
	 */
	public final static String secondaryMessage = null;
	
	//Log in prompts for app initialization
	public final static String zipcodePrompt = 
		  "\nPlease supply a zipcode to initialize "
		+ AppSettings.appName + ". "
		+ "Press the middle button to continue.";
	
	/**
	 * Like secondaryMessage, it is fixed at null, so callers must check it before use.
	 */
	public final static String loginErrorMessage = null;
	
	/**
	 * The final modifier fixes only the array reference; any code can still write to its two
	 * elements. Callers depend on index 0 being Yes and index 1 being No.
	 */
	public final static String[] yesNoOptions = {
		"Yes",
		"No"
	};
	
	static {
		// built but never stored
		String[] dayNames = {
			"Sun",
			"Mon",
			"Tue",
			"Wed",
			"Thu",
			"Fri",
			"Sat"
		};
	}
	
	//Map products that respond to the menu but are NOT a product per se
	public final static String[] hurricaneMenuItems = {
		"Show Path",
		"Satellite View",
		"StormWatch View",
		"Text Info"
	};
	
	/**
	 * Fixed at null, so indexing into it throws NullPointerException; a caller must test it before
	 * looking up a phase name.
	 */
	public final static String[] moonPhaseNames = null;
}
