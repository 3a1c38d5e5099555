/*
 * Keeps the application's persistent profile as one lazily created instance: construction loads a
 * single record from the "base" record store, parseFrom fills the location list from a server
 * response and picks the current location, and saveToStore writes the fields back. loadFromStore
 * and saveToStore must use the same field order. status records the outcome of the last load or
 * save: 0 success, 1 a missing, empty or other-version record, 2 a full store, 3 any other
 * failure. The static levels array and the instance's notes are persisted with the other fields.
 */
package entities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import util.ByteTokenizer;
import util.Settings;
import util.UiHelper;

public final class SaveData extends Entity
{
	private static SaveData instance = null;
	public ThemeSkin skin;
	public Profile[] locations;
	public boolean hasProfile = false;
	public boolean testMode = false;
	public boolean reset;
	public boolean notified = false;
	public String lastMessageId = "";
	public String userTag = "";
	public String brandTag = "";
	public String lastCode = "";
	/**
	 * Null elements are saved as empty strings, so none is null after a reload.
	 */
	public String[] notes = new String[AppSettings.liveWellSize];
	private boolean trackMode = false;
	private String trackName = "";
	/**
	 * -1 means no current location, and the current-location getters then return null.
	 */
	public int currentIndex = -1;

	/**
	 * The first call runs the constructor, which reads the record store.
	 */
	public static SaveData getInstance()
	{
		if (instance == null)
		{
			instance = new SaveData();
		} 
		return instance;
	}

	public String currentName;
	public boolean hasRoute;
	public String fallbackName;
	public boolean useCache;
	public int status;
	public RequestParams settings;
	public int lastUpdated;
	public String lastKey;
	public boolean cleared;
	public String homeName;
	/**
	 * Static, so shared by every caller; each slot starts at -1 and is overwritten by
	 * loadFromStore when a valid record exists.
	 */
	public static int[] levels = new int[AppSettings.liveWellSize];

	static
	{
		for (int i = 0; i < levels.length; ++i)
		{
			levels[i] = -1;
		}
	}

	/**
	 * testMode is first inferred from the URLs, but a stored record read by loadFromStore replaces
	 * it and then sets both URLs to match.
	 */
	private SaveData()
	{
		if ((AppSettings.microUrl != null &&  AppSettings.microUrl.indexOf("microtest") != -1)
				|| (AppSettings.sprintLbsMicroUrl != null &&  AppSettings.sprintLbsMicroUrl.indexOf("microtest") != -1))
		{
			this.testMode = true;
		}
		this.skin = ThemeSkin.getInstance();
		this.skin.initDefaults();
		loadFromStore();
	}

	/**
	 * Copies only the display fields of Entity; locations, settings and stored state are left
	 * unchanged.
	 */
	public final void copyFrom(final Entity e)
	{
		this.flags = e.flags;
		this.highlighted = e.highlighted;
		this.hidden = e.hidden;
		this.note = e.note;
		this.rank = e.rank;
		this.message = e.message;
		this.important = e.important;
		this.text = e.text;
		this.urgent = e.urgent;
	}

	/**
	 * The layout depends on type: types 1 and 4 start with a number, an ignored line and a name
	 * kept in text, type 1 may then carry an option list, and type 2 starts with a second name.
	 * All types then have three ignored lines and the home name, followed by an optional location
	 * list.
	 */
	public final void parseFrom(final ByteTokenizer tk)
	{
		final int type = this.type;
		if (type == 1 || type == 4)
		{
			// The value is discarded, but a non-numeric line throws NumberFormatException out of
			// parseFrom.
			Integer.parseInt(tk.readLine());
			tk.readLine();
			final String firstName = tk.readLine();
			this.text = firstName;
			tk.advance();
			if (type == 1 && Settings.hurricanesEnabled)
			{
				final int optionCount = UiHelper.parseIntOrDefault(tk.readLine(), 0);
				tk.advance();
				int enabledCount = 0;
				final Vector v = new Vector();
				for (int i = 0; i < optionCount; ++i)
				{
					final MenuOption option = new MenuOption();
					option.label = tk.readLine();
					option.level = UiHelper.parseIntOrDefault(tk.readLine(), 0);
					option.enabled = tk.readLine().equals("1");
					if (option.enabled)
					{
						++enabledCount;
					}
					v.addElement(option);
					tk.advance();
				}
				// Two passes size both arrays exactly and keep list order: 5 options with 2
				// enabled give arrays of 2 and 3. Both arrays are static and are replaced on every
				// such parse.
				MenuOption.enabledOptions = new MenuOption[enabledCount];
				MenuOption.disabledOptions = new MenuOption[v.size() - enabledCount];
				int ai = 0;
				int bi = 0;
				for (int i = 0; i < v.size(); ++i)
				{
					final MenuOption option = (MenuOption) v.elementAt(i);
					if (option.enabled)
					{
						MenuOption.enabledOptions[ai++] = option;
					} else
					{
						MenuOption.disabledOptions[bi++] = option;
					}
				}
			}
		}
		String secondName;
		if (type == 2)
		{
			secondName = tk.readLine();
			tk.advance();
		} else
		{
			secondName = null;
		}
		tk.readLine();
		tk.readLine();
		tk.readLine();
		this.homeName = tk.readLine();
		boolean hasLocations;
		// Without further data, parsing stops before locations or currentIndex change.
		if (!(hasLocations = tk.advance()))
		{
			return;
		}
		final int locationCount = Integer.parseInt(tk.readLine());
		if (locationCount == 0)
		{
			throw new IndexOutOfBoundsException("No locations.");
		}
		tk.advance();

		this.locations = new Profile[locationCount];

		for (int i = 0; i < locationCount; ++i)
		{
			this.locations[i] = Profile.load(tk);
			// hasLocations ends up holding the result of the last advance, which decides below
			// whether skin data follows.
			hasLocations = tk.advance();
		}
		// Type 3 and any other type keep the previous currentIndex.
		switch (type)
		{
		case 1:
			if (!isNameEmpty())
			{
				this.currentIndex = indexOfLocation(this.currentName);
			} else
			{
				this.currentIndex = indexOfLocation(this.homeName);
			}
			break;
		case 2:
			this.currentIndex = indexOfLocation(secondName);
			break;
		case 4:
			this.currentIndex = indexOfLocation(this.fallbackName);
			break;
		}

		// A name that is not found falls back to the first location, or to the second when the
		// active flag in AppSettings is set, hidden is true and there are at least two.
		if (this.currentIndex == -1)
		{
			this.currentIndex = 0;
			if (AppSettings.sprintLbsActive && this.hidden && this.locations.length > 1)
			{
				this.currentIndex = 1;
			}
		}
		// The skin is parsed and the whole state persisted only when more data followed the last
		// location and the type is not 3.
		if (hasLocations && type != 3)
		{
			this.skin.parseFrom(tk);
			saveToStore();
		}
	}

	/**
	 * Compares by reference, so only the current Profile object is excluded; any other location
	 * whose rank has bit 0 or bit 1 set, such as rank 2, yields true.
	 */
	public final boolean hasAvailableLocation()
	{
		for (int i = 0; i < this.locations.length; ++i)
		{
			if (((this.locations[i].rank & 1) != 0 || ((this.locations[i].rank & 2) != 0)) && this.locations[i] != getCurrentLocation())
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isNameEmpty()
	{
		if (this.currentName == null || this.currentName.length() == 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Updates every location whose name matches, not just the first.
	 */
	public final void setLocationState(final String name, final int level)
	{
		for (int i = 0; i < this.locations.length; ++i)
		{
			if (this.locations[i].name.equals(name))
			{
				this.locations[i].level = level;
			}
		}
	}

	public final void setLocationValue(final String name, final String value)
	{
		for (int i = 0; i < this.locations.length; ++i)
		{
			if (this.locations[i].name.equals(name))
			{
				this.locations[i].label = value;
			}
		}
	}

	public final String getCurrentName()
	{
		if (this.locations != null && this.currentIndex >= 0)
		{
			return this.locations[this.currentIndex].name;
		} else
		{
			return null;
		}
	}

	public final String getCurrentValue()
	{
		if (this.locations != null && this.currentIndex >= 0)
		{
			return this.locations[this.currentIndex].label;
		} else
		{
			return null;
		}
	}

	public final Profile getCurrentLocation()
	{
		if (this.locations != null && this.currentIndex >= 0)
		{
			return this.locations[this.currentIndex];
		} else
		{
			return null;
		}
	}

	/**
	 * Returns the first match; a null name never matches because equals(null) is false.
	 */
	public final int indexOfLocation(final String name)
	{
		if (this.locations == null)
		{
			return -1;
		}
		for (int i = 0; i < this.locations.length; ++i)
		{
			if (this.locations[i].name.equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	public final String getNameAt(final int index)
	{
		if (this.locations == null || index < 0)
		{
			return null;
		} else
		{
			return this.locations[index].name;
		}
	}

	/**
	 * Stops at the first failure, including a store that does not exist, so later stores may
	 * remain and false is returned.
	 */
	public static boolean deleteAllStores()
	{
		try
		{
			RecordStore.deleteRecordStore("base");
			RecordStore.deleteRecordStore("brand");
			RecordStore.deleteRecordStore("fishes");
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * True only when no reset is pending and the last load or save ended with status 0.
	 */
	public final boolean isReady()
	{
		if (this.reset)
		{
			return false;
		}
		if (this.status == 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Exactly one record is expected; zero or several set status 1 without reading. Fields read
	 * before an IOException stay set.
	 */
	private void loadFromStore()
	{
		this.status = 0;
		this.settings = new RequestParams();
		try
		{
			final RecordStore recordStore = RecordStore.openRecordStore("base", true);
			if (recordStore.getNumRecords() != 1)
			{
				this.status = 1;
				recordStore.closeRecordStore();
				return;
			}
			final byte[] b = recordStore.getRecord(1);
			recordStore.closeRecordStore();

			final ByteArrayInputStream bi = new ByteArrayInputStream(b);
			final DataInputStream in = new DataInputStream(bi);
			try
			{
				final String versionCode = in.readUTF();
				// A record written by another version is discarded along with the other stores.
				if (!AppSettings.version.equals(versionCode))
				{
					deleteAllStores();
					this.status = 1;
					return;
				}
				// Stored as code then pin, these are passed to buildQuery in the order (pin,
				// code).
				final String code = in.readUTF();
				final String n = in.readUTF();
				this.settings.buildQuery(n, code);
				this.currentName = in.readUTF();
				this.hasProfile = in.readBoolean();
				this.lastMessageId = in.readUTF();
				this.currentIndex = in.readInt();
				this.lastUpdated = in.readInt();
				this.hidden = in.readBoolean();
				this.useCache = in.readBoolean();
				this.testMode = in.readBoolean();
				this.reset = in.readBoolean();
				this.userTag = in.readUTF();
				this.brandTag = in.readUTF();
				for (int i = 0; i < levels.length; ++i)
				{
					levels[i] = in.readInt();
				}
				for (int i = 0; i < this.notes.length; ++i)
				{
					this.notes[i] = in.readUTF();
				}
				this.notified = in.readBoolean();
				this.lastCode = in.readUTF();

				// The stored testMode decides the active URLs, overriding the value inferred in
				// the constructor.
				if (this.testMode)
				{
					AppSettings.microUrl = AppSettings.microTestUrl;
					if (AppSettings.hasSprintLbs)
					{
						AppSettings.sprintLbsMicroUrl = AppSettings.sprintLbsTestUrl;
					}
				} else
				{
					AppSettings.microUrl = AppSettings.defaultMicroUrl;
					if (AppSettings.hasSprintLbs)
					{
						AppSettings.sprintLbsMicroUrl = AppSettings.sprintLbsUrl;
					}
				}
			} catch (IOException e)
			{
				this.status = 3;
				return;
			}

		} catch (RecordStoreFullException e)
		{
			this.status = 2;
		} catch (RecordStoreNotFoundException e)
		{
			this.status = 1;
		} catch (Exception e)
		{
			final String msg = (e.getMessage() != null) ? e.getMessage() : "";
			new StringBuffer().append(e.getClass()).append(":").append(msg).toString();
			this.status = 3;
		}
	}

	/**
	 * A zero lastUpdated is stamped with whole hours since the epoch, so 7,200,000 ms gives 2. Any
	 * open failure other than a full store deletes and recreates "base" before writing.
	 */
	public final void saveToStore()
	{
		if (this.lastUpdated == 0)
		{
			this.lastUpdated = (int) (System.currentTimeMillis()/3600000L);	
		}
		this.status = 0;
		RecordStore recordStore;
		try
		{
			recordStore = RecordStore.openRecordStore("base", true);
		} catch (RecordStoreFullException e)
		{
			this.status = 2;
			return;
		} catch (RecordStoreException e)
		{
			try
			{
				RecordStore.deleteRecordStore("base");
				recordStore = RecordStore.openRecordStore("base", true);
			} catch (RecordStoreException e2)
			{
				this.status = 3;
				return;
			}

		}

		try
		{
			if (this.locations != null)
			{
				// With currentIndex at -1 this yields null, which is stored below as an empty
				// string.
				this.currentName = getCurrentName();
			}
			if (this.currentName == null)
				this.currentName = "";

			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(b);
			// Field order must match loadFromStore exactly.
			out.writeUTF(AppSettings.version);
			out.writeUTF(this.settings.getCode());
			out.writeUTF(this.settings.getPin());
			out.writeUTF(this.currentName);
			out.writeBoolean(this.hasProfile);
			out.writeUTF(this.lastMessageId);
			out.writeInt(this.currentIndex);
			out.writeInt(this.lastUpdated);
			out.writeBoolean(this.hidden);
			out.writeBoolean(this.useCache);
			out.writeBoolean(this.testMode);
			out.writeBoolean(this.reset);
			out.writeUTF(this.userTag);
			out.writeUTF(this.brandTag);

			for (int i = 0; i < levels.length; ++i)
			{
				out.writeInt(levels[i]);
			}

			for (int i = 0; i < this.notes.length; ++i)
			{
				out.writeUTF((this.notes[i] != null) ? this.notes[i] : "");
			}

			out.writeBoolean(this.notified);
			out.writeUTF(this.lastCode);

			final byte[] b2 = b.toByteArray();
			// Record IDs start at 1, so a next ID of 1 means the store is empty and the record is
			// added; otherwise record 1 is overwritten.
			if (recordStore.getNextRecordID() != 1 && recordStore.getNextRecordID() != 0)
			{
				recordStore.setRecord(1, b2, 0, b2.length);
			} else
			{
				recordStore.addRecord(b2, 0, b2.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreFullException e)
		{
			this.status = 2;
		} catch (Exception e)
		{
			this.status = 3;
		}
	}

	/**
	 * Clears the credentials and selection, deletes the "brand" store while ignoring errors, then
	 * saves; because reset is written as true, isReady stays false after a reload until reset is
	 * cleared.
	 */
	public final void resetAll()
	{
		this.lastMessageId = "";
		this.settings = new RequestParams();
		this.settings.buildQuery("", "");
		this.reset = true;
		this.currentName = null;
		this.homeName = null;
		this.currentIndex = -1;
		this.lastKey = null;
		this.useCache = false;
		this.reset = true;
		this.cleared = true;
		try
		{
			RecordStore.deleteRecordStore("brand");
		} catch (Exception e)
		{
		}
		this.saveToStore();
	}

	/**
	 * Track mode and track name live only in memory; saveToStore does not write them.
	 */
	public final boolean isTrackMode()
	{
		return trackMode;
	}

	public final void setTrackMode(boolean trackMode)
	{
		this.trackMode = trackMode;
	}

	public final String getTrackName()
	{
		return trackName;
	}

	public final void setTrackName(String trackName)
	{
		this.trackName = trackName;
	}
}
