/*
 * Splits an incoming byte stream into newline-terminated text messages and writes outgoing bytes,
 * on top of an ITransmissionAgent. receive reads chunks, decodes them with the platform default
 * charset into a StringBuilder kept across calls, and hands each complete line, without its
 * newline, to the ISocketCallbackEvent under the current connection name. Split characters and
 * unterminated text wait for the next receive. Every send goes through transmit, which on failure
 * logs, closes the connection and rethrows.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class LineFeedProtocolAgent implements IProtocolAgent {
	private ITransmissionAgent transmissionAgent = null;
	private ISocketCallbackEvent socketCallbackEvent = null;
	private String connectionName = "";
	public static final int SEND_TIMEOUT = (5 * 1000);
	public static final int REQUEST_TIMEOUT = (3 * 1000);
	private CharsetDecoder decoder = null;

	/**
	 * Decoded text not yet delivered; keeps the unterminated tail of the stream between receive
	 * calls.
	 */
	private StringBuilder sb = new StringBuilder();
	/**
	 * Carries the bytes of a character split across reads to the next read, across receive calls too.
	 */
	private byte[] heldBytes = new byte[0];
	public LineFeedProtocolAgent(){
		// Same default charset that String.getBytes uses in the send overloads; unmappable input
		// keeps the decoder's default report action.
		Charset charset = Charset.defaultCharset();
        decoder = charset.newDecoder()
        		.onMalformedInput(CodingErrorAction.REPORT);
	}
	public void setTransmissionAgent(ITransmissionAgent p_transmissionAgent) {
		transmissionAgent = p_transmissionAgent;
	}

	public void receive() throws RequestTimeoutException, SocketException, IOException, Exception {

		try {
			byte[] l_received = null;
	        // 1024-char staging buffer; an overflow flushes it into sb, so longer messages still
	        // decode whole.
	        CharBuffer l_cb = CharBuffer.allocate(1024);
			while (true) {
				
				if (Logger.isTraceEnabled())
					Logger.getInstance().write(Thread.currentThread().getName() + ":LineFeedProtocolAgent : Receiving message from " + connectionName, Logger.TRACE);

				// A null or empty read ends the loop, and any complete lines already in sb are
				// still delivered below.
				l_received = transmissionAgent.read(0);
				if (l_received == null || l_received.length == 0)
					break;
				
				ByteBuffer l_bb = null;
				// Put the held-back bytes in front of the new bytes so a character split across
				// reads decodes whole.
				if(heldBytes.length > 0){
					// Example with UTF-8 as default: a 2-byte character whose first byte ended the
					// last read leaves 1 held byte; with 10 new bytes this buffer holds 11 and
					// decodes the character whole.
					l_bb = ByteBuffer.allocate(heldBytes.length+l_received.length);
					l_bb.put(heldBytes);
					l_bb.put(l_received);
					l_bb.flip();
				}else
					l_bb = ByteBuffer.wrap(l_received);

				/*
				 * Decoded as input that goes on, so the bytes of a character cut off at the end
				 * of the read stay in l_bb and are held back for the next read.
				 */
				CoderResult decodeResult = null;
				// Repeats until underflow, when every complete character in l_bb is consumed; any
				// other result, such as an unmappable character, ends in the exception.
				do{
					decodeResult = decoder.decode(l_bb, l_cb, false);
		            if(decodeResult.isMalformed()){
		            	// Skips the malformed bytes; decoding goes on after them.
		            	l_bb.position(l_bb.position() + decodeResult.length());
		            }else if(decodeResult.isOverflow()){
		            	// Flushes the full char buffer; the rest of l_bb is decoded next.
		            	l_cb.flip();
		            	sb.append(l_cb.subSequence(0, l_cb.limit()));
		            	l_cb.clear();
		            }else if(decodeResult.isUnderflow()){
		            	l_cb.flip();
		            	sb.append(l_cb.subSequence(0, l_cb.limit()));
		            	l_cb.clear();
		            }else
		            	throw new Exception("Error on decoding received bytes.");
				}while(decodeResult.isUnderflow() == false);
				// The decoder's unconsumed bytes, at most the start of one split character, become
				// the new held prefix, or an empty array.
				heldBytes = new byte[l_bb.remaining()];
				l_bb.get(heldBytes);
				
				if(sb.indexOf("\n")>=0)
					break;
			}

			int l_newLineIndex = -1;
			// Example: sb "abc\nde\n" delivers "abc", drops the leading newline, delivers "de",
			// drops the last newline and exits empty; blank lines are dropped, and text after the
			// last newline waits for the next call.
			do{
				l_newLineIndex = sb.indexOf("\n");
				if(l_newLineIndex == 0)
					sb.deleteCharAt(0);
				else if(l_newLineIndex<0)
					break;
				else{
					if (Logger.isTraceEnabled())
						Logger.getInstance().write(Thread.currentThread().getName() + ":LineFeedProtocolAgent : Received string data.(from " + connectionName + ")", Logger.TRACE);

					socketCallbackEvent.onEvent(connectionName, sb.substring(0, l_newLineIndex));
					// Deletes up to but not including the newline; the next pass removes it
					// through the index-0 branch.
					sb.delete(0, l_newLineIndex);
				}
			} while(sb.indexOf("\n")>=0);
			
		} catch (RequestTimeoutException rte) {
			// Tags the timeout with this connection's name before passing it on.
			rte.setConnectionName(connectionName);
			throw rte;
		}
	}

	public void send(byte[] p_data) throws ResponseTimeoutException, Exception {
		transmit(p_data, SEND_TIMEOUT);
	}

	public void send(String p_data) throws ResponseTimeoutException, Exception {
		transmit(p_data.getBytes(), SEND_TIMEOUT);
	}

	public void send(byte[] p_data, int p_timeout) throws ResponseTimeoutException, Exception {
		transmit(p_data, p_timeout);
	}

	public void send(String p_data, int p_timeout) throws ResponseTimeoutException, Exception {
		transmit(p_data.getBytes(), p_timeout);
	}

	public void setSocketCallbackEvent(ISocketCallbackEvent p_socketCallbackEvent) {
		socketCallbackEvent = p_socketCallbackEvent;
	}

	public void sendConnectionName(String p_connectionName) {
		// Only records the name; nothing is written to the peer.
		connectionName = p_connectionName;
	}

	public void sendHeartbeat() {
		return;
	}
	
	public long getLatestConnectedTime() {
		return transmissionAgent.getLatestConnectedTime();
	}
	
	/**
	 * Unregisters the connection by transporter and by name, then closes the transport; all
	 * exceptions are swallowed, so close never throws.
	 */
	public synchronized void close() {
		try {
			Logger.getInstance().write("LineFeedProtocolAgent : Close is called. Now closing..(For " + connectionName + ")", Logger.RUN);
			ConnectionInfoContainer.getInstance().removeConnection(transmissionAgent.getTransporter());
			ConnectionInfoContainer.getInstance().removeConnection(connectionName);
			transmissionAgent.close();
			Logger.getInstance().write("LineFeedProtocolAgent : Closed.(For " + connectionName + ")", Logger.RUN);
		} catch (Exception e) {
			// nothing(do not throw exception when connection is closing)
		}
	}

	public String getConnectionName() {
		return connectionName;
	}
	
	public Object getTransporter() {
		return transmissionAgent.getTransporter();
	}

	public void setConnectionName(String p_connectionName) {
		connectionName = p_connectionName;
	}
	
	private void transmit(byte[] p_msg, int p_sendTimeout) throws ResponseTimeoutException, Exception  {
		try {
			long timeStart = 0;
			long timeFinish = 0;
			if (Logger.isTraceEnabled()) {
				timeStart = System.currentTimeMillis();
				Logger.getInstance().write("LineFeedProtocolAgent : Send Message to " + connectionName + "(" + p_msg.length + "bytes)", Logger.TRACE);
			}
			
			transmissionAgent.send(p_msg);
			
			if (Logger.isTraceEnabled()) {
				timeFinish = (System.currentTimeMillis() - timeStart);
				Logger.getInstance().write("LineFeedProtocolAgent : Message transmitted to " + connectionName + "(" + p_msg.length + "bytes, " + timeFinish + "ms)", Logger.TRACE);
			}
		} catch (Exception e) {
			Logger.getInstance().write("LineFeedProtocolAgent : " + StringHandler.getStackTrace(e), Logger.RUN);
			// A failed send drops the connection before the error reaches the caller.
			close();
			throw e;
		}
	}



}
