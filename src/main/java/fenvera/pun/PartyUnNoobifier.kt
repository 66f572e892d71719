/*
 * Common Fabric entry point; on initialization it only writes one info line to a logger named
 * after MOD_ID.
 */
package fenvera.pun

import net.fabricmc.api.ModInitializer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object PartyUnNoobifier : ModInitializer {
    const val MOD_ID = "partyunnoobifier"
    
    private val logger: Logger = LoggerFactory.getLogger(MOD_ID)

    override fun onInitialize() {
        logger.info("PartyUnNoobifier initialized!")
    }
}
