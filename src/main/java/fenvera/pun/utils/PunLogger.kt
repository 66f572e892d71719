package fenvera.pun.utils

import fenvera.pun.config.ConfigManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Custom logger that adds the [featureName] prefix.
 * The *If variants only log when [ConfigManager.config.debugMode] is enabled.
 */
class PunLogger(private val featureName: String) {
    /**
     * Every instance shares one logger name, so the feature is told apart only by the bracketed
     * prefix added to each message.
     */
    private val logger: Logger = LoggerFactory.getLogger("[PartyUnNoobifier] - ")

    // info messages
    fun info(message: String) = logger.info("[$featureName] $message")
    /**
     * The config flag is read on each call, so turning debug mode on or off takes effect without
     * making a new logger.
     */
    fun infoIf(message: String) {
        if (ConfigManager.config.debugMode) logger.info("[$featureName] $message")
    }

    // debug messages
    fun debug(message: String) = logger.debug("[$featureName] $message")
    /**
     * Logged only if debug mode is on and the logger's own debug level is enabled.
     */
    fun debugIf(message: String) {
        if (ConfigManager.config.debugMode) logger.debug("[$featureName] $message")
    }

    // warning messages
    fun warn(message: String) = logger.warn("[$featureName] $message")
    fun warn(message: String, throwable: Throwable) = logger.warn("[$featureName] $message", throwable)

    // error messages
    fun error(message: String) = logger.error("[$featureName] $message")
    fun error(message: String, throwable: Throwable) = logger.error("[$featureName] $message", throwable)
}
