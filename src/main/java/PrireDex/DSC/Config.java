/*
 * Process-wide holder, created eagerly, for a protocol class name that stays null until it is set.
 */
package PrireDex.DSC;

public class Config {
	private String protocolClassName = null;
	
	private static Config config = new Config();
	
	public static Config getInstance(){
		return config;
	}
	
	public String getProtocolClassName() {
		return protocolClassName;
	}
	
	public void setProtocolClassName(String p_protocolClassName) {
		protocolClassName = p_protocolClassName;
	}
}
