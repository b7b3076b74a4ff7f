/*
 * Names the protocol agent kinds; PlainProtocol is the only one.
 */
package PrireDex.DSC;

public enum ProtocolAgentType {
	PlainProtocol
}
