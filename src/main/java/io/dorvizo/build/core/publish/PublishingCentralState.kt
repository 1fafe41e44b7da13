/*
 * States a deployment can be awaited in; publish matches them by name against the portal's state.
 */
package io.dorvizo.build.core.publish

enum class PublishingCentralState {
    VALIDATED, PUBLISHED
}
