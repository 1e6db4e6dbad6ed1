/*
 * Declares the start, model-reduction and stop operations; stop's reason defaults to "user_stop".
 */
package com.galbeno.app.service

interface MonitoringControl {
    fun start()
    fun reduceModel()
    fun stop(reason: String = "user_stop")
}
