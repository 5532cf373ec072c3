package it.torino.bike.engine;

import android.content.Context;

import it.torino.bike.interfaces.HttpHandler;
import it.torino.bike.util.Log;
import it.torino.bike.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages a set of thread which wrap HTTP calls.<br/>
 * This class implements the Singleton pattern; use {@link #getInstance(Context)} to get the instance;<br/>
 * <br/>
 * Http requests has to be executed within dedicated threads, to prevent blocking the MainThread, so
 * routines here can return the result only in an asynch way. <br/>
 * The pattern is: <br/>
 * 1. sendRequest --------> (returns instantly) <br/>
 * 
 */
public class HttpManager extends DefaultHandler {
	private static final String LABEL = HttpManager.class.getSimpleName();
	//
	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET  = "GET";
	public static final String MIMETYPE_HTML = "text/html";
	public static final String MIMETYPE_XML = "text/xml";
	public static final String MIMETYPE_JSON = "application/json";
	public static final String MIMETYPE_TEXT = "text/plain";	
	public static final String MIMETYPE_JPEG = "image/jpeg";	
	public static final String MIMETYPE_GIF = "image/gif";	
	public static final String MIMETYPE_PNG = "image/png";
	public static final String MIMETYPE_WGT = "application/widget";
	public static final String MIMETYPE_ZIP = "application/zip";	
	public static final String CHARSET_UTF16 = "UTF-16";
	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String CHARSET_ISO88591 = "ISO-8859-1";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	//
	private static HttpManager innerInstance = null;
	//
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
        }
	};
	
	// for scheduling http requests/responses
	private ConcurrentHashMap<Long, HttpThread> httpExecutors = null;
	
	/**
	 * Usual cdtor for the singleton pattern
	 */
	private HttpManager(Context _context){
		context = _context;
		// Request threads remove entries while caller threads put and abort, so the map must be
		// concurrent.
		this.httpExecutors = new ConcurrentHashMap<Long, HttpThread>();
	}
	
	/**
	 * Class inner thread which wraps doRequest_alt method
	 */
	private class HttpThread extends Thread {
		private long key = -1;
		private String method;
		private String address;
		private String content;
		private HashMap<String, String> headerParams;
                private HttpHandler handler;
		/**
		 * Volatile so that a flag set by abortRequest on the caller's thread is seen by the
		 * request thread when it checks isAborted().
		 */
		private volatile boolean aborted = false;
		
		/**
		 * Constructor specific for this thread ;-)
		 * @param _key
		 * @param _address
		 * @param _content
		 */
		public HttpThread(String _method, String _address, String _content, long _key, HttpHandler _handler){
                    method = _method;
                    address = _address;
                    content = _content;
                    key = _key;
                    handler = _handler;
		}
                
		/**
		 * Constructor specific for this thread ;-)
		 * @param _key
		 * @param _address
		 * @param _content
		 */
		HttpThread(String _method, String _address, HashMap<String, String> _headerParams, String _content, long _key, HttpHandler _handler){
            method = _method;
            address = _address;
            headerParams = _headerParams;
            content = _content;
            key = _key;
            handler = _handler;
        }
		
		/**
		 * Implements the wrap to doRequest_alt
		 */
		public void run() {
 			doRequest_alt(content, address, headerParams, key, handler, method);
		}
	
		public void abort() {
			aborted = true;
		}
		
		public Boolean isAborted() {
			return aborted;
		}
	}
	
	protected Context context;

	/**
	 * Returns the {@link HttpManager} singleton 
	 * @return
	 */
	public static HttpManager getInstance(Context context) {	
		// The first caller's context is kept, and contexts passed by later calls are ignored.
		if (innerInstance == null)
			innerInstance = new HttpManager(context);
		return innerInstance;
	}
	
	/**
	 * Sends a request 
	 * @param _method  - HTTP method: GET or POST
	 * @param _address - HTTP url (with parameters)
	 * @param _params - HTTP headers' properties
	 * @param _content  - HTTP content (may be null for GET method)
	 * @param _key  - key to identify this request
	 * @param _handler - {@link HttpHandler} receiver of the response 
	 */
	public void sendRequest(String _method, String _address, HashMap<String, String> _params, String _content, long _key, HttpHandler _handler){
		HttpThread request = new HttpThread(_method, _address, _params, _content, _key, _handler);
		// A second request with the same key replaces the map entry, so abortRequest then reaches
		// only the newer thread.
		httpExecutors.put(_key, request);
		request.start();
	}
	
	/**
	 * Send a request
	 * @param _method - HTTP method: GET or POST
	 * @param _address - HTTP url (with parameters)
	 * @param _content - HTTP content (may be null for GET method)
	 * @param _key - key to identify this request 
	 * @param _handler - {@link HttpHandler}	
	 */
	public void sendRequest(String _method, String _address, String _content, long _key, HttpHandler _handler){
		HttpThread request = new HttpThread(_method, _address, _content, _key, _handler);
		httpExecutors.put(_key, request);
		request.start();
	}

	/**
	 * Abort the request identified by the input key
	 * @param _key
	 */
	public void abortRequest(long _key){
		HttpThread toCancel = httpExecutors.get(_key);
		if(toCancel != null){
			Log.d(LABEL, "aborting HTTP request...");
			// Taking the entry out of the map and setting the flag does not interrupt the network
			// I/O. The thread finishes, and only the handler call is skipped.
			toCancel = httpExecutors.remove(_key);
			toCancel.abort();
		}
	}
	
	
	
	public void doRequest_alt(String content, String address, HashMap<String, String> headerParams, long key, HttpHandler handler, String method) {
		Log.d(LABEL, "doRequest_alt:" + address + " - " + content);
		// stays null, which tells the handler of an error, until the whole response is read
		String SSR = null;
		// create the connection
		HttpURLConnection connection = null;

		try {
			URL url = new URL(address);
			//
			connection = (HttpURLConnection) url.openConnection();
			//
			connection.setConnectTimeout(20000);
		} catch (MalformedURLException e) {
			Log.e(LABEL, "doRequest_alt", e);
		} catch (IOException e) {
			Log.e(LABEL, "doRequest_alt", e);
		} catch (ClassCastException e) {
			Log.e(LABEL, "doRequest_alt", e);
		}

		// if all went well send the request
		if (connection != null) {
			try {
				connection.setDoOutput( !method.equals("GET") );
				connection.setUseCaches(false);
				connection.setDefaultUseCaches(false);
				// Each read may block up to 20000 ms, which is 20 s, on top of the 20 s connect
				// timeout.
				connection.setReadTimeout(20000);
				connection.setRequestMethod(method);
				connection.setDoInput(true);
				// This is set before the caller's headers are applied, so a Content-Type in
				// headerParams overrides it.
				connection.setRequestProperty("Content-Type", "text/xml;charset=\"UTF-8\"");
				// add request headerParams if any
				if (headerParams != null) {
					for (String name : headerParams.keySet()) {
						connection.setRequestProperty(name, headerParams.get(name));
					}
				}
				// open a stream which can write to connection
		    	if (method.equals(METHOD_POST)) {
					// For POST, content must be non-null here.
					OutputStream os = connection.getOutputStream();
					// request XML data
					os.write(content.getBytes("UTF-8"));
					os.close();
		    	}
		    	// open a stream which can read from the connection
				InputStream is = connection.getInputStream();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = new String();
					// readLine drops line terminators, so the lines are joined without them. For
					// example, "a\nb" arrives as "ab".
					SSR = "";

					// read entire response to our buffer
					while ((line = reader.readLine()) != null) {
						SSR += line;
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(LABEL, "doRequest_alt", e);
					SSR = null;
				} catch (IOException e) {
					Log.e(LABEL, "doRequest_alt", e);
					SSR = null;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// unused
						}
					}
				}

				// And get HTTP status code from response
				int responseCode = connection.getResponseCode();
				// The body is read before the status is checked, and any status other than 200
				// discards it. HttpURLConnection throws from getInputStream for error statuses,
				// and that IOException also leaves SSR null.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e(LABEL, "Error code:" + responseCode);
					SSR = null;
				}
			} catch (ProtocolException e) {
				Log.e(LABEL, "doRequest_alt", e);
			} catch (SocketTimeoutException e) {
				Log.e(LABEL, "doRequest_alt", e);
			} catch (IOException e) {
				Log.e(LABEL, "doRequest_alt", e);
			} finally {
				connection.disconnect();
			}
		}

		// call handler, unless the request was aborted
		httpExecutors.remove(key);
		// The cast assumes the current thread is an HttpThread, as it is when run() calls this
		// method. An aborted request still runs to the end, but its result is dropped here. A null
		// SSR tells the handler the request failed.
		if (handler != null && !((HttpThread) Thread.currentThread()).isAborted()) {
			handler.onResponseReceived(key, address, SSR);
		}
	}
	
	
      
	/**
	 * Sends the request to the server via HTTP POST/GET, the receive the response and calls the {@link HttpHandler}
	 * @param _method - HTTP method, POST or GET (case is considered!)
	 * @param _address - url
	 * @param _params - HTTP headers' properties
	 * @param _content - Http request content
	 * @param _requestKey
	 * @param _handler
	 */
	public void doRequest(String _method, String _address, HashMap<String, String> _params, String _content, long _requestKey, HttpHandler _handler){
		URL url;
		HttpURLConnection con = null;
		// The result stays empty when no body stream could be read.
		String rawdata = "";
		int responseCode = -1;
		InputStream is = null;

		try {
			
			// create the connection
			url = new URL(_address);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(_method.equals(METHOD_GET) ? false : true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			con.setReadTimeout(20000);
			con.setRequestMethod(_method);
			
			// add request headerParams if any
			if (_params != null) {
				for (String key : _params.keySet()) {
					con.setRequestProperty(key, _params.get(key));
					Log.d(LABEL, "key ## " + key + ":" + _params.get(key));
				}
			}
    		
	    	// write request data to stream
	    	if (_method.equals(METHOD_POST)) {
	    		
	    		Log.d(LABEL, "METHOD_POST called");
	    		
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				// request XML data
				if (_content != null) {
					// A null _content sends an empty POST body.
					wr.write(_content.getBytes(CHARSET_UTF8));
					wr.flush();
				}
				wr.close();
	    	} 

			//
			// read the response
			//
			try {
				try
				{
					int i=0;
					if  ( null!=con ) {
						String	key, val;
						// skip over all the response header fields
						do
						{
							// Index 0 is the status line, whose key is null while its value is
							// not. The loop therefore stops only when both key and value are null.
							key = con.getHeaderFieldKey(i);
							val = con.getHeaderField(i);
							i++;
			            }
			            while ( null!=key || null!=val );
			            //
			            is	= con.getInputStream();
			        }
				}
				catch( IOException e ) {
					// no response body available
				}

				if  ( null!=con ) {
					// If getInputStream failed above, is stays null and the body is skipped. A
					// non-200 code then turns rawdata into null below.
					responseCode = con.getResponseCode();
				}
				
				//
				if  ( null!=is ) {
					//
					byte[]bytearray=Util.readFromUnknownStream( is );
					//
					is.close();
					//
					String charset	= null;
					//
					if  ( null!=con && null!=con.getContentType() && con.getContentType().contains("charset=") ) {
						// the content type's charset (the content encoding names a compression)
						charset	= con.getContentType().replaceAll(".*charset=\"?([^\";]*).*", "$1");
					}
					//
					if  ( null!=charset ) {
						// The charset is what follows "charset=" up to a quote or semicolon. For
						// example, "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1. An
						// unknown name throws UnsupportedEncodingException, which is caught below.
						// Without a charset, the body is decoded with the platform default and
						// then re-decoded if its XML declaration names ISO-8859-1 or UTF-8.
						rawdata = new String( bytearray , charset );
					}
					else {
						//
						rawdata	= new String( bytearray );
						//
						if  ( rawdata.toLowerCase(Locale.ITALY).contains("encoding=\"iso-8859-1\"") ) {
							//
							charset = "ISO-8859-1";
							//
			       			rawdata = new String( bytearray , charset );
						}
						else if  ( rawdata.toLowerCase(Locale.ITALY).contains("encoding=\"utf-8\"") ) {
							//
							charset = "UTF-8";
							//
			       			rawdata = new String( bytearray , charset );
						}
					}
					//
					Log.d( LABEL
							, "length = " + rawdata.length()
							+ ", " + "encoding = " + (charset==null?"null":charset)
							+ ", " + "code = " + responseCode
				    	 );
				}
			} catch (Exception e) {
                e.printStackTrace();
                // 0 is not HTTP_OK, so any failure while reading the response ends with a null
                // result.
                responseCode = 0;
            }
			//
			HttpThread tmp = httpExecutors.remove(_requestKey);
			// A missing entry means abortRequest removed it first. Removing it here also means a
			// later abortRequest for this key finds nothing.
			if(tmp == null || ((HttpThread) Thread.currentThread()).isAborted()){
				Log.d(LABEL, "HTTP request aborted");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// -1 likewise falls to the default branch, giving a null result.
			responseCode = -1;
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = -1;
		} finally {
			if (con != null)
				con.disconnect();
		}
	
		// notify the result of the request depending on the status code
		switch (responseCode) {
			// Only 200 keeps the body. Other success codes such as 201 or 204 are also reported as
			// null.
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				rawdata = null;
				break;
		}
                if  ( null!=_handler ) {
                    _handler.onResponseReceived( _requestKey, _address, rawdata );
                }
	}
}
