/*
 * Base type for parsed server responses. create picks a subclass from the request's content-type
 * index, wraps the payload in a line tokenizer and copies width and height. For results not marked
 * remote, it also parses a status header at once through parseKind. The tokenizer stays in the
 * private stream field until loadFromStream or saveToStream hands it to the overridable parseFrom
 * or writeTo, and both clear the field afterwards. Subclasses such as p override parseFrom to read
 * their own bodies.
 */
package entities;

import util.ByteTokenizer;

public class Entity
{
    public int type;
    public int kind;
    public String url;
    public String text;
    public String label;
    public String message;
    public String note = "";
    public boolean remote;
    public boolean hidden;
    public int flags;
    public boolean important;
    public boolean urgent;
    public boolean highlighted;
    public int rank;
    public int height;
    public int width;
    /**
     * Tokenizer over the request payload; create sets it and loadFromStream or saveToStream sets
     * it back to null.
     */
    private ByteTokenizer stream;

    public final void loadFromStream()
    {
        parseFrom(stream);
		stream = null;
    }

    public final void saveToStream()
    {
        writeTo(stream);
		stream = null;
    }

    public void writeTo(ByteTokenizer byteTokenizer){

    }

    /**
     * Default body: the next line becomes the message, and subclasses replace this with their own
     * layout.
     */
    public void parseFrom(ByteTokenizer byteTokenizer)
    {
		message = byteTokenizer.readLine();
    }

	/**
	 * Maps contentTypeIndex to a concrete entity, and any index without a case leaves ret null.
	 * Reflective cases load classes by name at run time. Any exception other than
	 * NullPointerException raised in the switch is rethrown as a RuntimeException whose message
	 * starts with Missing class.
	 */
	public static Entity create(ForecastRequest forecastRequest) {
		Entity ret = null;

		int ftype = forecastRequest.contentTypeIndex;


		try {
			switch (ftype) {
				case 1:
				case 2:
				case 3:
				case 4:
					// These four types all get the one shared SaveData instance, so each such
					// request overwrites the fields set below.
					ret = SaveData.getInstance();
				break;
				case 10:
				case 12:
				case 13:
					ret = new Section();
					ret.remote = true;
				break;
				case 14:
					ret = new LightningReport();
					break;
				case 17:
					ret = new Layout();
					break;
				case 18:
				case 19:
				case 20:
				case 26:
					ret = new Entity();
				break;
				case 5:
				case 7:
					ret = new Entity();
				break;
				case 6:
					// Type 6 builds a fresh p by reflection instead of using p.getInstance.
					ret = (Entity)Class.forName("entities.p").newInstance();
				break;
				case 21:
				case 28:
					ret = new ScoreTable();
					break;
				case 23:
					ret = (Entity)Class.forName("entities.InfoEntity").newInstance();
				break;
				case 29:
					ret = (Entity)Class.forName("entities.FishInsert").newInstance();
				break;
				case 30:
					ret = (Entity)Class.forName("entities.FishLookup").newInstance();
				break;
				case 0:
					ret = new RequestParams();
				break;
				case 25:
				case 24:
				case 27:
					ret = (Entity)Class.forName("entities.Almanac").newInstance();
				break;
				case 15:
					ret = new Catalog();
				break;
				case 16:
					ret = (Entity)Class.forName("entities.ItemTable").newInstance();
				break;
				case 11:
					ret = (Entity)Class.forName("entities.WeatherReport").newInstance();
					ret.remote = true;
				break;
				default:
				break;
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			throw e;
		}
		catch (Exception ex) {
			System.out.println("in Exception");
			throw new RuntimeException("Missing class " + ex.getMessage());
		}


		ret.type = ftype;
		// The payload is split into lines on byte 10, the line feed, between offset 0 and
		// payloadLength.
		ret.stream = ByteTokenizer.obtain(forecastRequest.payload, 0, forecastRequest.payloadLength, (byte)10, (byte)0);
		// Kind 21 stands unless parseKind assigns another.
		ret.kind = 21;
		ret.message = null;
		ret.height = forecastRequest.height;
		ret.width = forecastRequest.width;

		// remote entities parse their header later
		if (ret.remote == false) ret.parseKind();

		return ret;
	}

	/**
	 * Reads the status header from the first payload line. A failure or message header sets kind
	 * and message, while the success layout sets flags, hidden, important, urgent, highlighted,
	 * note and rank. Top-level codes map 2 to 24, 3 to 25, 4 to 26, 6 to 28, and any other
	 * non-zero value to 23.
	 */
	private void parseKind() {


        try {
            String s = stream.readLine();
            // Under header 0, one line is skipped and the next picks the layout: 1 gives the full
            // success layout, 3 gives kind 25 and any other value gives kind 22, each with a
            // message.
            if(s.equals("0")) {
                stream.readLine();
                s = stream.readLine();
                if(s.equals("1")) {
                    stream.readLine();
                    s = stream.readLine();
                    try {
                        // Flags are a bit set: for example 12 is 8 plus 4, so hidden and important
                        // become true and urgent stays false. A non-numeric line throws before any
                        // bit is tested, leaving flags and the three booleans as they were.
                        flags = Integer.parseInt(s);
                        if((flags & 8) == 0) {
                            hidden = false;
                            // A clear 8 bit also switches off the global
                            // AppSettings.sprintLbsActive.
                            AppSettings.sprintLbsActive = false;
                        } else {
                            hidden = true;
                        }
                        if((flags & 4) != 0) {
                            important = true;
                        }
                        if((flags & 0x20) != 0) {
                            urgent = true;
                        }
                    }
                    catch(Exception exception) { }
                    s = stream.readLine();
                    if(s.equals("1"))
                        highlighted = true;
                    note = stream.readLine();
                    String s2 = stream.readLine();
                    // rank keeps its previous value when this line is not a number.
                    try {
                        rank = Integer.parseInt(s2);
                    }
                    catch(Exception exception1) {}
                } else {
                    if(s.equals("3")) {
                        kind = 25;
                    } else {
                        kind = 22;
                    }
                    message = stream.readLine();
                }
            }
            else
            {
                if(s.equals("2")) {
                    kind = 24;
                    message = stream.readLine();
                } else
                if(s.equals("3")) {
                    kind = 25;
                    message = stream.readLine();
                    // Header 3 skips one line after the message, takes the url and returns without
                    // the final advance.
                    stream.readLine();
                    url = stream.readLine();
                    return;
                } else
                if(s.equals("4")) {
                    kind = 26;
                    message = stream.readLine();
                } else
                if(s.equals("6")) {
                    kind = 28;
                    message = stream.readLine();
                } else {
                    kind = 23;
                    message = stream.readLine();
                }
            }
            // Each branch except top-level header 3 ends by calling advance on the tokenizer.
            stream.advance();
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            kind = 23;
            message = "Communication error: Connection not allowed or bad response from the server.";
        }
	}

}
