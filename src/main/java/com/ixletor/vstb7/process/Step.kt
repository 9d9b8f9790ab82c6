package com.ixletor.vstb7.process

/**
 * A step represents a process unit included in a [Pipeline]
 *
 * Type parameters:
 * - [Input]: Input type of this step
 * - [Output]: Output type of this step;
 */
interface Step<in Input : Any, out Output : Any> {
    /**
     * Execute the process unit.
     *
     * @param input The input data for this step.
     *
     * @return The result of the execution of this step.
     */
    fun process(input: Input): Output
}
