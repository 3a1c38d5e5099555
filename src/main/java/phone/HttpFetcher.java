/*
 * Downloads one ForecastRequest over HTTP on its own thread and leaves the response bytes in a
 * static buffer shared by all fetchers. start builds a fetcher, counts one more attempt on the
 * request and launches run, which calls fetch. fetch gets a connection from openConnection
 * (multipart upload, form POST or GET), reads the body into the buffer, and records the payload,
 * its length or an error note on the request. Progress fields are volatile so another thread can
 * poll state, bytes received and upload progress during the download. cancel sets a flag that
 * fetch checks between reads, and closes the stream and connection from a separate thread.
 */
package phone;

import entities.AppSettings;
import entities.ForecastRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import util.UrlCodec;

public final class HttpFetcher implements Runnable {

	private volatile boolean running = false;
	private volatile boolean cancelled = false;  // asked to cancel
	private ForecastRequest request;				// request entity being fetched
	/**
	 * Allocated by the first constructor and replaced only by growBuffer or allocateBuffer;
	 * request.payload is set to this same array, so a later fetch into it overwrites bytes an
	 * earlier request still refers to.
	 */
	private static byte[] buffer;					// buffer shared between requests
	private boolean useConnectionClose; 		// should we tell the server to disconnect after the request?
	
	/**
	 * Value 3 is never assigned here; run resets any state other than 4 back to 0 when a fetch
	 * ends, so an error stays visible to pollers.
	 */
	private volatile int state;							// 0 idle, 1 connecting, 2 receiving, 4 error, 5 uploading
	/**
	 * -1 until the body is read; while reading it may hold an estimate, and it is set to the real
	 * byte count once the stream ends.
	 */
	private volatile int contentLength;				// how big is the payload?
	private volatile int bytesReceived;				// how much have we got so far? 
	private volatile int uploadProgress;
	private volatile int requestSize;
	private boolean usePost;
	private boolean acceptHeaderSet;

	private String queryString; 		// extra stuff for the end, built on construction
	private volatile HttpConnection connection;
	private volatile InputStream input;
	private volatile boolean suppressErrors;
	
	public HttpFetcher() {
		if (buffer == null) {
			buffer = new byte[AppSettings.bufSize];
		}
		
		if (AppSettings.keepConnOpen) {
			useConnectionClose = false;
		} else {
			useConnectionClose = true;
		}
		
		state = 0;
		usePost = false;
		if (AppSettings.doPost) {
			usePost = true;
		}
		suppressErrors = false;
		acceptHeaderSet = false;
		
		// Starts with & so it can follow the request string directly in every URL or form body
		// that openConnection builds.
		queryString = "&msid=" + AppSettings.suiteId + "&ver=" + AppSettings.version;
		if (AppSettings.extraArgs != null) {
			queryString += AppSettings.extraArgs;
		}
		
	}
	
	/**
	 * Allocates a new, empty array and drops the old contents; e.g. a 4096-byte buffer grown by
	 * 1024 becomes 5120 bytes. buffer is null until the first fetcher is constructed.
	 */
	public static int growBuffer(int growthExtra) {
		buffer = new byte[buffer.length+growthExtra];
		System.gc();
		return buffer.length;
	}
	
	public static int bufferLength() {
		return buffer.length;
	}
	
	/**
	 * Replaces the shared buffer outright, whatever its previous size.
	 */
	public static void allocateBuffer(int size) {
		buffer = new byte[size];
		System.gc();
	}
	
	public final boolean isRunning() { 
		return running; 
	}
	
	public final int getState() { 
		return state; 
	}
	
	public final int getBytesReceived() { 
		return bytesReceived; 
	}
	
	public final int getUploadProgress() {
		return uploadProgress;
	}
	
	public final int getRequestSize() { 
		return requestSize; 
	}
	
	/** 
	 * returns the size of the data requested in payload.  May be bigger than the data actually received
	 */
	public final int getContentLength() { 
		return contentLength; 
	}
	
	/**
	 * closeAsync does the closing on a separate thread so cancel returns at once; fetch checks the
	 * flag after reads and returns -1.
	 */
	public final void cancel() {
		cancelled = true;	
		closeAsync();
	}
	
	/**
	 * Call to create and start a HttpFetcher thread
	 */
	public static HttpFetcher start(ForecastRequest rq) {
		// retryCount goes up before the thread starts, so each call counts as an attempt whether
		// or not it succeeds; the progress fields are reset so pollers see no progress until the
		// body arrives.
		HttpFetcher dl = new HttpFetcher();
		dl.running = true;
		dl.request = rq;
		dl.request.retryCount++;
		dl.bytesReceived = 0;
		dl.contentLength = -1;
		Thread callingThread = new Thread(dl);
		callingThread.start();
		return dl;
	}
	
	public final void run() {
		// Holding this fetcher's lock for the whole fetch makes a second run on the same instance
		// wait until the first has cleared request.
		synchronized (this) {

			cancelled = false;
			running = true;
			state = 1;
			
			int result = fetch();
			
			if (state != 4) {
				state = 0;
			}
			
			running = false;
			
			// Marks the request as failed; on success fetch has already set payloadLength itself.
			if (result == -1) {
				request.payloadLength =-1;
			}
			
			request = null;
		}
	}
	
	/**
	 * Returns the payload length, or -1 on a known failure
	 */
	private final int fetch() {
		
		int result = 0;
 
		// Cleared first so closeAsync and the finally block act only on what this call opens.
		connection = null;
		input = null;
		
		try {
			connection = openConnection();
			// openConnection returns null after recording its own error state, and usually a note.
			if (connection == null || cancelled) {
				return -1;
			}
			input = ((InputConnection) connection).openInputStream();
			if (cancelled) {
				return -1;
			}
			
			state = 2;
			// getLength gives -1 when the server sends no length; an estimate then stands in for
			// callers of getContentLength until the read finishes.
			contentLength = (int) ((ContentConnection) connection).getLength(); 
			
			if (contentLength < 0 && !AppSettings.bufferIO) {
				// e.g. a 30000-byte buffer gives an estimate of 10000.
				contentLength = buffer.length / 3;
			}
			
			if (contentLength < 0 && AppSettings.bufferIO) {
				contentLength = 1000;
			}
			
			// Buffered mode reads 256-byte chunks into a scratch array and copies each byte into
			// the shared buffer.
			if (AppSettings.bufferIO) {
				int readi = 0;
				byte[] data = new byte[256];
				while (true) {
					readi = input.read(data, 0, data.length);
					if (cancelled) {
						return -1;
					}
					
					if (readi == -1) {
						bytesReceived = result;
						contentLength = result;
						break;
					}
					
					for (int i = 0; i < readi; i++) {
						// Any byte that would land at or past the buffer end throws; the
						// IOException handler turns that into an error note and a length of -1.
						if (i+result >= buffer.length) {
							throw new IOException("Data overload from server");
						}
						buffer[i+result] = data[i];
					}
					
					result += readi;
					bytesReceived = result;
				}
				
			} else {
	
				int i = 0;
				int b = 0;
				while ((b = input.read()) != -1) {
					// Checked before storing, so a body exactly buffer.length long is accepted and
					// only one further byte throws.
					if (i == buffer.length) {
						throw new IOException("Data overload from server");
					}
					if (cancelled) {
						return -1; 
					} 
					buffer[i] = (byte) b;
					i++; 
	
					// update progress only every 325 bytes
					if (i % 325 == 0) {
						if (cancelled) {
							return -1; 
						}
						// e.g. after bytes 325 and 650 the count updates; a final partial stretch
						// is reported after the loop.
						bytesReceived = i;
					}
				}
				
				bytesReceived = i;
				contentLength = i;
			}

			
			// Codes above 202 set state 4, but the body is still stored as payload below; the note
			// gets the status, its message and, for bodies over 10 bytes, the whole body if under
			// 200 bytes or else its first 35 bytes.
			if (connection.getResponseCode() > 202) {
				state = 4;
				request.note = "Http Response Code - " + connection.getResponseCode();
				if (connection.getResponseMessage() != null) {
					request.note += ":  " + connection.getResponseMessage();
				}
				if (bytesReceived > 10) {
					request.note += "\n";
					if (bytesReceived < 200) {
						request.note += new String(buffer, 0, bytesReceived);
					} else {
						request.note += new String(buffer, 0, 35);
					}
				}
			}
			
			// A zero-length body is reported as a cut connection.
			if (contentLength < 1) {
				request.note = "IO Error: Server Communication cut. Please try again.";
				state = 4;
				return -1;
			}
			
			if (!cancelled) {
				request.payload = buffer;
				request.payloadLength = contentLength;
			}
		
		} catch (NullPointerException e) {
			running = false;
			if (!suppressErrors) {
				state = 4;
				// Unlike the IOException handler, contentLength is left as it was, so fetch
				// returns whatever length was last set.
				request.note = "IO Error: Please try again.";
			}

		} catch (SecurityException se) {
			running = false;
			if (!suppressErrors) {
				state = 4;
				request.note = "Connection not allowed.  Please allow and try again.\n";
				// Copies the exitOnSecurityException setting into the request's lowMemory flag.
				request.lowMemory = AppSettings.exitOnSecurityException;
			}
		
		} catch (IOException e) {
			running = false;
			if (!suppressErrors) {
				if (e.getMessage() == null || e.getMessage().trim().length() == 0) {
					request.note = "IO Error: No further details.  Please try again.";
				} else {
					request.note = "IO Error: Please try again.  " + e.getMessage();
				}
				state = 4;
			}
			contentLength = -1; // what was read is cut short

		} catch (Exception e) {
			running = false;
			state = 4;
			request.note = "IO Error: Please try again.";
			contentLength = -1;
			
		} finally {
			
			// Runs on every path, including the early -1 returns; the fields are nulled so a later
			// closeAsync finds nothing left to close.
			if (input != null) {
				try { input.close(); }
				catch (IOException e2) { }
				input = null;
			}
			
			if (connection != null) {
				try { connection.close(); }
				catch (IOException e2) { }
				connection = null;
			}
			
		}
		
		return contentLength;
	}

	
	/**
	 * Returns null if fails
	 */
	private final HttpConnection openConnection() throws IOException {
		connection = null;
			
		// The raw payload is wrapped in one form-data part delimited by the boundary AaB03x, which
		// must match the boundary named in the Content-Type header set below.
		if (request.rawPayload != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			baos.write(("--AaB03x\r\n").getBytes());  // must be \r\n
			
			baos.write(("Content-Disposition: form-data; name=\"" + request.userId + "\"").getBytes());
			
			if (request.rawType != null) {
				baos.write(("; filename=\"" + request.rawType + "\"" ).getBytes());
			}
			
			baos.write("\r\n".getBytes());

			if (request.token != null) {
				baos.write(("Content-Type: " + request.token + "\r\n").getBytes());
			}
			
			baos.write("\r\n".getBytes());
			baos.write(request.rawPayload);
			baos.write("\r\n".getBytes());
			baos.write("--AaB03x--\r\n".getBytes());
			
			byte[] postData = baos.toByteArray();
			baos.close();
			// The full multipart body length, sent as Content-Length and readable through
			// getRequestSize.
			requestSize = postData.length;

			connection = (HttpConnection) Connector.open(request.url + request.requestString + queryString, Connector.READ_WRITE );
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Length", "" + requestSize);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
			connection.setRequestProperty("Accept", "image/png");
			connection.setRequestProperty("Connection", "close");
	

			state = 5;
			OutputStream out = ((OutputConnection) connection).openOutputStream();
			// Bytes go out one at a time so progress can be tracked; uploadProgress moves only at
			// indices 0, 2048, 4096 and so on, so it stays below the final length.
			for (int i = 0; i < postData.length; i++) {
				out.write(postData[i]);
				if (i %2048 == 0) {
					uploadProgress = i;
				}
			}
			out.close();
			
			
		} else if (usePost || request.payloadType != null) {  
			// form-encoded POST of the parameters
			String param = request.requestString + queryString;
			// Unless noIUrl is set, the whole parameter string is encrypted and URL-encoded into
			// the single iurl field.
			if (!AppSettings.noIUrl) {
				param = encryptParam(request.requestString + queryString);
				param = "iurl=" + UrlCodec.urlEncode(param);
			}
			// encryptParam sets state 4 and returns an empty string on failure, so this stops
			// before any connection is opened.
			if (state == 4) return null; // the parameters could not be encrypted
				
			OutputStream out = null;
			connection = (HttpConnection) Connector.open(request.url);
			if (connection == null) {
				state = 4;
				return null;
			}
			
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", Integer.toString(param.length()));
		
			out = ((OutputConnection) connection).openOutputStream();
			out.write(param.getBytes());
			out.close();
			
			try {
				Thread.sleep(400);  // short pause after sending the request
			} catch (InterruptedException ex) {
				// ignore
			}
			
		} else {  
			try {
				// GET STYLE
				String param = request.url + request.requestString + queryString; 
				if (!AppSettings.noIUrl) {
					param = encryptParam(request.requestString + queryString);
					param = request.url + "iurl=" + UrlCodec.urlEncode(param);
				}
				if (state == 4) return null; // the parameters could not be encrypted
					
				connection = (HttpConnection) Connector.open(param);
			} catch (ConnectionNotFoundException cnfe) {
				state = 4;
				request.note = cnfe.getMessage() == null || cnfe.getMessage().trim().length() == 0
					? "IO Error: unable to connect, please try again." 
					: "IO Error: " + cnfe.getMessage();
				return null;
			}
			
			if (connection == null) {
				state = 4;
				request.note = "IO Error: no connection";
				return null;
			}
			
			connection.setRequestMethod(HttpConnection.GET);
			if (useConnectionClose) {
				connection.setRequestProperty("Connection", "close");
			}

			// Nothing in this class sets acceptHeaderSet, so this block runs on every GET.
			if (!acceptHeaderSet) {  
				// e.g. for "a=1&mime=image/gif&b=2" mimePos is 4, the next & is at 18, and the
				// accept header becomes "image/gif"; with no later &, indexOf gives -1 and the
				// value runs to the end. A "mime" at index 0 is not matched.
				int mimePos = request.requestString.indexOf("mime");
				if (mimePos > 0) {
					int mimeEndPost = request.requestString.indexOf('&', mimePos);
					if (mimeEndPost < mimePos) {
						mimeEndPost = request.requestString.length();
					}
					String mime = request.requestString.substring(mimePos + 5, mimeEndPost);
					connection.setRequestProperty("accept", mime); 
				} else if (request.dataType == 1) {
					// accept header chosen by content type
					switch (request.contentTypeIndex) {
					case 11: 
						connection.setRequestProperty("accept", "app/binary");
						break;
					case 14:
					case 15: 
					case 24:
					case 25:
					case 27: 
						connection.setRequestProperty("accept", "application/binary");
						break;
					default: 
						connection.setRequestProperty("accept", "image/png"); 
						break;
					}
					
				} else {
					connection.setRequestProperty("accept", "application/octet-stream");  // default
				}
			}

			
			// When this test setting is on, a fixed location header is added to the GET.
			if (AppSettings.fakeSprintLbs) {
				System.out.println("FAKING SPRINTLBS");
				connection.setRequestProperty("X-PCS-Location", "Tester says Location information not available: Code 2:3"); // sprint test
			}
				
		}

		return connection;
	}
	
	/**
	 * On IllegalArgumentException it sets state 4 and returns an empty string; the note is
	 * replaced only when the exception carries a non-blank message.
	 */
	private final String encryptParam(String s) {
		String s2 = "";
		try {
			s2 = UrlCodec.encrypt(6, s);
		} catch (IllegalArgumentException ex) {
			state = 4;
			if (ex.getMessage() != null && ex.getMessage().trim().length() != 0) { 
				request.note = "Encryption Error: " + ex.getMessage();
			}
		}
		
		return s2;
		
	}
	
	/**
	 * Closes whatever stream and connection fetch currently holds, ignoring close errors, and
	 * leaves the fields for fetch's finally block to clear.
	 */
	private final void closeResources() {
		if (input != null) {
			try { input.close(); }
			catch (IOException ioe) { }
		}
		if (connection != null) {
			try { connection.close(); } 
			catch (IOException ioe) { }
		}
		
	}
	
	/**
	 * Runs closeResources on a new thread so the caller, such as cancel, returns without waiting
	 * for the close.
	 */
	public final void closeAsync() {
		Thread t = new Thread(new Runnable() {
			private final HttpFetcher owner;
			{
				owner = HttpFetcher.this;
			}
			public final void run() {
				closeOn(owner);
			}
		});
		t.start();
	}
	
	/**
	 * Called from closeAsync on its own thread
	 */
	private static final void closeOn(final HttpFetcher f) {
		f.closeResources();
	}
	
}
