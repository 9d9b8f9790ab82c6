/*
 * Public module-name constant for the data bus, exposed to Java through QPDataBusKt.
 */
@file:JvmName("QPDataBusKt")

package com.ixletor.vstb7

const val MODULE_NAME = "QPDataBus"
