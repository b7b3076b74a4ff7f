/*
 * Frames outgoing data as a command byte, a 3-byte big-endian length and the payload, and sends it
 * through the transmission agent. Data and connection-name frames block the caller until the
 * peer's ACK arrives, resending until it does. A reader thread calls receive() to read one frame
 * at a time. That call passes data to the callback on a new thread and replies with ACK, or wakes
 * a blocked sender through the shared receivedACK flag and its lock. A received connection name
 * registers this agent in ConnectionInfoContainer, and close() unregisters it only while that
 * registration still points here.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.IOException;
import java.net.SocketException;

/*
 IProtocolAgent를 구현하여 ITransmissionAgent를 통해 실제 Data를 송수신하고
 데이터에 헤더를 붙이고 ACK를 주고 받는 등의 기능을 수행한다.
 */
public class PlainProtocolAgent implements IProtocolAgent {
    /**
     * Command codes carried in the first byte of every frame; receive() switches on them and
     * answers any other value with REQUEST_RESEND.
     */
    private static final byte HEARTBEAT = 0x01;
    private static final byte BYTE_DATA = 0x0A;
    private static final byte STRING_DATA = 0x0F;
    private static final byte CONNECTION_NAME = 0x14;
    private static final byte ACK = 0x1E;
    private static final byte REQUEST_RESEND = 0x28;

    private ITransmissionAgent transmissionAgent = null;
    private ISocketCallbackEvent socketCallbackEvent = null;
    /**
     * Cleared by transmit() before each ACKed send and set to true by receive() when an ACK frame
     * arrives; the waiting sender checks it after waking to tell an ACK apart from a timeout or a
     * resend request.
     */
    private boolean receivedACK = false;
    /**
     * Empty until set by sendConnectionName, setConnectionName or a received CONNECTION_NAME
     * frame; it is the registry key used by close() and appears in every log line.
     */
    private String connectionName = "";
    /**
     * SEND_TIMEOUT is passed to Object.wait, so it is the milliseconds to wait for one ACK per
     * attempt; REQUEST_TIMEOUT is the timeout handed to read() for a frame's payload.
     */
    public static final int SEND_TIMEOUT = 20000;
    public static final int REQUEST_TIMEOUT = 30000;

    /**
     * The ACK lock guards receivedACK and its wait/notify, the send lock lets only one ACKed
     * message wait at a time because an ACK frame does not say which message it answers, and the
     * receive lock keeps one frame's header and payload reads together.
     */
    private Object lockObjectForACK = new Object();
    private Object lockObjectForSend = new Object();
    private Object lockObjectForReceive = new Object();

    public PlainProtocolAgent() {
    }

    /**
     * Must be set before any receive, send, close or transporter call, since all of them use it.
     */
    public void setTransmissionAgent(ITransmissionAgent p_transmissionAgent) {
        transmissionAgent = p_transmissionAgent;
    }

    public void receive() throws RequestTimeoutException, SocketException, IOException, Exception {
        try {
            byte[] l_header = null;
            int l_dataLength = 0;
            byte[] l_received = null;

            synchronized (lockObjectForReceive) {
                // Reads the 4-byte header: command byte plus 3-byte length; a null header means
                // nothing is dispatched on this call.
                l_header = transmissionAgent.read(4, 0);

                if (l_header != null) {
                    Logger.getInstance().write("PlainProtocolAgent : Message Received.", (short) 20);
                    // The length comes from header bytes 1 to 3; a heartbeat header 0x01 0x00 0x07
                    // 0xFC gives 2044.
                    l_dataLength = ByteToInt(l_header, 1);

                    l_received = transmissionAgent.read(l_dataLength, REQUEST_TIMEOUT);
                }
            }

            // Dispatch runs after the receive lock is released, so sending an ACK from here does
            // not hold up another read.
            if (l_header != null) {
                switch (l_header[0]) {
                case HEARTBEAT:
                    Logger.getInstance().write("PlainProtocolAgent : Received heartbeat message.(from " + connectionName + ")", (short) 20);
                    break;
                case BYTE_DATA:
                    Logger.getInstance().write("PlainProtocolAgent : Received byte data.(from " + connectionName + ")", (short) 20);
                    // The callback runs on its own thread so a slow handler cannot delay the ACK
                    // or the next read; the ACK is sent once the thread is started, not after the
                    // handler finishes.
                    new Thread(new SocketCallbackEventCaller(connectionName, l_received, socketCallbackEvent)).start();
                    sendACK();
                    break;
                case STRING_DATA:
                    Logger.getInstance().write("PlainProtocolAgent : Received string data.(from " + connectionName + ")", (short) 20);
                    new Thread(new SocketCallbackEventCaller(connectionName, new String(l_received), socketCallbackEvent)).start();
                    sendACK();
                    break;
                case CONNECTION_NAME:
                    // Decoded with the platform default charset, matching getBytes() on the
                    // sending side.
                    connectionName = new String(l_received);
                    Logger.getInstance().write("PlainProtocolAgent : Received connection name.(from " + connectionName + ")", (short) 20);
                    // The ACK is sent before registering, so the sender unblocks even if
                    // registration fails.
                    sendACK();
                    ConnectionInfoContainer.getInstance().addConnection(connectionName, transmissionAgent.getTransporter(), this);
                    break;
                case ACK:
                    Logger.getInstance().write("PlainProtocolAgent : Received ACK.(from " + connectionName + ")", (short) 20);
                    // notifyAll must be called while holding the lock; it wakes the sender waiting
                    // in transmit().
                    synchronized (lockObjectForACK) {
                        receivedACK = true;
                        lockObjectForACK.notifyAll();
                    }
                    break;
                case REQUEST_RESEND:
                    Logger.getInstance().write("PlainProtocolAgent : Received a request for resending.(from " + connectionName + ")", (short) 20);
                    synchronized (lockObjectForACK) {
                        // Leaving the flag false but waking the sender makes transmit() resend at
                        // once instead of waiting out the timeout.
                        receivedACK = false;
                        lockObjectForACK.notifyAll();
                    }
                    break;
                default:
                    Logger.getInstance().write("PlainProtocolAgent : Received wrong formatted message.(from " + connectionName + ")", (short) 20);
                    // A frame with an unknown command is dropped and the peer is asked to resend.
                    sendRequestResend();
                    break;
                }

            }
        } catch (RequestTimeoutException rte) {
            // Tags the timeout with this connection's name before passing it to the caller.
            rte.setConnectionName(connectionName);
            throw rte;
        }
    }

    /**
     * Blocks until the peer ACKs, waiting SEND_TIMEOUT for each attempt.
     */
    public void send(byte[] p_data) throws ResponseTimeoutException, Exception {
        byte[] msg = buildMessage(BYTE_DATA, p_data);

        Logger.getInstance().write("PlainProtocolAgent : Sending byte message.(To " + connectionName + ")", (short) 20);
        transmit(msg, SEND_TIMEOUT, true);
        Logger.getInstance().write("PlainProtocolAgent : Sent byte message.(To " + connectionName + ")", (short) 20);
    }

    public void send(String p_data) throws ResponseTimeoutException, Exception {
        // Encoded with the platform default charset; the receiving agent decodes it the same way.
        byte[] msg = buildMessage(STRING_DATA, p_data.getBytes());

        Logger.getInstance().write("PlainProtocolAgent : Sending string message.(To " + connectionName + ")", (short) 20);
        transmit(msg, SEND_TIMEOUT, true);
        Logger.getInstance().write("PlainProtocolAgent : Sent string message.(To " + connectionName + ")", (short) 20);
    }

    /**
     * p_timeout limits each wait for an ACK, not the total, because transmit() keeps resending
     * after every timeout.
     */
    public void send(byte[] p_data, int p_timeout) throws ResponseTimeoutException, Exception {
        byte[] msg = buildMessage(BYTE_DATA, p_data);

        Logger.getInstance().write("PlainProtocolAgent : Sending byte message.(To " + connectionName + ")", (short) 20);
        transmit(msg, p_timeout, true);
        Logger.getInstance().write("PlainProtocolAgent : Sent byte message.(To " + connectionName + ")", (short) 20);
    }

    public void send(String p_data, int p_timeout) throws ResponseTimeoutException, Exception {
        byte[] msg = buildMessage(STRING_DATA, p_data.getBytes());

        Logger.getInstance().write("PlainProtocolAgent : Sending string message.(To " + connectionName + ")", (short) 20);
        transmit(msg, p_timeout, true);
        Logger.getInstance().write("PlainProtocolAgent : Sent string message.(To " + connectionName + ")", (short) 20);
    }

    public void setSocketCallbackEvent(ISocketCallbackEvent p_socketCallbackEvent) {
        socketCallbackEvent = p_socketCallbackEvent;
    }

    public void sendConnectionName(String p_connectionName) {
        // The name is stored before sending so it is already in the log lines and in close(); a
        // failure is logged, not thrown.
        connectionName = p_connectionName;
        byte[] msg = buildMessage(CONNECTION_NAME, connectionName.getBytes());

        Logger.getInstance().write("PlainProtocolAgent : Sending connection name.(To " + connectionName + ")", (short) 20);
        try {
            transmit(msg, SEND_TIMEOUT, true);
            Logger.getInstance().write("PlainProtocolAgent : Sent connection name.(To " + connectionName + ")", (short) 20);
        } catch (Exception e) {
            Logger.getInstance().write("PlainProtocolAgent : " + StringHandler.getStackTrace(e), (short) 10);
        }
    }

    /*
     헤더와 빈 데이터(2044 byte)로 된 메시지를 만들어 ACK 없이 보낸다.
     */
    public void sendHeartbeat() {
        // A 4-byte header plus 2044 zero bytes makes a 2048-byte frame; the receiver only logs it
        // and sends no ACK.
        byte[] msg = buildMessage(HEARTBEAT, new byte[2044]);

        Logger.getInstance().write("PlainProtocolAgent : Sending heartbeat message.(To " + connectionName + ")", (short) 20);
        try {
            transmit(msg, SEND_TIMEOUT, false);
            Logger.getInstance().write("PlainProtocolAgent : Sent heartbeat message.(To " + connectionName + ")", (short) 20);
        } catch (Exception e) {
            Logger.getInstance().write("PlainProtocolAgent : " + StringHandler.getStackTrace(e), (short) 10);
        }
    }

    public long getLatestConnectedTime() {
        return transmissionAgent.getLatestConnectedTime();
    }

    public void close() {
        Logger.getInstance().write("PlainProtocolAgent : Close is called. Now closing..(For " + connectionName + ")", (short) 10);

        try {
            // Acts only when the registry maps this name to this very agent; otherwise the call
            // does nothing.
            if (ConnectionInfoContainer.getInstance().getConnection(connectionName) == this) {
                // The transporter entry is removed before the transport is closed, and the name
                // entry after it.
                ConnectionInfoContainer.getInstance().removeConnection(transmissionAgent.getTransporter());

                transmissionAgent.close();

                ConnectionInfoContainer.getInstance().removeConnection(connectionName);
                Logger.getInstance().write("PlainProtocolAgent : Closed.(For " + connectionName + ")", (short) 10);
            }
        } catch (Throwable tw) {
            Logger.getInstance().write(StringHandler.getStackTrace(tw), (short) 10);
        }
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String p_connectionName) {
        connectionName = p_connectionName;
    }

    public Object getTransporter() {
        return transmissionAgent.getTransporter();
    }

    private void sendACK() {
        // The 2044 zero bytes are padding; the receiver reads the payload but ignores it for ACK
        // and resend frames.
        byte[] msg = buildMessage(ACK, new byte[2044]);

        Logger.getInstance().write("PlainProtocolAgent : Sending ACK message.(To " + connectionName + ")", (short) 20);
        try {
            transmit(msg, SEND_TIMEOUT, false);
            Logger.getInstance().write("PlainProtocolAgent : Sent ACK message.(To " + connectionName + ")", (short) 20);
        } catch (Exception e) {
            Logger.getInstance().write("PlainProtocolAgent : " + StringHandler.getStackTrace(e), (short) 10);
        }
    }

    private void sendRequestResend() {
        byte[] msg = buildMessage(REQUEST_RESEND, new byte[2044]);

        Logger.getInstance().write("PlainProtocolAgent : Sending request for resending message.(To " + connectionName + ")", (short) 20);
        try {
            transmit(msg, SEND_TIMEOUT, false);
            Logger.getInstance().write("PlainProtocolAgent : Sent request for resending message.(To " + connectionName + ")", (short) 20);
        } catch (Exception e) {
            Logger.getInstance().write("PlainProtocolAgent : " + StringHandler.getStackTrace(e), (short) 10);
        }
    }

    /*
     실제 데이터를 전송하는 메소드
     ACK가 필요한 경우 ACK를 받을 때까지 재전송한다.
     */
    private void transmit(byte[] p_msg, int p_sendTimeout, boolean p_needsACK) throws ResponseTimeoutException, Exception {
        try {
            if (p_needsACK) {
                // Serializes ACKed sends across threads; a second sender blocks here until the
                // first is ACKed or fails.
                synchronized (lockObjectForSend) {
                    while (true) {
                        synchronized (lockObjectForACK) {
                            // The flag is cleared and the frame sent while holding the ACK lock,
                            // so the reader cannot record an ACK before wait starts; wait then
                            // releases the lock.
                            receivedACK = false;

                            transmissionAgent.send(p_msg);

                            Logger.getInstance().write("PlainProtocolAgent : Waiting ACK.(To " + connectionName + ")", (short) 20);
                            // Wakes on timeout, ACK or resend request; only receivedACK tells them
                            // apart.
                            lockObjectForACK.wait(p_sendTimeout);
                        }

                        // The loop has no attempt limit: it ends only on an ACK or an exception.
                        if (receivedACK) {
                            Logger.getInstance().write("PlainProtocolAgent : ACKed.(To " + connectionName + ")", (short) 20);
                            return;
                        } else {
                            Logger.getInstance().write("PlainProtocolAgent : ACK failed. Resend message(To " + connectionName + ")", (short) 20);
                        }
                    }
                }
            } else {
                transmissionAgent.send(p_msg);
            }

            // Reached only for frames sent without ACK, because the ACK path returns from inside
            // the loop.
            Logger.getInstance().write("PlainProtocolAgent : Message transmitted.(To " + connectionName + ")", (short) 20);
        } catch (Exception e) {
            Logger.getInstance().write("PlainProtocolAgent : " + StringHandler.getStackTrace(e), (short) 10);
            // Any send failure closes the connection before the exception is rethrown; sendACK,
            // sendHeartbeat, sendRequestResend and sendConnectionName catch the rethrow and log
            // it.
            close();
            throw e;
        }
    }

    // p_command :
    // 0x14(byte) = string data(connection name)
    // 0x1E(byte) = ACK
    private byte[] buildMessage(byte p_command, byte[] p_data) {
        byte[] l_byte;
        // For example, a 3-byte payload gives a 7-byte frame: [command, 0x00, 0x00, 0x03,
        // payload...].
        int l_length = p_data.length + 1 + 3; // command(1byte) + size(3byte) + message;

        l_byte = new byte[l_length];
        l_byte[0] = p_command;
        System.arraycopy(IntToByte(p_data.length), 0, l_byte, 1, 3);
        System.arraycopy(p_data, 0, l_byte, 4, p_data.length);

        return l_byte;
    }

    private byte[] IntToByte(int p_value) {
        byte[] l_result = new byte[3];

        // Writes the low 24 bits big-endian, so the length field holds at most 16,777,215 and
        // higher bits are dropped; 2044 becomes 0x00 0x07 0xFC.
        l_result[0] = (byte) (p_value >> 16);
        l_result[1] = (byte) (p_value >> 8);
        l_result[2] = (byte) p_value;

        return l_result;
    }

    private int ByteToInt(byte[] p_value, int p_startPosition) {
        // Masking with 0xFF stops sign extension: the byte 0xFC is -4 as a Java byte but 252 after
        // masking.
        int l_result = (p_value[0 + p_startPosition] & 0xFF) << 16 | (p_value[1 + p_startPosition] & 0xFF) << 8 | (p_value[2 + p_startPosition] & 0xFF);

        return l_result;
    }
}
