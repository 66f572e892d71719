/*
 * Runs an already parsed chain in order inside a coroutine. A Command segment gets its 'same'
 * keyword resolved, is dispatched to the client thread, and is followed by a fixed pause. A Sleep
 * segment only waits.
 */
package fenvera.pun.party

internal suspend fun PartyCommands.runCommandChain(parsed: List<PartyCommands.ChainSegment>, sender: String) {
    kotlinx.coroutines.delay(500)

    for ((index, segment) in parsed.withIndex()) {
        when (segment) {
            is PartyCommands.ChainSegment.Command -> {
                val resolvedArgs = resolveSameKeyword(segment.args)
                // A null result means 'same' had nothing to refer to yet, so the remaining
                // segments are dropped.
                if (resolvedArgs == null) {
                    client.execute { PartyCommands.sendPartyChat("Chain aborted: 'same' used but no player was resolved yet") }
                    return
                }

                logger.infoIf("Chain [${index + 1}/${parsed.size}]: executing !${segment.name} $resolvedArgs")
                client.execute {
                    // An unknown command name is skipped silently. The delay after this does not
                    // wait for the handler to finish.
                    commands[segment.name]?.handler?.invoke(resolvedArgs, sender)
                }
                kotlinx.coroutines.delay(INTER_COMMAND_DELAY_MS)
            }
            is PartyCommands.ChainSegment.Sleep -> {
                logger.infoIf("Chain [${index + 1}/${parsed.size}]: sleeping ${segment.durationMs}ms")
                kotlinx.coroutines.delay(segment.durationMs)
            }
        }
    }

    logger.infoIf("Command chain completed")
}
