package com.ixletor.vstb7.process

/**
 * A suspendable pipeline represents the chain of processing built of [SuspendableStep]s that but the output of each step
 * becomes the input of next step.
 *
 * Type parameters:
 * - [Input]: Input type of this pipeline
 * - [Output]: Output type of this pipeline;
 *
 * @property stepBlock The suspendable processing block that makes up the execution of this pipeline.
 */
class SuspendablePipeline<Input : Any, Output : Any> constructor(private val stepBlock: suspend (input: Input) -> Output) {

    /**
     * A convenience constructor to create a suspendable pipeline with a suspendable step.
     *
     * @param step A suspendable step will be executed in the pipeline.
     */
    constructor(step: SuspendableStep<Input, Output>) : this(step::process)

    /**
     * Execute the pipeline block.
     *
     * @param value The input data for the pipeline
     *
     * @return The pipeline execution result.
     */
    suspend fun await(value: Input): Output {
        // Runs the whole composed chain. Every call reruns all steps, because no result is kept.
        return stepBlock(value)
    }

    /**
     * Build a new suspendable pipeline by using the provided suspendable step.
     *
     * @param nextStep will be executed after current pipeline.
     *
     * @return The pipeline that is constructed by the chain of processing.
     */
    fun <NextOutput : Any> pipe(nextStep: SuspendableStep<Output, NextOutput>): SuspendablePipeline<Input, NextOutput> {
        return pipe(nextStep::process)
    }

    /**
     * Build a new suspendable pipeline by using the provided suspendable step block.
     *
     * @param nextStep will be executed after current pipeline.
     *
     * @return The pipeline that is constructed by the chain of processing.
     */
    fun <NextOutput : Any> pipe(nextStep: suspend (Output) -> NextOutput): SuspendablePipeline<Input, NextOutput> {
        // Create a suspendable step object that will be chained
        val nextSuspendableStepObj = object : SuspendableStep<Input, NextOutput> {
            // stepBlock is awaited before nextStep starts, so steps run one after another in the
            // caller's coroutine. An exception in an earlier step skips the later ones.
            override suspend fun process(input: Input): NextOutput = nextStep(stepBlock(input))
        }

        // The receiver stays unchanged. Piping twice from it gives two independent chains that
        // share the earlier steps.
        return SuspendablePipeline(nextSuspendableStepObj)
    }
}
