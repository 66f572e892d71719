/*
 * Checks that with custom ranks on, Bob's rank shows as [PUN] and Alice's as [FOUNDER] in chat,
 * the tab list, name tags and tooltips. Turning the option off on the config screen must bring
 * back the plain text.
 */
package fenvera.pun

import org.junit.jupiter.api.Test

class RanksTest {
    @Test
    fun `custom ranks show in chat, tab list, name tags and tooltips until turned off`() {
        Host(Host.configWith("isCustomRanksEnabled" to true, "telemetryPromptShown" to true)).use { host ->
            host.answerPartyListSync()
            host.awaitSignIn()
            // Ranks are fetched after sign-in, so the line is resent until the rewritten one
            // appears.
            host.resendUntil("[MVP+] Bob: hi", "[chat] [PUN] Bob: hi")
            host.send("#styles")
            host.await("[styles] <#55FF55>[<#")
            host.send("Carol: hey Bob", "#styles")
            host.await("[chat] Carol: hey Bob")
            // A ranked name inside the message text is coloured as well, while a message that
            // names no ranked player keeps plain styles.
            host.await("[styles] Carol: hey <#55FF55>B<#")
            host.send("Carol: hello", "#styles")
            host.await("[styles] Carol: hello")
            host.send("#tab Bob [MVP+] Bob", "#nametag Alice", "#tooltip Seller: [MVP+] Bob")
            host.await("[tab] [PUN] Bob")
            host.await("[nametag] [FOUNDER] Alice")
            host.await("[tooltip] Seller: [PUN] Bob")
            host.send("/pun", "#click 200 20", "#click 200 68", "#close")
            host.await("[screen] closed")
            host.send("#tab Bob [MVP+] Bob", "#nametag Alice", "#tooltip Seller: [MVP+] Bob", "[MVP+] Bob: hi")
            host.await("[tab] [MVP+] Bob")
            host.await("[nametag] Alice")
            host.await("[tooltip] Seller: [MVP+] Bob")
            host.await("[chat] [MVP+] Bob: hi")
        }
    }
}
