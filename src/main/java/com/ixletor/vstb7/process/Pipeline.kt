package com.ixletor.vstb7.process

/**
 * A pipeline represents the chain of processing built of [Step]s that but the output of each step
 * becomes the input of next step.
 *
 * Type parameters:
 * - [Input]: Input type of this pipeline
 * - [Output]: Output type of this pipeline;
 *
 * @property stepBlock The processing block that makes up the execution of this pipeline.
 */
class Pipeline<Input : Any, Output : Any> (internal val stepBlock: (Input) -> Output) {

    /**
     * A convenience constructor to create a instance of Pipeline using a Step object
     *
     * @param step A step object that holds a step block.
     */
    constructor(step: Step<Input, Output>) : this(step::process)

    /**
     * Build pipeline by chaining the new step.
     *
     * @param nextStep The step will be executed after the step block of current pipeline.
     *
     * @return The pipeline that is constructed by the chain of processing.
     */
    fun <NextOutput : Any> pipe(nextStep: Step<Output, NextOutput>): Pipeline<Input, NextOutput> {
        // Delegates to the lambda overload through a bound reference, so both overloads chain the
        // same way.
        return pipe(nextStep::process)
    }

    /**
     * Build pipeline by chaining the new step lambda.
     *
     * @param nextStep The lambda will be executed after the step block of current pipeline.
     *
     * @return The pipeline that is constructed by the chain of processing.
     */
    fun <NextOutput : Any> pipe(nextStep: (Output) -> NextOutput): Pipeline<Input, NextOutput> {
        // Create a step object for next step
        val nextStepObj = object : Step<Input, NextOutput> {
            // Nothing runs at pipe time. On execution this pipeline's block runs first and its
            // result is fed to nextStep. Each pipe wraps the previous block, so n pipes nest n
            // calls per execution.
            override fun process(input: Input): NextOutput = nextStep(stepBlock(input))
        }

        // Returns a new pipeline. The receiver is unchanged and can still be executed or piped
        // again to branch.
        return Pipeline(nextStepObj)
    }

    /**
     * Executes the step block of this pipeline with the given input value [input].
     *
     * @param input The input data for the pipeline.
     *
     * @return the result of the step block execution.
     */
    fun execute(input: Input): Output {
        // An exception thrown by any step propagates from here, and later steps do not run.
        return stepBlock(input)
    }

    companion object {
        /**
         * Constructs a new Pipeline with a step object.
         *
         * @param nextStep The step object that holds a execution block.
         */
        fun <Input: Any, Output: Any> create(nextStep: Step<Input, Output>): Pipeline<Input, Output> {
            return Pipeline(nextStep)
        }

        /**
         * Constructs a new Pipeline with a step block.
         *
         * @param nextStep The lambda block that represents the execution of this pipeline.
         */
        fun <Input: Any, Output: Any> create(nextStep: (Input) -> Output): Pipeline<Input, Output> {
            return Pipeline(nextStep)
        }

        @SuppressWarnings("unchecked")
        val EMPTY: Pipeline<*, Any>? = null
    }
}
