/*
 * Creates the protocol agent by reflection from the class name in Config; if that fails it logs
 * the error and returns null.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;

public class ProtocolAgentFactory {

    public ProtocolAgentFactory() {
    }

    public IProtocolAgent getProtocolAgent() {
        IProtocolAgent protocolAgent = null;
        try {
            protocolAgent = (IProtocolAgent) Class.forName(Config.getInstance().getProtocolClassName()).newInstance();
        } catch (Exception e) {
            Logger.getInstance().write(StringHandler.getStackTrace(e), (short) 10);
        }

        return protocolAgent;
    }
}
