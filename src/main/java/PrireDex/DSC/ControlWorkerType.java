/*
 * Chooses which worker service the factory builds.
 */
package PrireDex.DSC;

public enum ControlWorkerType {
	ExclusiveWorkerService, 
	SharedWorkerService
}
