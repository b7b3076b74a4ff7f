/*
 * Thrown when a connection name has no registered entry.
 */
package PrireDex.DSC;

public class ConnectionInfoNotFoundException extends Exception {

}
