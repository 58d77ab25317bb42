package com.pv.twonkyremote;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pv.beam.MimeType;
import com.pv.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Serves the content behind one URI over HTTP on a local port. Only request paths that contain the
 * random token are served.
 */
public class Webserver {
	
	public static final int DEFAULT_PORT = 7000;
	
	private Uri mUri;
	private final Object mUriLock = new Object();
	private Context mContext;
	private int mPortnum;
	
	public static final String TAG = "Webserver";
	private Thread mThread;
	private volatile boolean bShutdown = false;
	
	private ServerSocket mServerSocket;	

	private final String mToken = newToken();

	/**
	 * 16 random bytes give 32 lowercase hex characters. The "& 0xff" makes a negative byte print
	 * as two digits, e.g. -1 gives "ff".
	 */
	private static String newToken() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param context Context used by the ContentResolver
	 * @param uri The URI of the local resource to be served 
	 */
	public Webserver(int portnum, Context context, Uri uri){
		mPortnum = portnum;
		mContext = context;
		mUri = uri;
	}

	/**
	 * 
	 * @param context Context used by the ContentResolver
	 * @param uri The URI of the local resource to be served 
	 */	
	public Webserver(Context context, Uri uri){
		this(DEFAULT_PORT, context, uri);
	}

	public void setUri(Uri uri){
		synchronized(mUriLock){
			mUri = uri;
		}
	}

	public void run() throws IOException{
		// The ServerSocket constructor throws IOException if the port cannot be bound.
		mServerSocket = new ServerSocket(mPortnum);
		// accept() wakes every 2000 ms so the loop re-checks bShutdown. destroy() also closes
		// the socket, which ends a pending accept() at once.
		mServerSocket.setSoTimeout(2000);

		bShutdown = false;
		mThread = new Thread() {
			
			@Override
			public void run() {
				while (!bShutdown) {                                               
					try {                                        
						// Each accepted connection is handled on its own thread, so the listener
						// returns to accept() at once.
						final Socket socket = mServerSocket.accept();
						Thread t = new Thread(){
							
							 @Override
							 public void run() {
								 // handle the incoming connection
								 handleRequest(socket);
							 }
						 };
						 t.start();
					} catch (SocketTimeoutException e) {
						// accept timed out; loop to check the shutdown flag again
					} catch (IOException e) {
						Log.e(TAG, "Problem accepting socket " + e.toString());
						// Any accept failure other than a timeout ends the listener thread.
						return;
					}
				}
				Log.d(TAG, "Shutting down listener thread");
			}
		};
		mThread.start();
	}
	
	public void destroy() {
		bShutdown = true;
		mThread = null;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Problem closing server socket " + e.toString());
			}
		}
	}

	private void handleRequest(Socket socket){

		// The request holds the Uri it started with, not mUriLock, so setUri does not wait for a
		// transfer; the entity's type, size and stream are taken under mUriLock together.
		synchronized(mUri){
			DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();

			try {
				serverConnection.bind(socket, new BasicHttpParams());
				RequestLine requestLine = serverConnection.receiveRequestHeader().getRequestLine();
				// if our request is a GET, serve up a file
				if (requestLine.getMethod().equals("GET") && requestLine.getUri().contains("/" + mToken + "/" + getFileName())) {
					Log.i(TAG, "Sending file content");
					sendFileContent(serverConnection, requestLine);
				}

			} catch (SocketException ex) {
				// the client has disconnected
				Log.d(TAG, "Could not write to socket. Client disconnected.");
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Flush and close always run; their own exceptions are ignored so both are
				// attempted.
				try {
					serverConnection.flush();
				} catch (Exception ignored) {
				}
				try {
					serverConnection.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private void sendFileContent(DefaultHttpServerConnection serverConnection, RequestLine requestLine) throws IOException, HttpException {
		//serve up a file
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1,1), 200, "OK");

		//add a file entity to the GET response
		String path = requestLine.getUri();
		boolean res = addFileEntityToResponse(path, response);

		// The 200 header goes out only once an entity exists; otherwise a 404 is sent.
		if(res) {
			//send the response
			try {
				serverConnection.sendResponseHeader(response);
				serverConnection.sendResponseEntity(response);
			} finally {
				response.getEntity().getContent().close();
			}
		}
		else {
			sendNotFound(serverConnection);
		}
	}

	/**
	 * Adds the content of the current URI as the entity of the response.
	 * 
	 * @param path The requested path (not used).
	 * @param response The response to add the entity to.
	 * @return true if content was added, false if there is nothing to serve
	 * @throws IOException
	 */
	private boolean addFileEntityToResponse(String path, HttpResponse response) throws IOException {

		synchronized(mUriLock){
			String mimeType = getMimeType();
			long sizeBytes = getContentSize();

			boolean result = false;

			// Empty or unreadable content (size 0) or a missing MIME type yields false, which
			// leads to a 404.
			if(sizeBytes > 0 && !TextUtils.isEmpty(mimeType)) {

				// A fresh stream is opened, because getContentSize() read its own stream to the
				// end and closed it.
				InputStream input = mContext.getContentResolver().openInputStream(mUri);

				response.addHeader(HTTP.CONTENT_TYPE, mimeType);
				// Content-Length matches the counted size that limits the InputStreamEntity.
				response.addHeader(HTTP.CONTENT_LEN, sizeBytes + "");

				response.setEntity(new InputStreamEntity(input, sizeBytes));

				result = true;
			}
			else {
				result = false;
			}
			return result;
		}
	}

	/**
	 * The size is found by reading the whole stream, e.g. 40000 bytes are read as 16384 + 16384 +
	 * 7232. Any open or read failure gives 0.
	 */
	private long getContentSize() {

		synchronized(mUriLock){
			long sizeBytes = 0;

			try {

				InputStream is = mContext.getContentResolver().openInputStream(mUri);
				byte[] buffer = new byte[16384];
				int readlen = is.read(buffer);

				while(readlen > 0) {
					sizeBytes += readlen;
					readlen = is.read(buffer);
				}			
				is.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				sizeBytes = 0;
			} catch (IOException e) {
				e.printStackTrace();
				sizeBytes = 0;
			}

			return sizeBytes;
		}
	}

	public String getMimeType(){

		synchronized(mUriLock){
			return mContext.getContentResolver().getType(mUri);
		}
	}

	public String getHttpUrl(){

		synchronized(mUriLock){
			return "http://127.0.0.1:" + Integer.toString(mPortnum) + "/" + mToken + "/" + getFileName();
		}
	}

	// Builds the file name under which the content is served, based on its MIME type
	private String getFileName(){

		synchronized(mUriLock){
			String mimetype = getMimeType();
			if (mimetype == null) {
				mimetype = "";
			}
			String filename = "";

			// Matching is by substring, checked in the order image, audio, video, so "image/jpeg"
			// gives "Beamed_Image." plus the extension from MimeType.
			if(mimetype.contains("image")){
				filename += "Beamed_Image.";
			}
			else if(mimetype.contains("audio")){

				filename += "Beamed_Music.";
			}
			else if(mimetype.contains("video")){

				filename += "Beamed_Video.";
			}
			else {
				filename += "Beam.";
				Log.e(TAG, "Unrecognized MIME type");
			}

			// Now append the actual filename extension
			filename += MimeType.getExtensionFromMimeType(mimetype);

			return filename;
		}
	}

	private void sendNotFound(DefaultHttpServerConnection serverConnection) throws HttpException, IOException {

		HttpResponse response = new BasicHttpResponse(new HttpVersion(1,1), 404, "NOT FOUND");
		//add a file entity to the 404 response
		response.setEntity(new StringEntity("NOT FOUND"));
		//send the 404
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}
}
