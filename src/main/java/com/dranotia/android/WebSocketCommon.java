/*
 * Decodes binary websocket frames with this layout: a version byte, a byte named sla, an unsigned
 * subject-length byte, the UTF-8 subject, one handle byte, and then the UTF-8 body. getSubject
 * reads only the subject, and specialDisassemble strips the header and returns the body. The is*
 * predicates compare the subject case-insensitively, and some also inspect the body as JSON. Every
 * method reads the buffer's backing array from index 0 and ignores its position and limit. The
 * only shared state is responseHandle: specialDisassemble overwrites it whenever it decodes an
 * ep-req frame, and getResponseHandle reads it back.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketCommon {
	
	private static final String tag = "WebSocketCommon";
	/**
	 * Holds the handle byte of the latest ep-req frame decoded by any caller. It stays 0 until the
	 * first such frame.
	 */
	private static int responseHandle = 0;
	
	protected static String getSubject(ByteBuffer mBlob){
		int cursorPosition = 0;
		byte[] data = mBlob.array();
		// The three header bytes must be present before the length can be read. Shorter arrays
		// give the empty subject, which no predicate matches.
		if(data.length < cursorPosition+3){
			return "";
		}
		// & 0xFF reads the length as 0 to 255, so a byte of 0xC8 means 200 rather than -56.
		int messageLength = data[cursorPosition+2] & 0xFF;
		// Rejects a length that runs past the array. Unlike specialDisassemble, this allows the
		// subject to end exactly at the last byte with no handle byte after it.
		if(messageLength > data.length-(cursorPosition+3)){
			return "";
		}
		byte[] messageSubject = new byte[messageLength];
		for(int i=0; i<messageLength; i++){
			messageSubject[i]= data[cursorPosition+3+i];
		}
		String subject = "";
		try{
			subject = new String(messageSubject, "UTF8");
		} catch (UnsupportedEncodingException e){
			if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in getSubject " + e.getMessage());
		}
		return subject;
	}
	
	protected static byte[] specialDisassemble(ByteBuffer mBlob){
		int cursorPosition = 0; 
		byte[] data = mBlob.array();
		if(data.length < 3){
			return new byte[0];
		}
		char version = (char) data[cursorPosition];
		cursorPosition = cursorPosition + 1;
		char sla = (char) data[cursorPosition];
		cursorPosition = cursorPosition + 1;
		int messageLength = data[cursorPosition] & 0xFF;
		cursorPosition = cursorPosition + 1;
		// The extra -1 reserves room for the handle byte. With a 10-byte array, lengths up to 6
		// pass: the subject is at 3..8, the handle at 9, and the body is empty. A length of 7
		// returns an empty array.
		if(messageLength > data.length-cursorPosition-1){
			return new byte[0];
		}
		byte[] messageSubject = new byte[messageLength];
		for(int i=0; i<messageLength; i++){
			messageSubject[i]= data[cursorPosition+i];
		}
		cursorPosition = cursorPosition + messageSubject.length;
		String subject = "";
		try{
			subject = new String(messageSubject, "UTF8");
		} catch (UnsupportedEncodingException e){
			if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in specialDisassemble " + e.getMessage());
		}
		// The cast sign-extends the byte, so handles 0x00 to 0x7F become 0 to 127, while 0x80 to
		// 0xFF become 65408 to 65535.
		char handle = (char) data[cursorPosition];
		if(subject.equalsIgnoreCase("ep-req")){
			responseHandle = (int) handle;
		}
		cursorPosition = cursorPosition + 1;
		// Everything after the handle byte is the body, which may be zero bytes long.
		byte[] messageBody = new byte[data.length-cursorPosition];
		for(int i=0; i<messageBody.length; i++){
			messageBody[i]= data[cursorPosition+i];
		}
		return messageBody;
	}
	
	protected static int getResponseHandle(){
		return responseHandle;
	}
	
	protected static JSONObject getMessageJSON(ByteBuffer mBlob){
		// Goes through specialDisassemble, so decoding an ep-req frame here also updates
		// responseHandle.
		byte[] jsonData = specialDisassemble(mBlob);
		String message = "";
		// Starts as an empty object so callers can call has on the result without a null check. An
		// empty or non-JSON body leaves it empty.
		JSONObject messageJSON = new JSONObject();
		try{
			message = new String(jsonData, "UTF-8");
			messageJSON = new JSONObject(message);
		} catch (UnsupportedEncodingException e1) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessageJSON " + message );
		} catch (JSONException e) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException issue in getMessageJSON " + message );
		}
		
		return messageJSON;
	}
	protected static String getMessage(ByteBuffer mBlob){
		// Returns the raw body text. A too-short header or an over-long subject gives an empty
		// string.
		byte[] jsonData = specialDisassemble(mBlob);
		String message = "";
		try{
			message = new String(jsonData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessage " + message );
		}
		
		return message;
	}
	
	protected static boolean isTime(ByteBuffer mBlob){
		if(getSubject(mBlob).equalsIgnoreCase("get-time")){
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean isPong(ByteBuffer mBlob){
		if(getSubject(mBlob).equalsIgnoreCase("pong")){
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean isAuth(ByteBuffer mBlob){
		if(getSubject(mBlob).equalsIgnoreCase("ep-auth")){
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean isRestCall(ByteBuffer mBlob){
		if(getSubject(mBlob).equalsIgnoreCase("ep-rest")){
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean isLocationReq(ByteBuffer mBlob){
		if(getSubject(mBlob).equalsIgnoreCase("ep-req")){
			//optional message from server on that subject asking for the location of self, individual msg sent via the ReplyPath param
			JSONObject messageJSON = getMessageJSON(mBlob);
			// Only ep-req frames whose body is a JSON object with a ReplyPath key count. The value
			// of ReplyPath is not checked.
			if (messageJSON.has("ReplyPath")){
				specialDisassemble(mBlob);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	protected static boolean isNotificationMessage(ByteBuffer mBlob){
			//optional message to Client from server on that subject, individual msg
			if(getSubject(mBlob).equalsIgnoreCase("ep-client-msg")){
				JSONObject messageJSON = getMessageJSON(mBlob);
				// An ep-client-msg frame counts only when its body JSON has a message key.
				if (messageJSON.has("message")){
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
	}
	
	protected static boolean isHelloResponse(ByteBuffer mBlob){
		byte[] jsonData = specialDisassemble(mBlob);
		String message = "";
		JSONObject messageJSON = new JSONObject();
		// The subject is only logged. The result depends solely on the body having all five hello
		// keys, whatever the subject is.
		String subject = getSubject(mBlob);
		if(MSTCentralManager.DEBUG) MistLog.d(tag, "Subject: " + subject);
		try {
			message = new String(jsonData, "UTF-8");
			messageJSON = new JSONObject(message);
		} catch (UnsupportedEncodingException e1) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in isHelloResponse " + e1.getMessage());
		} catch (JSONException e) {
			if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in isHelloResponse " + e.getMessage());
		}
		
		if(messageJSON.has("version") && messageJSON.has("RS") && messageJSON.has("suite") && messageJSON.has("datetime_ns") && messageJSON.has("QS")){
			return true;
		} else {
			return false;
		}
	}
	
}
