/*
 * Stand-in for Vystorm Core's event stages.
 */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

/** When a stage handler runs: OBSERVE after every listener, to see the outcome only. */
public enum EventStage { OBSERVE }
