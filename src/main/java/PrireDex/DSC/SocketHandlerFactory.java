/*
 * Maps a SocketCourierType to a new handler: ServerSocketHandler and ClientSocketChannelHandler
 * are built, the latter with the reconnect interval, while ClientSocketHandler and
 * ServerSocketChannelHandler fall through to the default and yield null.
 */
package PrireDex.DSC;

import java.io.IOException;

public class SocketHandlerFactory {
    public ISocketHandler getSocketHandler(SocketCourierType p_socketCourierType, int p_reconnectCheckInterval) throws IOException {
        ISocketHandler socketHandler = null;

        switch (p_socketCourierType) {
            case ServerSocketHandler :
                socketHandler = new ServerSocketHandler();
                break;
            case ClientSocketChannelHandler :
                socketHandler = new ClientSocketChannelHandler(p_reconnectCheckInterval);
                break;
            case ClientSocketHandler:
            case ServerSocketChannelHandler:
            default:
                break;
        }

        return socketHandler;
    }
}
