/*
 * Wraps a Gradle ObjectConnection so that an outgoing TestResultProcessor proxy is replaced by the
 * wrapper's processor, which sees the test events before passing them on. Every other call goes
 * straight to the base connection.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.internal.remote.ObjectConnection
import org.gradle.internal.serialize.SerializerRegistry

internal class ObjectConnectionBuilderDelegate(
    private val verbose: Boolean,
    private val wrapper: (TestResultProcessor, Boolean) -> TestResultProcessor,
    private val base: ObjectConnection
) :
    ObjectConnection {

    override fun <T> addOutgoing(type: Class<T>): T {
        var outgoing = base.addOutgoing(type)

        if (outgoing is TestResultProcessor) {
            // The wrapper receives the base proxy and the verbose flag, and type.cast throws
            // ClassCastException if the wrapped object is not an instance of type.
            outgoing = type.cast(wrapper(outgoing, verbose))
        }

        return outgoing;
    }

    override fun <T> addIncoming(type: Class<T>, `object`: T) {
        base.addIncoming(type, `object`)
    }

    override fun connect() {
        base.connect()
    }

    override fun requestStop() {
        base.requestStop()
    }

    override fun stop() {
        base.stop()
    }

    override fun useJavaSerializationForParameters(loader: ClassLoader) {
        base.useJavaSerializationForParameters(loader)
    }

    override fun useParameterSerializers(registry: SerializerRegistry) {
        base.useParameterSerializers(registry)
    }
}
