package PrireDex.PeakPerformance.Utility.Thread;

/**
 * The service that a pool hands to each worker it creates.
 */
public interface IWorkerService {
}
