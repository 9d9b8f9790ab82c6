package com.ixletor.vstb7.process

/**
 * A suspendable step represents a suspendable process unit included in a [SuspendablePipeline]
 *
 * Type parameters:
 * - [Input]: Input type of this step
 * - [Output]: Output type of this step;
 */
interface SuspendableStep<in Input : Any, out Output : Any> {
    /**
     * Execute the process unit.
     *
     * @param value The input data for this step.
     *
     * @return The result of the execution of this step.
     */
    suspend fun process(value: Input): Output
}
