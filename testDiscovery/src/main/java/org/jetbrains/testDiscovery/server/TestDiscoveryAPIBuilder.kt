/*
 * Builds the test discovery client as a Feign proxy for TestDiscoveryAPI with Jackson JSON
 * encoding and decoding, wrapped in BinaryPayloadDecorator and then APILogger.
 */
package org.jetbrains.testDiscovery.server

import feign.Feign
import feign.jackson.JacksonDecoder
import feign.jackson.JacksonEncoder
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface

class TestDiscoveryAPIBuilder {
    companion object {
        /**
         * url is the base that every request line path is appended to, and build goes only to
         * APILogger.
         */
        fun build(build: TestDiscoveryBuildInterface, url: String): TestDiscoveryAPI {
            val api = Feign.builder()
                    .encoder(JacksonEncoder())
                    .decoder(JacksonDecoder())
                    .target(TestDiscoveryAPI::class.java, url)
            // Wrap the Feign client: binary upload handling first, then logging on top
            return APILogger(build, BinaryPayloadDecorator(url, api))
        }
    }
}
