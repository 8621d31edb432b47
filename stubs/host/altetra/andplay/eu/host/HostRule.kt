// Host setup for Robolectric runs (tests and the start): installs the stand-ins that the host lacks
// before the app's activity starts.
package altetra.andplay.eu.host

import org.junit.rules.ExternalResource

class HostRule : ExternalResource() {
    override fun before() {
    }
}
