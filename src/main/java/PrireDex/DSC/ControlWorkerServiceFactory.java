/*
 * Returns a new worker service instance for the given type on each call; a type without a case
 * yields null, and a null type throws NullPointerException from the switch.
 */
package PrireDex.DSC;

public class ControlWorkerServiceFactory {
	public IControlWorkerService getControlWorkerService(ControlWorkerType p_controlWorkerType){
		IControlWorkerService controlWorkerService = null;
		
		switch( p_controlWorkerType ){
			case ExclusiveWorkerService:{
				controlWorkerService = new ExclusiveWorkerService();
				break;
			}
			case SharedWorkerService:{
				controlWorkerService = new SharedWorkerService();
				break;
			}
			default:{
				break;
			}
		}
		
		return controlWorkerService;
	}
}
