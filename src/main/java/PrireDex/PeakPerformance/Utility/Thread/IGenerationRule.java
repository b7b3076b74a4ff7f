package PrireDex.PeakPerformance.Utility.Thread;

/**
 * A rule for how a worker factory generates workers.
 */
public interface IGenerationRule {
}
