/*
 * Lists the four handler kinds SocketHandlerFactory switches on.
 */
package PrireDex.DSC;

public enum SocketCourierType {
    ClientSocketHandler,
    ServerSocketHandler,
    ClientSocketChannelHandler,
    ServerSocketChannelHandler
}
